package com.galdador.android.liquidlife.file;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

import java.io.File;

/**
 * Removes the files that the app keeps in its internal storage.
 */
public class FileHelperManager extends ReactContextBaseJavaModule {
    private static final String TAG = "FileHelperManager";

    public FileHelperManager(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return TAG;
    }

    /**
     * Removes everything under the app's files folder, the folder itself kept.
     */
    public void removeAll() {
        File[] files = getReactApplicationContext().getFilesDir().listFiles();
        if (files != null) {
            for (File file : files) {
                removeFileOrDir(file);
            }
        }
    }

    public void removeFileOrDir(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                removeFileOrDir(child);
            }
        }
        file.delete();
    }
}
