/*
 * Sends one file to the backend's upload endpoint and reports the resulting URL. The instance side
 * keeps a file path, a listener list and at most one AsyncTask. upload cancels any earlier task
 * and starts a new one, which reports write progress and then success plus completion, or an
 * error, to listeners on the main thread. The static helpers do the blocking work for both this
 * class and ImageUploader: uploadBytes fetches a token, builds a multipart body with a token field
 * and a file part, streams it with a fixed length and reads the url from the JSON answer.
 */
package com.calbelio.decorationmate.app.commons.upload;

import android.os.AsyncTask;

import com.calbelio.decorationmate.app.config.ApiConfig;
import com.calbelio.decorationmate.app.restful.service.impl.UserServiceImpl;
import com.calbelio.decorationmate.app.util.AppLogger;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Uploads one file to the app's backend: asks for an upload token for its target
 * (GET api/v1/uptoken?target=...), then posts the file as multipart form data to
 * {@link ApiConfig#UPLOAD_PATH}; the answer's "url" is where the file can be read.
 */
public class Uploader {

    /** Receives the share of the current file that has been written, 0..100. */
    interface ProgressCallback {
        void onProgress(int percent);
    }

    private final String name;
    private final String target;
    /**
     * Read when upload is called; a later change does not affect a task already running.
     */
    private String filePath;
    private final List<UploadListener> listeners = new ArrayList<>();
    /**
     * The running task or null; cancel and this task's onPostExecute clear it.
     */
    private UploadTask task;

    public Uploader(String name, String target) {
        this.name = name;
        this.target = target;
    }

    public String getName() {
        return name;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void addListener(UploadListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(UploadListener listener) {
        listeners.remove(listener);
    }

    public boolean isUploading() {
        // A task kept after finishing, or after being cancelled, counts as idle.
        return task != null && task.getStatus() != AsyncTask.Status.FINISHED && !task.isCancelled();
    }

    /**
     * Any earlier upload is cancelled first, so only the newest file's result reaches listeners.
     */
    public void upload() {
        cancel();
        task = new UploadTask(filePath);
        task.execute();
    }

    public void cancel() {
        if (task != null) {
            task.cancel(true);
            task = null;
        }
    }

    private List<UploadListener> listenersCopy() {
        return new ArrayList<>(listeners);
    }

    private class UploadTask extends AsyncTask<Void, Integer, String> {
        private final String path;

        UploadTask(String path) {
            this.path = path;
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                // Any exception, from reading, the token, the connection or the JSON, becomes a
                // null result.
                return uploadFile(new File(path), target, new ProgressCallback() {
                    @Override
                    public void onProgress(int percent) {
                        publishProgress(percent);
                    }
                });
            } catch (Exception e) {
                AppLogger.logException("上传失败 " + path, e);
                return null;
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            for (UploadListener listener : listenersCopy()) {
                listener.onUploadProgress(values[0]);
            }
        }

        @Override
        protected void onPostExecute(String url) {
            if (task == this) {
                task = null;
            }
            for (UploadListener listener : listenersCopy()) {
                // Failure is always reported as index 0; success sends the url and then
                // completion, since a single file ends the batch.
                if (url == null) {
                    listener.onUploadError(0);
                } else {
                    listener.onUploadSuccess(0, url);
                    listener.onUploadComplete();
                }
            }
        }
    }

    /**
     * Blocking upload of one file; returns the stored file's URL. Must run off the main thread.
     */
    static String uploadFile(File file, String target, ProgressCallback progress) throws Exception {
        byte[] data = readFile(file);
        return uploadBytes(data, file.getName(), target, progress);
    }

    /**
     * target goes to the token request, and null means none. Throws on any failure, including a
     * non-2xx status.
     */
    static String uploadBytes(byte[] data, String fileName, String target, ProgressCallback progress) throws Exception {
        String token = new UserServiceImpl().getUploadToken(target);
        // A random boundary makes a clash with the file's bytes unlikely; the UUID's dashes are
        // stripped.
        String boundary = "----upload" + UUID.randomUUID().toString().replace("-", "");
        HttpURLConnection connection = (HttpURLConnection) new URL(ApiConfig.getBaseUrl() + ApiConfig.UPLOAD_PATH).openConnection();
        try {
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            // Connecting may take 15 s and each read 60 s before a timeout exception.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(60000);
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

            // The head is built in memory first so its exact size is known before the connection
            // is told the body length.
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            DataOutputStream headWriter = new DataOutputStream(head);
            writeField(headWriter, boundary, "token", token);
            headWriter.write(("--" + boundary + "\r\n"
                    + "Content-Disposition: form-data; name=\"file\"; filename=\"" + fileName + "\"\r\n"
                    + "Content-Type: " + contentType(fileName) + "\r\n\r\n").getBytes("UTF-8"));
            byte[] tail = ("\r\n--" + boundary + "--\r\n").getBytes("UTF-8");
            // Fixed-length mode streams the body without buffering it all; the bytes written below
            // must add up to exactly this sum, or the request fails.
            connection.setFixedLengthStreamingMode(head.size() + data.length + tail.length);

            OutputStream out = connection.getOutputStream();
            out.write(head.toByteArray());
            // Progress is reported after each 8 KB chunk, and 100L keeps the product in long for
            // large files. Example: 20000 bytes give 40, 81, 100.
            int chunk = 8192;
            for (int offset = 0; offset < data.length; offset += chunk) {
                int length = Math.min(chunk, data.length - offset);
                out.write(data, offset, length);
                if (progress != null) {
                    progress.onProgress((int) ((offset + length) * 100L / data.length));
                }
            }
            out.write(tail);
            out.flush();
            out.close();

            int status = connection.getResponseCode();
            // Error statuses read the error stream, which may be null; the body is then empty.
            InputStream in = status >= 200 && status < 300 ? connection.getInputStream() : connection.getErrorStream();
            String body = in == null ? "" : new String(readAll(in), "UTF-8");
            if (status < 200 || status >= 300) {
                throw new IOException("upload failure " + status + " " + body);
            }
            // getString throws when "url" is missing, which callers treat as a failure.
            return new JSONObject(body).getString("url");
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Writes one text part: boundary line, header, blank line, value, CRLF.
     */
    private static void writeField(DataOutputStream writer, String boundary, String name, String value) throws IOException {
        writer.write(("--" + boundary + "\r\n"
                + "Content-Disposition: form-data; name=\"" + name + "\"\r\n\r\n").getBytes("UTF-8"));
        writer.write(value.getBytes("UTF-8"));
        writer.write("\r\n".getBytes("UTF-8"));
    }

    /**
     * Matches only by file-name suffix, ignoring case; anything else is sent as octet-stream.
     */
    private static String contentType(String fileName) {
        String lower = fileName.toLowerCase();
        if (lower.endsWith(".png")) {
            return "image/png";
        } else if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) {
            return "image/jpeg";
        } else if (lower.endsWith(".gif")) {
            return "image/gif";
        }
        return "application/octet-stream";
    }

    /**
     * Loads the whole file into memory; the stream is closed even when reading fails.
     */
    static byte[] readFile(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            return readAll(in);
        } finally {
            in.close();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
