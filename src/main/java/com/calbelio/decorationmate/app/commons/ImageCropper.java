/*
 * Starts a crop screen through an implicit intent, so the result arrives only if the activity
 * handles that request code in onActivityResult.
 */
package com.calbelio.decorationmate.app.commons;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens the system crop screen on an image for a square crop; the cropped bitmap comes back to the
 * activity's onActivityResult as the "data" extra of the given request code.
 */
public class ImageCropper {

    private final Activity activity;

    public ImageCropper(Activity activity) {
        this.activity = activity;
    }

    public void crop(Uri uri, int requestCode) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        // A 1:1 aspect ratio with a 300x300 output asks for a square crop; scale lets a smaller
        // selection be enlarged to that size.
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 300);
        intent.putExtra("outputY", 300);
        intent.putExtra("scale", true);
        // The bitmap is returned inside the result intent instead of being written to a file.
        intent.putExtra("return-data", true);
        // Grants read access on the uri so the app doing the crop can open the image.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivityForResult(intent, requestCode);
    }
}
