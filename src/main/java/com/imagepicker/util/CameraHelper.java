/*
 * Launches the system camera to take one photo into a file in the image selector folder, and
 * reports the saved path through CameraCallback. startCapture picks the output file and starts the
 * camera. The host activity must pass its onActivityResult here. It should also call saveState and
 * restoreState so the chosen file survives the activity being recreated while the camera is open.
 */
package com.imagepicker.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;

public class CameraHelper {

    /**
     * Request code that ties the camera result to this helper; GalleryPicker uses a different one.
     */
    private static final int REQUEST_IMAGE_CAPTURE = 0x0702;

    private File outPutFile;
    private CameraHelper.CameraCallback callback;

    private Intent createCaptureIntent() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera app writes the full image to this file URI instead of returning it in the
        // result intent.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(outPutFile));
        return intent;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == Activity.RESULT_OK) {
            // A success code alone is not enough, because the camera may not have written the
            // file; a cancelled result gives no callback at all.
            if (outPutFile != null && outPutFile.exists()) {
                if (callback != null) callback.onImageCaptured(outPutFile.getPath());
            } else {
                if (callback != null) callback.onImageCaptured(null);
            }


        }

    }

    public void startCapture(Activity activity) {
        // Only builds the path; the file on disk is written by the camera app.
        outPutFile = FileUtils.createImageFile(activity, ".jpg");
        try {
            activity.startActivityForResult(createCaptureIntent(), REQUEST_IMAGE_CAPTURE);
        } catch (ActivityNotFoundException e) {
            Logger.logException(e);
            if (callback != null) callback.onCaptureFailed();
        }

    }

    public void saveState(Bundle savedInstanceState) {
        // Must match the key read in restoreState.
        final String KeyFile = "key_out_put_file";
        if (outPutFile != null) {
            savedInstanceState.putString(KeyFile, outPutFile.getPath());
        }
    }

    public void setCallback(CameraHelper.CameraCallback callback) {
        this.callback = callback;
    }

    public void restoreState(Bundle savedInstanceState) {
        String outPutPath = savedInstanceState.getString("key_out_put_file");
        if (!TextUtils.isEmpty(outPutPath)) {
            outPutFile = new File(outPutPath);
        }
    }


    public interface CameraCallback {
        void onImageCaptured(String imagePath);
        void onCaptureFailed();
    }

}
