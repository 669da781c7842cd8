/*
 * Writes downloaded plist text into the app's files folder and reads it back as a Screen under the
 * same name; each read parses the file afresh, which also refreshes Screen's static settings when
 * the file has them.
 */
package com.quamelia.storage;

import android.content.Context;
import android.util.Log;

import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;
import com.quamelia.entity.Screen;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

// Keeps the downloaded plist files in the app's files folder, under their own names
public class FileHandler {
    private static final String TAG = "FileHandler";
    private final Context context;

    public FileHandler(Context context) {
        this.context = context;
    }

    public void saveFile(String fileName, String content) throws IOException {
        // FileOutputStream replaces any earlier file of that name; the text is written as UTF-8.
        try (FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), fileName))) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
    }

    // The stored page, or null while it is not stored
    public Screen getScreen(String fileName) {
        File file = new File(context.getFilesDir(), fileName);
        if (!file.exists()) {
            return null;
        }
        try {
            // A parse error or a root that is not a dictionary lands in the catch, so callers see
            // an unreadable file the same as a missing one.
            return new Screen((NSDictionary) PropertyListParser.parse(file));
        } catch (Exception e) {
            Log.e(TAG, "Could not read " + fileName, e);
            return null;
        }
    }
}
