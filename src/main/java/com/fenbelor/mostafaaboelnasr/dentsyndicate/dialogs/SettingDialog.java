/*
 * Builds and shows a plain Dialog (the class itself is not one) that edits the "fixed" string
 * preference. It prefills the field from HomeActivity.mySharedPreferences, and on save writes the
 * field's text to the "MY_SHARED_Preferences" file and closes.
 */
package com.fenbelor.mostafaaboelnasr.dentsyndicate.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.fenbelor.mostafaaboelnasr.dentsyndicate.R;
import com.fenbelor.mostafaaboelnasr.dentsyndicate.activities.HomeActivity;

public class SettingDialog {

    public SettingDialog(final Context context) {

        // custom dialog
        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.dialog_setting);
        dialog.setTitle("Send Your Problem");

        final EditText fixed_spinner_sittingDialog = (EditText) dialog.findViewById(R.id.fixed_spinner_sittingDialog);

        fixed_spinner_sittingDialog.setText(HomeActivity.mySharedPreferences.getString("fixed", ""));

        Button save_changes_sittingDialog = (Button) dialog.findViewById(R.id.save_changes_sittingDialog);
        save_changes_sittingDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The file is opened in MODE_PRIVATE on each save.
                SharedPreferences preferences = context.getSharedPreferences("MY_SHARED_Preferences", Context.MODE_PRIVATE);

                SharedPreferences.Editor mySharedPreferencesEditor = preferences.edit();

                mySharedPreferencesEditor.putString("fixed" , ""+ fixed_spinner_sittingDialog.getText().toString());

                // commit() writes synchronously and returns whether it succeeded; the result is
                // not checked before cancel() closes the dialog.
                mySharedPreferencesEditor.commit();

                dialog.cancel();
            }
        });

        dialog.show();
    }

}
