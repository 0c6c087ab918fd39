/*
 * Lets the user choose a JPEG through a content picker and reports its file path through
 * GalleryCallback. pickImage first checks the read storage permission. If the permission is
 * missing, it requests it and remembers the activity, and onRequestPermissionsResult later starts
 * the picker or reports the denial. The host must pass both result methods here. The picked Uri is
 * turned into a path by UriPathResolver, using the constructor's context.
 */
package com.imagepicker.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.lang.ref.WeakReference;

public class GalleryPicker {

    private static final int PICK_FROM_GALLERY = 0x0701;

    /**
     * Weak, so a pending permission request does not keep the activity alive; it is set only when
     * permission has to be requested.
     */
    private WeakReference<Activity> activityRef;
    private Context context;
    private GalleryPicker.GalleryCallback callback;

    public GalleryPicker(Context context) {
        this.context = context;
    }

    private Intent createPickIntent() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/jpeg");
        return intent;
    }

    private void startPickActivity(Activity activity) {
        activity.startActivityForResult(createPickIntent(), PICK_FROM_GALLERY);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick gives no callback.
        if (resultCode == Activity.RESULT_OK && requestCode == PICK_FROM_GALLERY) {
            Uri uri = data.getData();
            String path = UriPathResolver.resolve(context, uri);
            if (callback != null) {
                callback.onImageSelected(path);
            }
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Must equal the request code passed to requestPermissions in pickImage.
        final int PERMISSION_GALLERY = 17;
        if (requestCode == PERMISSION_GALLERY){
            // An empty grantResults array, which Android sends when the request is interrupted,
            // counts as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Activity activity = activityRef.get();
                // If the activity has been collected meanwhile, nothing happens and no callback
                // fires.
                if (activity != null) startPickActivity(activity);
            } else {
                if (callback != null) callback.onPermissionDenied();
            }
        }
    }

    public void pickImage(Activity activity) {
        final String permissionString = Manifest.permission.READ_EXTERNAL_STORAGE;
        // READ_EXTERNAL_STORAGE exists only from API 16, so older versions go straight to the
        // picker.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            if (ContextCompat.checkSelfPermission(activity, permissionString) != PackageManager.PERMISSION_GRANTED) {
                activityRef = new WeakReference<>(activity);
                ActivityCompat.requestPermissions(activity, new String[]{permissionString}, 17);
                return;
            }
        }
        startPickActivity(activity);

    }


    public void setCallback(GalleryPicker.GalleryCallback callback) {
        this.callback = callback;
    }


    public interface GalleryCallback {
        void onImageSelected(String path);
        void onPermissionDenied();
    }
}
