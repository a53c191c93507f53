/*
 * Reads the agreement flag in onCreate and, when it is set, goes straight to MainTabActivity and
 * finishes. Otherwise it shows a non-cancellable dialog whose links open the licence (viewtype 4)
 * and privacy (viewtype 5) pages. Declining finishes the activity, and accepting stores the flag
 * and continues. AppPreference.get blocks until initUCamPreference has run, so this onCreate waits
 * for that.
 */
package com.britelix.ucam_tbtx;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * The launcher: on the first run the user accepts the licence and privacy agreement, later runs go
 * straight to MainTabActivity.
 */
public class WelcomeActivity extends Activity implements View.OnClickListener {
    private AlertDialog mAgreementDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must come before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        if (AppPreference.get().getUserAgreement()) {
            startMainTab();
            // Returning here skips setContentView and the dialog, so nothing is drawn before
            // finish.
            return;
        }
        setContentView(R.layout.activity_welcome);

        View view = LayoutInflater.from(this).inflate(R.layout.dialog_agreement, null);
        view.findViewById(R.id.agreement_licence).setOnClickListener(this);
        view.findViewById(R.id.agreement_privacy).setOnClickListener(this);
        view.findViewById(R.id.dialog_bt1).setOnClickListener(this);
        view.findViewById(R.id.dialog_bt2).setOnClickListener(this);

        mAgreementDialog = new AlertDialog.Builder(this).create();
        // Back and outside taps cannot close the dialog; only one of its two buttons can.
        mAgreementDialog.setCancelable(false);
        mAgreementDialog.show();
        mAgreementDialog.setContentView(view);
        WindowManager.LayoutParams params = mAgreementDialog.getWindow().getAttributes();
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // The dialog takes seven eighths of the screen width; a 1080 px wide screen gives 945 px.
        params.width = dm.widthPixels * 7 / 8;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        mAgreementDialog.getWindow().setAttributes(params);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.agreement_licence:
                TabUserFragment.openWebPage(this, 4);
                break;
            case R.id.agreement_privacy:
                TabUserFragment.openWebPage(this, 5);
                break;
            case R.id.dialog_bt1:
                mAgreementDialog.dismiss();
                // Declining stores nothing, so the next launch asks again.
                finish();
                break;
            case R.id.dialog_bt2:
                mAgreementDialog.dismiss();
                // The flag is committed before startMainTab, so later launches skip the dialog.
                AppPreference.get().setUserAgreement(true);
                startMainTab();
                break;
        }
    }

    private void startMainTab() {
        startActivity(new Intent(this, MainTabActivity.class));
        finish();
    }
}
