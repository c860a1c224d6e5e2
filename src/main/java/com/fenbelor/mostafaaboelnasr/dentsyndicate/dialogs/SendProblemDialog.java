/*
 * Collects a problem report and a piece of advice and writes them as a new pushed record under
 * System/Problems. The send button first checks connectivity, then requires both fields to be
 * non-empty. Each failure shows an error mark and a message after a 1000 ms delay. On success the
 * spinner runs while the record is written, then a tick shows and the dialog closes after 2000 ms.
 * The dialog shows itself at the end of the constructor.
 */
package com.fenbelor.mostafaaboelnasr.dentsyndicate.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.fenbelor.mostafaaboelnasr.dentsyndicate.CheckNetworkState;
import com.fenbelor.mostafaaboelnasr.dentsyndicate.R;
import com.fenbelor.mostafaaboelnasr.dentsyndicate.activities.HomeActivity;
import com.fenbelor.mostafaaboelnasr.dentsyndicate.models.sendProblemModel;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.Calendar;

public class SendProblemDialog extends Dialog {


    /**
     * login_ok and login_not_ok are the success and failure marks; at most one is made visible by
     * each outcome below.
     */
    private ImageView login_ok, login_not_ok;
    private ProgressBar spinner;

    RelativeLayout problem_Button_send_problem_dialog;
    EditText problem_EditText_send_problem_dialog;
    EditText advise_EditText_send_problem_dialog;

    ProgressBar progressBar;


    public SendProblemDialog(final Context context) {
        super(context);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_report);

        getWindow().getAttributes().windowAnimations = R.style.MyCustomTheme;
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        spinner=(ProgressBar)findViewById(R.id.progressBar);
        // LightingColorFilter multiplies by black and adds white, so each channel becomes 0 × c +
        // 255 = 255 and the spinner draws white.
        spinner.getIndeterminateDrawable().setColorFilter(new LightingColorFilter(Color.BLACK, Color.WHITE));

        login_ok = (ImageView) findViewById(R.id.login_ok);
        login_not_ok = (ImageView) findViewById(R.id.login_not_ok);

        problem_Button_send_problem_dialog = (RelativeLayout) findViewById(R.id.problem_Button_send_problem_dialog);

        problem_EditText_send_problem_dialog = (EditText) findViewById(R.id.problem_EditText_send_problem_dialog);
        advise_EditText_send_problem_dialog = (EditText) findViewById(R.id.advise_EditText_send_problem_dialog);


        problem_Button_send_problem_dialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Checks run in order: network, then problem text, then advice. Only the first
                // failing check reports, so with no connection an empty field is not flagged.
                if (CheckNetworkState.isConnect(context)) {

                    if (!problem_EditText_send_problem_dialog.getText().toString().isEmpty()){

                        if (!advise_EditText_send_problem_dialog.getText().toString().isEmpty()){
                            login_not_ok.setVisibility(View.GONE);
                            login_ok.setVisibility(View.GONE);
                            spinner.setVisibility(View.VISIBLE);
                            // setEnabled(false) keeps the spinner shown and the button off while
                            // sending, so a second tap sends nothing more.
                            SendProblemDialog.this.setEnabled(false);

                            Calendar c = Calendar.getInstance();
                            // push() makes the key on the client, so the record can store its own
                            // key as its first field.
                            final DatabaseReference referenceProblem =  FirebaseDatabase.getInstance().getReference().child("System").child("Problems").push();
                            referenceProblem.setValue(new sendProblemModel(

                                    referenceProblem.getKey().toString(),
                                    "" + HomeActivity.mySharedPreferences.getString("id", ""),
                                    "" + HomeActivity.mySharedPreferences.getString("name", ""),
                                    c.get(Calendar.YEAR) + "/" + (c.get(Calendar.MONTH) + 1) + "/" + c.get(Calendar.DATE),
                                    "" + problem_EditText_send_problem_dialog.getText().toString(),
                                    "" + advise_EditText_send_problem_dialog.getText().toString(),
                                    "0"

                            ));

                            // The close runs on a fixed 2000 ms timer and does not wait for
                            // setValue to complete.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    login_not_ok.setVisibility(View.GONE);
                                    login_ok.setVisibility(View.VISIBLE);
                                    spinner.setVisibility(View.GONE);
                                    dismiss();

                                }
                            }, 2000);
                        }else {
                            // The 1000 ms delay holds back the error mark and the field error on
                            // each failure path; the spinner is hidden again in case it was
                            // showing.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    advise_EditText_send_problem_dialog.setError("Shouldn't be empty");

                                    login_not_ok.setVisibility(View.VISIBLE);
                                    login_ok.setVisibility(View.GONE);
                                    spinner.setVisibility(View.GONE);
                                }
                            }, 1000);
                        }
                    }else {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                problem_EditText_send_problem_dialog.setError("Shouldn't be empty");

                                login_not_ok.setVisibility(View.VISIBLE);
                                login_ok.setVisibility(View.GONE);
                                spinner.setVisibility(View.GONE);
                            }
                        }, 1000);
                    }

                } else {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, "No Internet Connection", Toast.LENGTH_SHORT).show();

                            login_not_ok.setVisibility(View.VISIBLE);
                            login_ok.setVisibility(View.GONE);
                            spinner.setVisibility(View.GONE);
                        }
                    }, 1000);
                }

            }
        });


        show();


    }


    /**
     * Toggles the send button's enabled state and background together with the spinner: false
     * disables the button, shows the pressed background and shows the spinner; true reverses all
     * three.
     */
    public void setEnabled(boolean isEnable) {
        if (isEnable) {
            problem_Button_send_problem_dialog.setEnabled(true);
            problem_Button_send_problem_dialog.setBackgroundResource(R.drawable.button_blue_default);
            spinner.setVisibility(View.INVISIBLE);
        } else {
            problem_Button_send_problem_dialog.setEnabled(false);
            problem_Button_send_problem_dialog.setBackgroundResource(R.drawable.button_blue_pressed);
            spinner.setVisibility(View.VISIBLE);
        }
    }

}
