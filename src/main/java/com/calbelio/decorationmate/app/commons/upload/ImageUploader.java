/*
 * Uploads a named batch of image files in order, one at a time, on one background AsyncTask
 * through Uploader.uploadBytes. Static maps keep one batch uploader and one single-file Uploader
 * per name for the whole process. Callers add files, optionally call setOriginal, register
 * listeners and call start. The task snapshots the file list, reports each stored URL and overall
 * percent to listeners on the main thread, stops at the first failure and clears task when it
 * ends. clear cancels the task and empties the queue.
 */
package com.calbelio.decorationmate.app.commons.upload;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.calbelio.decorationmate.app.util.AppLogger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Uploads a list of image files one after another through {@link Uploader}'s upload call. One
 * instance per name is shared process-wide, so a screen that comes back finds the upload it
 * started. Unless setOriginal(true), an image is scaled down to at most 1280 px and sent as JPEG.
 */
public class ImageUploader {

    /**
     * Longest side allowed after compression; the sampling and the scaling in compress both aim at
     * it.
     */
    private static final int MAX_SIDE = 1280;

    /**
     * Keyed by name and never emptied here, so an instance, with its files and listeners, lives as
     * long as the process.
     */
    private static final Map<String, ImageUploader> uploaders = new HashMap<>();
    private static final Map<String, Uploader> singleUploaders = new HashMap<>();

    private final String name;
    private final List<String> files = new ArrayList<>();
    private final List<UploadListener> listeners = new ArrayList<>();
    /**
     * Read only when start builds a task; changing it mid-upload only affects the next start.
     */
    private boolean original;
    /**
     * Set from start until that task's onPostExecute, or until clear; isUploading and start rely
     * on it.
     */
    private UploadTask task;

    private ImageUploader(String name) {
        this.name = name;
    }

    /**
     * synchronized guards the static map when callers on different threads ask for the same name
     * at once.
     */
    public static synchronized ImageUploader getInstance(String name) {
        ImageUploader uploader = uploaders.get(name);
        if (uploader == null) {
            uploader = new ImageUploader(name);
            uploaders.put(name, uploader);
        }
        return uploader;
    }

    /**
     * The single-file uploader of the given name; target names the kind of file to the token
     * service (null for none).
     */
    public static synchronized Uploader getUploader(String name, String target) {
        Uploader uploader = singleUploaders.get(name);
        if (uploader == null) {
            uploader = new Uploader(name, target);
            singleUploaders.put(name, uploader);
        }
        return uploader;
    }

    public void addFile(String path) {
        files.add(path);
    }

    public void setOriginal(boolean original) {
        this.original = original;
    }

    /** Drops the queued files and stops an upload in progress. */
    public void clear() {
        // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so listeners hear
        // neither complete nor error for it; dropping task lets start run again.
        if (task != null) {
            task.cancel(true);
            task = null;
        }
        files.clear();
    }

    public boolean isUploading() {
        return task != null;
    }

    /**
     * Duplicates are ignored, so a screen that re-registers on return gets each callback once.
     */
    public void addListener(UploadListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(UploadListener listener) {
        listeners.remove(listener);
    }

    /**
     * A start while a task runs is ignored. The list is copied, so files added later wait for the
     * next start, and sent files stay queued.
     */
    public void start() {
        if (task != null) {
            return;
        }
        task = new UploadTask(new ArrayList<>(files), original);
        task.execute();
    }

    /**
     * Listeners are iterated over a copy so one can remove itself inside a callback without a
     * ConcurrentModificationException.
     */
    private List<UploadListener> listenersCopy() {
        return new ArrayList<>(listeners);
    }

    /** Progress values: {0, index, url} for a stored file, {1, percent} for progress. */
    private class UploadTask extends AsyncTask<Void, Object, Integer> {
        private final List<String> paths;
        private final boolean sendOriginal;

        UploadTask(List<String> paths, boolean sendOriginal) {
            this.paths = paths;
            this.sendOriginal = sendOriginal;
        }

        /** Returns -1 when every file is stored, else the index of the file that failed. */
        @Override
        protected Integer doInBackground(Void... params) {
            final int count = paths.size();
            // isCancelled is checked between files; cancel(true) may also interrupt the thread
            // within a file.
            for (int i = 0; i < count && !isCancelled(); i++) {
                final int index = i;
                try {
                    File file = new File(paths.get(i));
                    // Unless sendOriginal is set, the image is compressed first. A null from
                    // compress falls back to the raw bytes under the original name, and a
                    // compressed file gets a .jpg name to match its JPEG content.
                    byte[] data = sendOriginal ? Uploader.readFile(file) : compress(file);
                    String fileName = sendOriginal || data == null ? file.getName() : jpegName(file.getName());
                    if (data == null) {
                        data = Uploader.readFile(file);
                    }
                    // The null target means the token is requested with no target.
                    String url = Uploader.uploadBytes(data, fileName, null, new Uploader.ProgressCallback() {
                        @Override
                        public void onProgress(int percent) {
                            // Turns one file's percent into the batch's share. Example: 4 files,
                            // the second (index 1) at 50% gives (100 + 50) / 4 = 37.
                            publishProgress(1, (index * 100 + percent) / count);
                        }
                    });
                    // Published only after the file is stored, so url is always that file's
                    // readable address.
                    publishProgress(0, index, url);
                } catch (Exception e) {
                    AppLogger.logException("上传失败 " + name + " " + paths.get(i), e);
                    // The failing index ends the batch; later files are never tried.
                    return i;
                }
            }
            return -1;
        }

        @Override
        protected void onProgressUpdate(Object... values) {
            for (UploadListener listener : listenersCopy()) {
                // values[0] tags what doInBackground published: 0 carries index and url, 1 carries
                // a percent.
                if ((Integer) values[0] == 0) {
                    listener.onUploadSuccess((Integer) values[1], (String) values[2]);
                } else {
                    listener.onUploadProgress((Integer) values[1]);
                }
            }
        }

        @Override
        protected void onPostExecute(Integer failedIndex) {
            // Clears task only if it is still this run, so a newer task started after clear is not
            // forgotten.
            if (task == this) {
                task = null;
            }
            for (UploadListener listener : listenersCopy()) {
                if (failedIndex < 0) {
                    listener.onUploadComplete();
                } else {
                    listener.onUploadError(failedIndex);
                }
            }
        }
    }

    /** The image scaled to at most MAX_SIDE px as JPEG, or null when it can't be decoded. */
    private static byte[] compress(File file) {
        // The first pass reads only the dimensions, allocating no pixels.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), bounds);
        // Unreadable or non-image files give no size, and the caller then sends the raw file.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // Doubles the power-of-two sample size while the halved side still reaches MAX_SIDE.
        // Example: a 4000 px side gives 2 (4000 / 4 = 1000 < 1280), so the decode is about 2000 px
        // and the scaling below brings it to 1280.
        while (Math.max(bounds.outWidth, bounds.outHeight) / (options.inSampleSize * 2) >= MAX_SIDE) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), options);
        if (bitmap == null) {
            return null;
        }
        int side = Math.max(bitmap.getWidth(), bitmap.getHeight());
        // Sampling can leave the side above MAX_SIDE, so an exact scale finishes the job and keeps
        // the aspect ratio.
        if (side > MAX_SIDE) {
            float scale = (float) MAX_SIDE / side;
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
                    Math.round(bitmap.getHeight() * scale), true);
            // createScaledBitmap may return the same bitmap, and recycling it then would destroy
            // the one still in use.
            if (scaled != bitmap) {
                bitmap.recycle();
                bitmap = scaled;
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Always JPEG at quality 85, whatever the source format.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
        bitmap.recycle();
        return out.toByteArray();
    }

    private static String jpegName(String fileName) {
        int dot = fileName.lastIndexOf('.');
        // A leading dot is kept: ".png" becomes ".png.jpg", and a name without a dot just gets
        // ".jpg" appended.
        return (dot > 0 ? fileName.substring(0, dot) : fileName) + ".jpg";
    }
}
