// Stand-in for Firebase Storage's StorageReference (a file store, not served here): a path in the local
// file-backed store kept under <java.io.tmpdir>/firebase-storage/. Tasks complete on the main looper.
// Written for this project's calls only.
package com.google.firebase.storage;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class StorageReference {
    /** Slash-separated path from the store's root, without leading or trailing slashes ("" = root). */
    private final String path;

    StorageReference(String path) {
        this.path = path;
    }

    public StorageReference child(String pathString) {
        StringBuilder sb = new StringBuilder(path);
        for (String part : pathString.split("/")) {
            if (part.isEmpty()) {
                continue;
            }
            if (part.equals(".") || part.equals("..")) {
                throw new IllegalArgumentException("Path segments '.' and '..' are not allowed: " + pathString);
            }
            if (sb.length() > 0) {
                sb.append('/');
            }
            sb.append(part);
        }
        return new StorageReference(sb.toString());
    }

    /** Writes the bytes now; the returned task completes on the main looper. */
    public UploadTask putBytes(byte[] bytes) {
        UploadTask task = new UploadTask();
        Exception error = null;
        if (path.isEmpty()) {
            error = new IllegalArgumentException("Cannot upload to the root reference.");
        } else {
            File file = file();
            try {
                File parent = file.getParentFile();
                if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                    throw new IOException("Could not create folder " + parent);
                }
                // The bytes are written before putBytes returns; a real upload runs in the
                // background.
                try (FileOutputStream out = new FileOutputStream(file)) {
                    out.write(bytes);
                }
            } catch (IOException e) {
                error = e;
            }
        }
        Exception failure = error;
        post(() -> {
            if (failure == null) {
                task.succeed(new UploadTask.TaskSnapshot());
            } else {
                task.fail(failure);
            }
        });
        return task;
    }

    /** A file: Uri for the stored object; fails when nothing is stored at this path. */
    public Task<Uri> getDownloadUrl() {
        TaskCompletionSource<Uri> source = new TaskCompletionSource<>();
        File file = file();
        if (!path.isEmpty() && file.isFile()) {
            Uri uri = Uri.fromFile(file);
            post(() -> source.setResult(uri));
        } else {
            // The real store fails here with StorageException (ERROR_OBJECT_NOT_FOUND); callers
            // get IllegalStateException instead.
            Exception e = new IllegalStateException("Object does not exist at location: " + path);
            post(() -> source.setException(e));
        }
        return source.getTask();
    }

    private File file() {
        return new File(FirebaseStorage.rootFolder(), path);
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
