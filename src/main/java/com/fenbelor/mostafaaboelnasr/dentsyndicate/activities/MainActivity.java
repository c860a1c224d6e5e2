package com.fenbelor.mostafaaboelnasr.dentsyndicate.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.fenbelor.mostafaaboelnasr.dentsyndicate.ApiNews.StartFragment;
import com.fenbelor.mostafaaboelnasr.dentsyndicate.R;

/**
 * The launcher. Its container viewpagerMain shows StartFragment first; the welcome, sign-in and
 * register fragments replace it there.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // After a recreation the fragment manager restores whichever fragment was showing.
        // Replacing again would throw the user back to StartFragment.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.viewpagerMain, new StartFragment())
                    .commit();
        }
    }
}
