/*
 * Keeps one value in a file as a Java-serialised object stream wrapped in gzip, and reads it back.
 * store first creates the parent directory when it is missing, and restore returns null when the
 * file is absent. I/O errors in either method are logged, not thrown, as are class-lookup and cast
 * errors in restore. In those cases store writes nothing further and restore returns null, so a
 * caller cannot tell a failed read from an empty store.
 */
package ru.vl.chat.map.common.storage;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import ru.vl.chat.map.util.FsUtil;

public class ObjectFileStorage<T> implements ObjectStorage<T> {

    @SuppressWarnings("UnusedDeclaration")
    private static final String TAG = ObjectFileStorage.class.getName();
    private final File file;

    public ObjectFileStorage(final @NotNull File file) {
        this.file = file;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void store(@Nullable final T object) {

        // If the directory cannot be created, the method returns before opening any stream, so
        // nothing is written.
        if (!file.getParentFile().exists()) {
            try {
                FsUtil.createDir(file.getParentFile());
            } catch (IOException e) {
                Log.e(TAG, "Unable to make storage dir", e);
                return ;
            }
        }

        try {
            // FileOutputStream truncates any old file, so a failed write can leave a partial gzip
            // file that restore later logs and turns into null. A value that is not Serializable
            // fails with NotSerializableException, which is an IOException, so it is only logged.
            final ObjectOutputStream output = new ObjectOutputStream(new GZIPOutputStream(new FileOutputStream(file)));
            try {
                output.writeObject(object);
            } finally {
                // Closing the object stream also finishes the gzip trailer and closes the file
                // stream beneath it.
                output.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "Unable to store object", e);
        }
    }

    @SuppressWarnings({"unchecked", "TryFinallyCanBeTryWithResources"})
    @Nullable
    @Override
    public T restore() {
        if (file.exists()) {
            try {
                // The file stream is closed on its own too, since the gzip or object stream
                // around it may fail to open on corrupt data.
                final FileInputStream fileInput = new FileInputStream(file);
                try {
                    final ObjectInputStream input = new ObjectInputStream(new GZIPInputStream(fileInput));
                    try {
                        // Storing null writes a serialised null, so restore returns null here, the
                        // same result as for a missing file.
                        return (T) input.readObject();
                    } finally {
                        input.close();
                    }
                } finally {
                    fileInput.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "Unable restore object", e);
            } catch (ClassNotFoundException e) {
                Log.e(TAG, "Unable restore object", e);
            } catch (ClassCastException e) {
                Log.e(TAG, "Unable to cast object", e);
            }
        }
        return null;
    }
}
