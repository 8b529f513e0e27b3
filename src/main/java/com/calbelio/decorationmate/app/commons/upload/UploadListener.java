package com.calbelio.decorationmate.app.commons.upload;

/**
 * Callbacks of an upload, all on the main thread. index is the file's position in the order the
 * files were added (always 0 for a single-file Uploader).
 */
public interface UploadListener {

    /** One file is stored; url is where it can be read. */
    void onUploadSuccess(int index, String url);

    /** Share of the whole upload sent so far, 0..100. */
    void onUploadProgress(int progress);

    /** Every file is stored. */
    void onUploadComplete();

    /** The file at index failed; the files after it are not sent. */
    void onUploadError(int index);
}
