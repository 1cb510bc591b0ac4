/*
 * Shows and hides a modal loading dialog for an activity. startLoadingDialog inflates
 * custom_dialog, puts the message in its text view and shows it as non-cancelable, so it stays
 * until dismissDialog, which does nothing when no dialog was shown or it is already hidden.
 */
package com.ixdelin.revisionvehiculo;

import android.app.Activity;
import android.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

public class LoadingDialog {
    Activity activity;
    AlertDialog dialog;
    LoadingDialog(Activity myActivity) {
        activity = myActivity;
    }
    public void startLoadingDialog(String message){
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = activity.getLayoutInflater();
        View v = inflater.inflate(R.layout.custom_dialog, null);
        builder.setView(v);
        builder.setCancelable(false);
        Log.e("Message" ,message);
        TextView MensajeLoading = v.findViewById(R.id.textView);
        MensajeLoading.setText(message);


        // Each call replaces dialog, so dismissDialog reaches only the most recently shown one.
        dialog = builder.create();
        dialog.show();
    }

    public void dismissDialog(){
        if(dialog != null && dialog.isShowing()){
            dialog.dismiss();
        }
    }
}
