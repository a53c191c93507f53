/*
 * Lets the user send a post's title, text and link to another app, or copy the link. initUrlDialog
 * must be called before show: it stores the strings and inflates dialog_share, whose three buttons
 * route to onClick. Each button, cancel included, ends by dismissing the dialog.
 */
package com.britelix.ucam_tbtx.forum;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.britelix.ucam_tbtx.R;

/** Shares a post's link: send it through another app or copy it. */
public class ShareDialog extends Dialog implements View.OnClickListener {
    private final Activity mActivity;
    private String mUrl;
    private String mTitle;
    private String mContent;

    public ShareDialog(Activity activity) {
        super(activity);
        mActivity = activity;
        // Has to be requested before setContentView, which initUrlDialog calls later.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    public void initUrlDialog(String url, String thumbUrl, boolean bImage, String title, String content) {
        mUrl = url;
        mTitle = title;
        mContent = content;
        setContentView(R.layout.dialog_share);
        ((TextView) findViewById(R.id.share_title)).setText(title);
        findViewById(R.id.share_send).setOnClickListener(this);
        findViewById(R.id.share_copy).setOnClickListener(this);
        findViewById(R.id.share_cancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.share_send:
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            // The shared text is title, content and URL on three lines; a null field appears as
            // the text null.
            intent.putExtra(Intent.EXTRA_TEXT, mTitle + "\n" + mContent + "\n" + mUrl);
            mActivity.startActivity(Intent.createChooser(intent, mActivity.getString(R.string.forum_share)));
            break;
        case R.id.share_copy:
            ClipboardManager cm = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
            // Only the URL is copied; the title becomes the clip's label.
            cm.setPrimaryClip(ClipData.newPlainText(mTitle, mUrl));
            Toast.makeText(mActivity, R.string.forum_share_copied, Toast.LENGTH_SHORT).show();
            break;
        default:
            break;
        }
        dismiss();
    }
}
