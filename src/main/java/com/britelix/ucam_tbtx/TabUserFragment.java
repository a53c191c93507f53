/*
 * Shows the signed-in name, an avatar decoded from user_img.jpg in the update folder, and a button
 * whose action depends on sign-in state. refresh rebuilds all three from AppPreference. It runs in
 * onResume and whenever the fragment is shown again, because a hide and show does not call
 * onResume. Sign-out clears the stored user data, the post rights flags and the avatar file, then
 * refreshes in place. The other rows open activities, or AppWebViewActivity pages chosen by a
 * viewtype number.
 */
package com.britelix.ucam_tbtx;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.britelix.utils.MainUtils;

import java.io.File;

/**
 * The user tab: sign in or out, the user's avatar and name, and the album, support and agreement
 * pages.
 */
public class TabUserFragment extends Fragment implements View.OnClickListener {
    private ImageView mAvatar;
    private TextView mName;
    private TextView mLogin;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tab_user, container, false);
        mAvatar = (ImageView) view.findViewById(R.id.user_avatar);
        mName = (TextView) view.findViewById(R.id.user_name);
        mLogin = (TextView) view.findViewById(R.id.user_login);
        mLogin.setOnClickListener(this);
        view.findViewById(R.id.user_album).setOnClickListener(this);
        view.findViewById(R.id.user_support).setOnClickListener(this);
        view.findViewById(R.id.user_cloud).setOnClickListener(this);
        view.findViewById(R.id.user_licence).setOnClickListener(this);
        view.findViewById(R.id.user_privacy).setOnClickListener(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        refresh();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            refresh();
        }
    }

    public boolean onBackPressed() {
        return true;
    }

    public boolean isReadyForChange() {
        return true;
    }

    private boolean isLogin() {
        // The user counts as signed in only when both the token and the user id are non-empty;
        // sign-out clears both.
        return !TextUtils.isEmpty(AppPreference.get().getUserToken())
                && !TextUtils.isEmpty(AppPreference.get().getUserId());
    }

    private File getAvatarFile() {
        // The fixed file name in the update folder means one avatar is kept at a time, and
        // sign-out deletes exactly that file.
        return new File(MainUtils.getUpdatePath(getActivity()) + File.separator + "user_img.jpg");
    }

    private void refresh() {
        if (isLogin()) {
            mName.setText(AppPreference.get().getUserName());
            mLogin.setText(R.string.user_logout);
        } else {
            mName.setText(R.string.user_not_login);
            mLogin.setText(R.string.user_login);
        }
        // decodeFile returns null when the file is missing or cannot be decoded, which shows the
        // default icon; the file is decoded again on every refresh.
        Bitmap avatar = BitmapFactory.decodeFile(getAvatarFile().getPath());
        if (avatar != null) {
            mAvatar.setImageBitmap(avatar);
        } else {
            mAvatar.setImageResource(R.drawable.ic_user_default);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.user_login:
                if (isLogin()) {
                    // Writing "" to the token and id makes isLogin false, so the refresh below
                    // shows the signed-out state.
                    AppPreference.get().setUserToken("");
                    AppPreference.get().setUserId("");
                    AppPreference.get().setUserName("");
                    AppPreference.get().setUserImg("");
                    AppPreference.get().setLoginTime(0);
                    AppPreference.get().setCommendpost(false);
                    AppPreference.get().setDeletepost(false);
                    AppPreference.get().setToppost(false);
                    AppPreference.get().setShowCommendExtendBar(false);
                    // The result of delete is ignored; if the file stays, refresh keeps showing
                    // it.
                    getAvatarFile().delete();
                    refresh();
                } else {
                    startPage(new Intent(getActivity(), LoginActivity.class));
                }
                break;
            case R.id.user_album:
                startPage(new Intent(getActivity(), TabPhotoActivity.class));
                break;
            case R.id.user_support:
                // Device type 1 opens page 1, and every other type, including the default 0, opens
                // page 2.
                openWebPage(getActivity(), AppPreference.get().getDevceType() == 1 ? 1 : 2);
                break;
            case R.id.user_cloud:
                openWebPage(getActivity(), 3);
                break;
            case R.id.user_licence:
                openWebPage(getActivity(), 4);
                break;
            case R.id.user_privacy:
                openWebPage(getActivity(), 5);
                break;
        }
    }

    /** Opens the support or agreement page of this viewtype (the launcher uses it too). */
    static void openWebPage(Context context, int viewtype) {
        Intent intent = new Intent(context, AppWebViewActivity.class);
        intent.putExtra("viewtype", viewtype);
        // setFlags replaces any flags already on the intent instead of adding to them.
        intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
        context.startActivity(intent);
    }

    private void startPage(Intent intent) {
        // Uses the same flag as openWebPage, set with setFlags so no other flags remain.
        intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
        startActivity(intent);
    }
}
