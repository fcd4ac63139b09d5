package com.quatera.pokey.sync;

import android.content.Context;
import android.os.Environment;

import com.quatera.pokey.configuration.Settings;
import com.quatera.pokey.model.StorableModel;
import com.quatera.pokey.util.Debug;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Keeps records as files holding their form-encoded payload, in the folder "pokey_storage" of the
 * app's files dir, until they are sent; a sent file is deleted by the sender.
 */
public class ObjectStorage {
    private static final String FOLDER = "pokey_storage";

    /**
     * Writes the model's payload to a file named by the model. Settings' store error tells whether
     * the last write failed (1) or not (0).
     */
    public static void store(Context context, StorableModel model) {
        StringBuilder payload = new StringBuilder();
        // The model appends its own form-encoded parameters; an empty payload is still written.
        model.addHttpParameters(payload);
        File folder = new File(context.getFilesDir(), FOLDER);
        int storeError = 0;
        try {
            // The result of mkdirs is not checked; a folder that cannot be made shows up as a
            // write failure below.
            folder.mkdirs();
            // A model with the same filename as a stored record replaces that file.
            try (FileOutputStream out = new FileOutputStream(new File(folder, model.getFilename()))) {
                out.write(payload.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            Debug.log("Exception in ObjectStorage store: " + e);
            storeError = 1;
        }
        // Every store sets the error, so one successful write clears an earlier 1.
        new Settings(context).setStoreError(storeError);
    }

    /** The stored files, oldest first; files of the same time are in name order. */
    public static List<File> getStoredFiles(Context context) {
        File[] files = new File(context.getFilesDir(), FOLDER).listFiles();
        // listFiles gives null when the folder is missing, for example before the first store.
        if (files == null) {
            return new ArrayList<>();
        }
        List<File> list = new ArrayList<>(Arrays.asList(files));
        // The name breaks ties, since several records can share one modification time.
        Collections.sort(list, (a, b) -> a.lastModified() != b.lastModified()
                ? Long.compare(a.lastModified(), b.lastModified()) : a.getName().compareTo(b.getName()));
        return list;
    }

    /** The file's payload, or null when it cannot be read. */
    public static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            Debug.log("Exception in ObjectStorage read: " + e);
            return null;
        }
    }

    /** Free bytes of the internal storage. */
    public static long getFreeSpaceInternalStorage() {
        return Environment.getDataDirectory().getUsableSpace();
    }

    /** Free bytes of the external storage. */
    public static long getFreeSpaceExternalStorage() {
        return Environment.getExternalStorageDirectory().getUsableSpace();
    }
}
