/*
 * Downloads an APK through the system DownloadManager into a fixed file under the public Downloads
 * directory, and later hands that file to the package installer. The three public calls are linked
 * only by a download id kept in SharedPrefs under a per-instance key. startDownload cancels any
 * earlier download recorded under that key and stores the new id. isDownloaded checks that id's
 * status and that the file still exists. install opens the file, and on Android 7.0 and later it
 * prefers the DownloadManager content URI.
 */
package com.calbelio.decorationmate.app.util;

import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import java.io.File;

public class ApkDownloader {
    private Context context;
    private String downloadUrl;
    private String downloadIdKey;
    private DownloadManager downloadManager;
    private String localDirPath;
    private String title;
    private String description;
    /**
     * The name is fixed, so downloaders built with the same cache dir argument write to the same
     * file.
     */
    private String APK_FILE_NAME = "samplebiz.apk";

    public ApkDownloader(Context context, String downloadUrl, String title, String description, String downloadIdKey, String apkCacheDir) {
        this.context = context;
        this.downloadUrl = downloadUrl;
        this.title = title;
        this.description = description;
        // The prefix keeps these ids apart from other keys in the shared preference file. Two
        // downloaders given the same key overwrite each other's recorded id.
        this.downloadIdKey = "apkDownloadId_" + downloadIdKey;
        this.downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // This path is relative to the public Downloads directory, and both startDownload and
        // getLocalFilePath build on it, so the two must stay in step.
        this.localDirPath = "/SampleBiz/cache/apk_" + apkCacheDir;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void startDownload() {
        // SharedPrefs returns -1 when no id is stored, so the cleanup below runs only after an
        // earlier download was recorded.
        long downloadId = SharedPrefs.getLong(context, downloadIdKey);
        if (downloadId != -1) {
            // Dropping the earlier entry from DownloadManager means each key tracks at most one
            // download at a time.
            downloadManager.remove(downloadId);
            SharedPrefs.remove(context, downloadIdKey);
        }

        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadUrl));
        request.setTitle(title);
        request.setDescription(description);
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            //Android 3.0及更高
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        }
        request.setVisibleInDownloadsUi(true);
        // Android 10 and later take only a standard public directory, so the cache path goes under Downloads.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, localDirPath + File.separator + APK_FILE_NAME);
        // The MIME type is guessed from the URL's extension, so a URL without a recognised
        // extension gives no type here.
        request.setMimeType(MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(downloadUrl)));

        // enqueue returns at once and the transfer runs in the system service, so completion has
        // to be checked later through isDownloaded.
        downloadId = downloadManager.enqueue(request);
        // record actual download id number
        SharedPrefs.putLong(context, downloadIdKey, downloadId);
    }

    public boolean isDownloaded() {
        long downloadId = SharedPrefs.getLong(context, downloadIdKey);
        // All three conditions must hold: an id is recorded, DownloadManager reports it
        // successful, and the file is at the expected path. A finished record alone does not prove
        // the file is still there.
        if (downloadId != -1 && queryDownloadStatus(downloadManager, downloadId) == DownloadManager.STATUS_SUCCESSFUL &&
                fileExists(getLocalFilePath()))
            return true;
        else
            return false;
    }

    private boolean fileExists(String path) {
        return new File(path).exists();
    }

    /**
     * Returns the status column of the row for this id, or -1 when the query gives no row, for
     * example after the entry was removed. The cursor is closed in every case.
     */
    private int queryDownloadStatus(DownloadManager downloadManager, long downloadId) {
        int downloadStatus = -1;
        DownloadManager.Query filter = new DownloadManager.Query().setFilterById(downloadId);
        Cursor result = null;
        try {
            result = downloadManager.query(filter);
            if (result != null && result.moveToFirst()) {
                int status_index = result.getColumnIndex(DownloadManager.COLUMN_STATUS);
                downloadStatus = result.getInt(status_index);
            }
        } finally {
            if (result != null) {
                result.close();
            }
        }
        return downloadStatus;
    }

    private boolean openApkFile(Context context, String apkFilePath) {
        boolean result = false;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        File apkFile = new File(apkFilePath);
        // Only a non-empty regular file is passed on. Otherwise nothing is started and false is
        // returned.
        if (apkFile != null && apkFile.length() > 0 && apkFile.exists() && apkFile.isFile()) {
            // The file URI is the fallback. On Android 7.0 and later it is replaced by the
            // DownloadManager URI whenever the stored id still resolves to one.
            Uri apkUri = Uri.parse("file://" + apkFilePath);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Uri downloadUri = downloadManager.getUriForDownloadedFile(SharedPrefs.getLong(context, downloadIdKey));
                if (downloadUri != null) {
                    apkUri = downloadUri;
                    // The installer needs read access to the content URI it is given.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
            }
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            // This flag is required because the stored context is not necessarily an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            result = true;
        }
        return result;
    }

    public boolean install() {
        return openApkFile(context, getLocalFilePath());
    }

    /**
     * This must resolve to the same file that startDownload asked DownloadManager to write: the
     * Downloads directory, then localDirPath, then the fixed file name.
     */
    private String getLocalFilePath() {
        StringBuilder builder = new StringBuilder(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath()).append(
                File.separator).append(localDirPath).append(File.separator).append(APK_FILE_NAME);
        return builder.toString();
    }
}
