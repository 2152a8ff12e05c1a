/*
 * Stand-in for Firebase Storage's FileDownloadTask: downloads one file from the stand-in service
 * (GET <serviceUrl>/storage/<name>) into a local file on a background thread. It is a
 * play-services Task (com.google.android.gms.tasks, the real library): listeners added without an
 * executor run on the main thread. A missing file (HTTP 404) or a failed transfer fails the task
 * and leaves no partial file behind.
 */
package com.google.firebase.storage;

import android.app.Activity;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.Executor;

/**
 * There is no cancel, pause, resume or progress listener as on the real StorageTask, so isCanceled
 * is always false here.
 */
public class FileDownloadTask extends Task<FileDownloadTask.TaskSnapshot> {

    /** What a finished download reports (the app reads nothing from it). */
    public class TaskSnapshot {
        /**
         * The snapshot carries nothing, unlike the real one, which reports the bytes transferred
         * and the total byte count.
         */
        TaskSnapshot() {
        }
    }

    private final TaskCompletionSource<TaskSnapshot> source = new TaskCompletionSource<>();

    FileDownloadTask(final String path, final File destination) {
        final String serviceUrl = FirebaseApp.getInstance().getServiceUrl();
        Thread worker = new Thread(() -> {
            try {
                download(serviceUrl, path, destination);
                source.setResult(new TaskSnapshot());
            } catch (Exception e) {
                source.setException(e);
            }
        }, "firebase-storage-download");
        worker.setDaemon(true);
        worker.start();
    }

    private static void download(String serviceUrl, String path, File destination) throws IOException {
        StringBuilder url = new StringBuilder(serviceUrl).append("/storage");
        for (String segment : path.split("/")) {
            url.append('/').append(URLEncoder.encode(segment, "UTF-8").replace("+", "%20"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url.toString()).openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(30000);
        File partial = new File(destination.getPath() + ".part");
        try {
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("Storage answered HTTP " + code + " for " + path);
            }
            File dir = destination.getAbsoluteFile().getParentFile();
            if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("Cannot create " + dir);
            }
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partial)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            }
            if (destination.exists() && !destination.delete() || !partial.renameTo(destination)) {
                throw new IOException("Cannot write " + destination);
            }
        } finally {
            partial.delete();
            connection.disconnect();
        }
    }

    @Override
    public boolean isComplete() {
        return source.getTask().isComplete();
    }

    @Override
    public boolean isSuccessful() {
        return source.getTask().isSuccessful();
    }

    @Override
    public boolean isCanceled() {
        return source.getTask().isCanceled();
    }

    @Override
    public TaskSnapshot getResult() {
        return source.getTask().getResult();
    }

    @Override
    public <X extends Throwable> TaskSnapshot getResult(Class<X> exceptionType) throws X {
        return source.getTask().getResult(exceptionType);
    }

    @Override
    public Exception getException() {
        return source.getTask().getException();
    }

    @Override
    public FileDownloadTask addOnSuccessListener(OnSuccessListener<? super TaskSnapshot> listener) {
        // Only success and failure listeners are forwarded; addOnCompleteListener and
        // continuations fall to Task's own defaults, which throw UnsupportedOperationException,
        // while the real FileDownloadTask supports them.
        source.getTask().addOnSuccessListener(listener);
        return this;
    }

    @Override
    public FileDownloadTask addOnSuccessListener(Executor executor, OnSuccessListener<? super TaskSnapshot> listener) {
        source.getTask().addOnSuccessListener(executor, listener);
        return this;
    }

    @Override
    public FileDownloadTask addOnSuccessListener(Activity activity, OnSuccessListener<? super TaskSnapshot> listener) {
        source.getTask().addOnSuccessListener(activity, listener);
        return this;
    }

    @Override
    public FileDownloadTask addOnFailureListener(OnFailureListener listener) {
        source.getTask().addOnFailureListener(listener);
        return this;
    }

    @Override
    public FileDownloadTask addOnFailureListener(Executor executor, OnFailureListener listener) {
        source.getTask().addOnFailureListener(executor, listener);
        return this;
    }

    @Override
    public FileDownloadTask addOnFailureListener(Activity activity, OnFailureListener listener) {
        source.getTask().addOnFailureListener(activity, listener);
        return this;
    }
}
