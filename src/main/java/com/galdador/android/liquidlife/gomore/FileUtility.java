/*
 * Static file helpers. zip packs existing files flat into one archive. saveStringToFile and
 * saveJSONToFile write UTF-8 text, readFile reads it back line by line, and renameFolder adds a
 * suffix to a folder's name. Every IOException is caught and logged, so a caller sees an empty
 * string, an unchanged path or a missing or partial file instead of an error.
 */
package com.galdador.android.liquidlife.gomore;

import android.util.Log;

import org.json.JSONArray;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Reads, writes and zips the workout and log files. Failures are logged, not thrown.
 */
public class FileUtility {
    private static final String TAG = "FileUtility";

    /**
     * Writes destDir/zipName with each existing file as an entry under its base name.
     */
    public static void zip(String[] files, String zipName, String destDir) {
        // Creates the target folder first; the result of mkdirs is ignored, so a failure shows up
        // as the stream's IOException.
        new File(destDir).mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(new File(destDir, zipName)))) {
            byte[] buffer = new byte[8192];
            for (String path : files) {
                File file = new File(path);
                // Folders and missing paths are skipped with a warning; the archive is still
                // written with the remaining files, even if there are none.
                if (!file.isFile()) {
                    Log.w(TAG, "zip: skip " + path);
                    continue;
                }
                // Input files need distinct base names: a repeated name makes putNextEntry throw,
                // and the catch below ends the zip at that point.
                out.putNextEntry(new ZipEntry(file.getName()));
                try (FileInputStream in = new FileInputStream(file)) {
                    int count;
                    while ((count = in.read(buffer)) > 0) {
                        out.write(buffer, 0, count);
                    }
                }
                out.closeEntry();
            }
        } catch (IOException e) {
            Log.e(TAG, "zip: " + e.getMessage());
        }
    }

    public static void saveStringToFile(String dir, String name, String content) {
        new File(dir).mkdirs();
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(new File(dir, name)), StandardCharsets.UTF_8)) {
            writer.write(content);
        } catch (IOException e) {
            Log.e(TAG, "saveStringToFile: " + e.getMessage());
        }
    }

    public static void saveJSONToFile(String dir, String name, JSONArray array) {
        saveStringToFile(dir, name, array.toString());
    }

    /**
     * Returns the file's text, or "" when it can't be read.
     */
    public static String readFile(String dir, String name) {
        StringBuilder text = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                new FileInputStream(new File(dir, name)), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Joins lines with \n and drops the final line break, so a saved "a\nb\n" reads
                // back as "a\nb", and \r\n endings come back as \n.
                if (text.length() > 0) {
                    text.append('\n');
                }
                text.append(line);
            }
        } catch (IOException e) {
            Log.w(TAG, "readFile: " + e.getMessage());
        }
        return text.toString();
    }

    public static boolean isFileExistAndNotEmpty(String dir, String name) {
        File file = new File(dir, name);
        // False for folders and missing files, as well as for empty files.
        return file.isFile() && file.length() > 0;
    }

    /**
     * Renames ".../start" to ".../start_suffix" and returns the new path, or the old one when the
     * rename fails.
     */
    public static String renameFolder(String suffix, String folderPath) {
        File folder = new File(folderPath);
        // Example: suffix "done" turns /data/x/run into /data/x/run_done.
        File renamed = new File(folder.getParentFile(), folder.getName() + "_" + suffix);
        if (folder.renameTo(renamed)) {
            return renamed.getAbsolutePath();
        }
        Log.e(TAG, "renameFolder failed: " + folderPath);
        return folderPath;
    }
}
