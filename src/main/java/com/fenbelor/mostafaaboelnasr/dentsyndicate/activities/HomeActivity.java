package com.fenbelor.mostafaaboelnasr.dentsyndicate.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

import com.fenbelor.mostafaaboelnasr.dentsyndicate.R;
import com.fenbelor.mostafaaboelnasr.dentsyndicate.fragments.NavContentFragment;
import com.fenbelor.mostafaaboelnasr.dentsyndicate.fragments.NewsFragment;

/**
 * The signed-in screen: page 0 shows the posts of the user's state (NewsFragment), page 1 his
 * profile, the members, settings and problem reports (NavContentFragment).
 */
public class HomeActivity extends AppCompatActivity {
    /**
     * These static fields are read by the fragments, and they hold the values of the latest
     * onCreate.
     */
    public static SharedPreferences mySharedPreferences;
    public static String id = "", state = "";
    public static boolean admin;
    public static ViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must be set before fromExtrasOrPreferences, which reads it.
        mySharedPreferences = getSharedPreferences("MY_SHARED_Preferences", Context.MODE_PRIVATE);
        // The extras of sign-in and register come first; a later start reads the saved user.
        id = fromExtrasOrPreferences("id");
        state = fromExtrasOrPreferences("state");
        // Reset on every creation, so an earlier value never carries over.
        admin = false;

        setContentView(R.layout.activity_home);
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        // getItem runs only for a page the fragment manager does not already hold. Position 0 must
        // stay NewsFragment.
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return position == 0 ? new NewsFragment() : new NavContentFragment();
            }

            @Override
            public int getCount() {
                return 2;
            }
        });
    }

    private String fromExtrasOrPreferences(String key) {
        String value = getIntent().getStringExtra(key);
        if (value == null) {
            // When neither source has the key, the value is the empty string, never null.
            value = mySharedPreferences.getString(key, "");
        }
        return value;
    }

    /**
     * Utility asks for the gallery permission through this activity, so the answer is handed on
     * to the fragments, where NewsFragment opens the gallery.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            // The support library's fragment list may hold null entries.
            if (fragment != null) {
                fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }
}
