package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Stand-in for Firebase Storage's reference to an object: the object is bucket URL + path. Its tasks
 * complete off the main thread; their listeners run on it, as Firebase's do.
 */
public class StorageReference {
    private final String bucketUrl;
    private final String path;

    StorageReference(String bucketUrl, String path) {
        this.bucketUrl = bucketUrl;
        this.path = path;
    }

    public StorageReference child(String pathString) {
        return new StorageReference(bucketUrl, path.isEmpty() ? pathString : path + "/" + pathString);
    }

    /**
     * The object's URL; fails when the bucket holds no such object.
     */
    public Task<Uri> getDownloadUrl() {
        // Gives the bucket URL plus path itself, not Firebase's tokenized download URL.
        return request("HEAD", Uri.parse(bucketUrl + path));
    }

    public Task<Void> delete() {
        return request("DELETE", null);
    }

    private <T> Task<T> request(String method, T result) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        new Thread(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(bucketUrl + path).openConnection();
                connection.setRequestMethod(method);
                int status = connection.getResponseCode();
                if (status == HttpURLConnection.HTTP_OK) {
                    source.setResult(result);
                } else {
                    // Fails with an IOException, where Firebase fails with a StorageException.
                    source.setException(new IOException("Object does not exist at location: " + path + " (HTTP " + status + ")"));
                }
            } catch (IOException e) {
                source.setException(e);
            }
        }).start();
        return source.getTask();
    }
}
