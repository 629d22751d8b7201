// Stand-in for Firebase Storage's reference to one object, kept as a file (see FirebaseStorage).
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class StorageReference {
    private final File file;

    StorageReference(File file) {
        this.file = file;
    }

    public StorageReference child(String path) {
        return new StorageReference(new File(file, path));
    }

    /**
     * Firebase returns an UploadTask that finishes in the background; this stub writes the file at
     * once and returns a plain Task that is already done.
     */
    public Task<UploadTask.TaskSnapshot> putBytes(byte[] bytes) {
        TaskCompletionSource<UploadTask.TaskSnapshot> source = new TaskCompletionSource<>();
        try {
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), bytes);
            source.setResult(new UploadTask.TaskSnapshot());
        } catch (IOException e) {
            source.setException(e);
        }
        return source.getTask();
    }

    /** Copies the object to the given file. */
    public Task<File> getFile(File destination) {
        TaskCompletionSource<File> source = new TaskCompletionSource<>();
        try {
            if (!file.isFile()) throw new FileNotFoundException("Object does not exist: " + file);
            destination.getParentFile().mkdirs();
            Files.copy(file.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
            source.setResult(destination);
        } catch (IOException e) {
            source.setException(e);
        }
        return source.getTask();
    }

    /** A file: Uri, which Glide loads. */
    public Task<Uri> getDownloadUrl() {
        TaskCompletionSource<Uri> source = new TaskCompletionSource<>();
        if (file.isFile()) source.setResult(Uri.fromFile(file));
        else source.setException(new FileNotFoundException("Object does not exist: " + file));
        return source.getTask();
    }
}
