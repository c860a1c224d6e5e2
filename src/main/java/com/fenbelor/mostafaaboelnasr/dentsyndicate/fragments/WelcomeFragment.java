/*
 * Shows two buttons. Each replaces whatever MainActivity's viewpagerMain container holds with a
 * fresh SignInFragment or RegisterFragment, made on every click.
 */
package com.fenbelor.mostafaaboelnasr.dentsyndicate.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenbelor.mostafaaboelnasr.dentsyndicate.R;

/**
 * Opened by StartFragment's round button: the two ways on, signing in and registering.
 */
public class WelcomeFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_welcome, container, false);
        view.findViewById(R.id.welcomeSignIn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                open(new SignInFragment());
            }
        });
        view.findViewById(R.id.welcomeRegister).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                open(new RegisterFragment());
            }
        });
        return view;
    }

    private void open(Fragment fragment) {
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.viewpagerMain, fragment);
        // The back-stack entry lets back return to this welcome screen from either form.
        transaction.addToBackStack(null);
        transaction.commit();
    }
}
