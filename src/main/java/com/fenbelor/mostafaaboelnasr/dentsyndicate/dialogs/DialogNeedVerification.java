/*
 * Tells the user they must be verified. An OK button dismisses the dialog, and a verify button
 * switches HomeActivity's pager to page 1 and calls openProfile on a new NavContentFragment.
 * Unlike CommentsDialog, it does not show itself, so the caller must call show().
 */
package com.fenbelor.mostafaaboelnasr.dentsyndicate.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.fenbelor.mostafaaboelnasr.dentsyndicate.R;
import com.fenbelor.mostafaaboelnasr.dentsyndicate.activities.HomeActivity;
import com.fenbelor.mostafaaboelnasr.dentsyndicate.fragments.NavContentFragment;

public class DialogNeedVerification extends Dialog {

    Activity activity;

    Button btn_ok , btn_verify;

    public DialogNeedVerification(@NonNull Context context) {
        super(context);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.dialog_need_verification);

        getWindow().getAttributes().windowAnimations = R.style.MyAnimation_Window;

        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        btn_ok = (Button) findViewById(R.id.btn_ok);
        btn_verify = (Button) findViewById(R.id.btn_verify);

        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // The verify button leaves the dialog open; only the OK button dismisses it.
        btn_verify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                HomeActivity.viewPager.setCurrentItem(1);

                NavContentFragment nav = new NavContentFragment();
                nav.openProfile();

            }
        });

    }
}
