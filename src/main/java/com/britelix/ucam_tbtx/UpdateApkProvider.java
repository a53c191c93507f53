package com.britelix.ucam_tbtx;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.britelix.utils.MainUtils;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Hands the installer a content:// Uri for an APK in the update folder (a file:// Uri is refused
 * from API 24 on); read-only, one file name per Uri.
 */
public class UpdateApkProvider extends ContentProvider {
    /**
     * Must match the authority this provider is registered under, since AppUpdateActivity builds
     * its install Uris from this constant.
     */
    public static final String AUTHORITY = "com.britelix.ucam_tbtx.updateapk";

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // getLastPathSegment returns the decoded segment, so "app%20v2.apk" arrives here as "app
        // v2.apk".
        String name = uri.getLastPathSegment();
        // Refuses null names, names not ending in .apk and names containing a slash, so only files
        // directly inside the update folder are opened.
        if (name == null || !name.endsWith(".apk") || name.contains("/")) {
            throw new FileNotFoundException(String.valueOf(uri));
        }
        // The mode argument is ignored and the file is always opened read-only.
        return ParcelFileDescriptor.open(new File(MainUtils.getUpdatePath(getContext()), name), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return "application/vnd.android.package-archive";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
