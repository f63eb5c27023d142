/*
 * Writes text to numbered rotating files on external storage. It also writes a log file in
 * app-private storage, copies the app's database next to it and zips the two, and asks the media
 * scanner to index what it writes. WriteFile picks the folder LiquidLife plus type, then filename.
 * It appends to the file named by the current file count, or starts the next number once that file
 * is over about 1 MB. Failures in either public method are caught and logged, and nothing is
 * reported to the caller.
 */
package com.galdador.android.liquidlife.ble;

import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.galdador.android.liquidlife.gomore.FileUtility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

public class WriteFileUtils {

    private static final String TAG = "WriteFileUtils";
    public static void WriteFile(Context context, String content, int check_module_status,String filename,String type){
        try {
            // The type is joined directly onto the prefix, so "Data" gives the folder
            // "LiquidLifeData".
            String parentFolderPath = "LiquidLife"+type;
            //Create Root Folder
            File rootFolder = new File(Environment.getExternalStorageDirectory(), parentFolderPath);
            // mkdir creates a single level, and its result is not checked. A failure shows up
            // later as a write error.
            if (!rootFolder.exists())
                rootFolder.mkdir();

            //Create Sub Folder
            File subFolder = new File(rootFolder, filename);
            if (!subFolder.exists())
                subFolder.mkdir();

            //get all file in sub folder
            List<File> fileList = getListFiles(subFolder);
            if(fileList != null && fileList.size()>0){
                // The current file is assumed to be named after the count: with 3 files, it writes
                // to 3.txt. If no file has that name, getFileSize creates it empty.
                File note = new File(subFolder, fileList.size()+".txt");
                Log.d(TAG, "path:"+note.getPath());
                if (note != null){
                    // The value is the byte count, so the limit below is 1,048,576 bytes.
                    long sizeKB = getFileSize(note);
                    //check file size
                    Log.d(TAG, "size:"+ sizeKB);
                    //File size over 1MB, create a new file (index+1)
                    if(sizeKB > 1024*1024){
                        Log.d(TAG, "Already have old data, size too large, create new file.");
                        File newNote = new File(subFolder, fileList.size()+1+".txt");
                        writeFileToPath(context,newNote.getPath(),content,true);
                    }else{
                        Log.d(TAG, "Already have old data, continue write.");
                        writeFileToPath(context,note.getPath(),content,false);
                    }
                }
            }else{
                Log.d(TAG, "No old data, create first file.");
                // An empty or new folder starts at 1.txt.
                File newNote = new File(subFolder, "1.txt");
                writeFileToPath(context,newNote.getPath(),content,true);
            }

        } catch (Exception e) {
            Log.d(TAG, "Exception");
            e.printStackTrace();
        }
    }

    /**
     * The log file is replaced on each call, not appended to. The database copy and the zip step
     * run after it in that order, so the zip holds this call's log.
     */
    public static void WriteLogFile(Context context, String content,String filename){
        try {
            String parentFolderPath = "LiquidLifeLog";
            String fileName = filename+".txt";
            //Create Root Folder
            File rootFolder = new File(context.getFilesDir(), parentFolderPath);
            if (!rootFolder.exists())
                rootFolder.mkdir();

            File note = new File(rootFolder, fileName);
            writeFileToPath(context,note.getPath(),content,true);

            dumpDB(context,parentFolderPath);

            String [] files = new String[2];
            files[0] = note.getAbsolutePath();
            // This name must match backupDBPath in dumpDB. If the copy was skipped, the path
            // points at an earlier copy or at no file.
            String dbname = "liquidlife.db";
            files[1] = rootFolder.getAbsolutePath()+"//"+dbname;
            String zipfilename = "filelogreport.zip";
            // The log and the database copy are passed to FileUtility.zip with the target name and
            // the folder path.
            FileUtility.zip(files, zipfilename, rootFolder.getAbsolutePath());


        } catch (Exception e) {
            Log.d(TAG, "Exception");
            e.printStackTrace();
        }
    }

    /**
     * Copies the databases/bumper.db file of this package into the log folder as liquidlife.db.
     * The copy happens only when that folder is writable and the source exists. Every exception is
     * logged and swallowed, so WriteLogFile goes on to zip.
     */
    private static void dumpDB(Context context,String parentFolderPath){
        Log.d(TAG, "dumpDB Start");
        try {
            File rootFolder = new File(context.getFilesDir(), parentFolderPath);
            Log.d(TAG, "dumpDB rootFolder = "+ rootFolder.getAbsolutePath());
            File sd = Environment.getDataDirectory();
            if (rootFolder.canWrite()) {
                String dbName = context.getPackageName();
                // Resolved under Environment.getDataDirectory(), which is /data, this gives
                // /data/data/<package>/databases/bumper.db.
                String currentDBPath = "//data//" + dbName + "//databases//bumper.db";
                String backupDBPath = "liquidlife.db";
                File currentDB = new File(sd, currentDBPath);
                File backupDB = new File(rootFolder, backupDBPath);
                if (currentDB.exists()) {
                    FileChannel src = new FileInputStream(currentDB).getChannel();
                    // Opening the output stream truncates any earlier backup before the copy.
                    FileChannel dst = new FileOutputStream(backupDB).getChannel();
                    dst.transferFrom(src, 0, src.size());
                    src.close();
                    dst.close();
                }
                Log.d(TAG, "dumpDB done~");
            }else{
                Log.d(TAG, "dumpDB Fail :cannot Write");
            }
        } catch (Exception e) {
            Log.d(TAG, "dumpDB Exception");
        }
        Log.d(TAG, "dumpDB End");
    }

    /**
     * Returns only regular files, depth-first, with each folder's entries in listFiles order.
     */
    private static List<File> getListFiles(File parentDir) {
        ArrayList<File> inFiles = new ArrayList<>();
        if (parentDir.exists()){
            File[] files = parentDir.listFiles();
            for (File file : files) {
                if (file.isDirectory()) {
                    inFiles.addAll(getListFiles(file));
                } else {
                    inFiles.add(file);
                }
            }
        }
        return inFiles;
    }

    /**
     * For a newly opened stream, available() gives the file's length in bytes. A missing file is
     * created empty and reports 0.
     */
    private static long getFileSize(File file) throws Exception
    {
        long size = 0;
        if (file.exists()){
            FileInputStream fis = new FileInputStream(file);
            size = fis.available();
            fis.close();
        }
        else{
            file.createNewFile();
        }
        return size;
    }

    /**
     * With isnew true the file is truncated or created; with false the content is appended. Either
     * way the file is scanned afterwards.
     */
    private static void writeFileToPath(Context context, String filePath, String content, boolean isnew){
        try
        {
            // the file path
            File note = new File(filePath);
            // A new file starts afresh; otherwise the content is appended.
            try (FileOutputStream fout = new FileOutputStream(note, !isnew)) {
                fout.write(content.getBytes());
            }

            // This runs after try-with-resources has closed the stream, so the scanner sees the
            // complete content. If the write fails, the scan is skipped.
            scanFile(context, note.getPath());
        }
        catch(FileNotFoundException e)
        {
            Log.d(TAG, "writeFileToPath FileNotFoundException");
            e.printStackTrace();
        }
        catch(IOException e)
        {
            Log.d(TAG, "writeFileToPath IOException");
            e.printStackTrace();
        }
    }



    /**
     * The scan runs asynchronously. The null MIME-type list lets the scanner infer the type, and
     * the callback only logs.
     */
    private static void scanFile(Context context, String path) {

        MediaScannerConnection.scanFile(context,
                new String[] { path }, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String path, Uri uri) {
                        Log.i(TAG, "Finished scanning " + path);
                    }
                });
    }

    /**
     * Requests a scan of one file by broadcasting ACTION_MEDIA_SCANNER_SCAN_FILE with its file:
     * URI. Unlike scanFile, it gets no completion callback.
     */
    public static void broadCastToMediaScanner(Context context, File file) {
        //ask android media scanner to register this file
        Uri uri = Uri.fromFile(file);
        Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        scanFileIntent.setData(uri);
        context.sendBroadcast(scanFileIntent);
    }


}
