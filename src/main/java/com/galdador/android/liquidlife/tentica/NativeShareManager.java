/*
 * Lets the JavaScript side of a React Native app open the Android share sheet. share sends plain
 * text with ACTION_SEND. open builds a send intent from an options map with an optional subject,
 * message and url. When url is given, the file is first copied into the public Pictures directory
 * and attached as a stream, and the result is reported through the optional callbacks. Neither
 * method starts anything when there is no current activity.
 */
package com.galdador.android.liquidlife.tentica;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.util.Log;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

/**
 * The Class NativeShareManager. Provides native sharing methods.
 */
public class NativeShareManager extends ReactContextBaseJavaModule {

  /**
   * The base class keeps this context, and getCurrentActivity in both share methods reads it.
   */
  public NativeShareManager(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  //getName is required to define the name of the module represented in JavaScript
  public String getName() {
    return "NativeShareManager";
  }

  /**
   * Send a text message.
   * @param text String to send
   */
  @ReactMethod
  public void share(String text) {
    // The intent is started directly with no chooser. With no current activity the text is dropped
    // and nothing reaches JavaScript.
    Intent sendIntent = new Intent();
    sendIntent.setAction(Intent.ACTION_SEND);

    String shareBody = text;
    sendIntent.putExtra(Intent.EXTRA_TEXT, shareBody);

    sendIntent.setType("text/plain");
    if (getCurrentActivity() != null) {
      getCurrentActivity().startActivity(sendIntent);
    }
  }

  @ReactMethod
  public void open(ReadableMap options, @Nullable final Callback errorCallback, @Nullable final Callback successCallback) {
    // ActivityNotFoundException (no app handles the intent) and IOException (the copy failed) both
    // end up here and become "not_available". successCallback also runs when there is no current
    // activity and nothing was started.
    try {

      Intent intent = new Intent();
      intent.setAction(Intent.ACTION_SEND);

      // hasValidKey skips keys that are absent or null, so getString is never called on a
      // JavaScript null.
      if (hasValidKey("subject", options)) {
        intent.putExtra(Intent.EXTRA_SUBJECT, options.getString("subject"));
      }

      if (hasValidKey("message", options)) {
        intent.putExtra(Intent.EXTRA_TEXT, options.getString("message"));
      }

      if (hasValidKey("url", options)) {
        // The copy must finish before the intent is built. For example, url "/cache/x/photo.png"
        // becomes Pictures/photo.png. A failure skips the intent and goes to errorCallback.
        File filename = copyToPublic(options.getString("url"));
        Log.d("ReactNativeJS", "NativeShareManager filename = " + filename.getAbsolutePath());
        Uri bmpUri = Uri.fromFile(filename);
        intent.putExtra(Intent.EXTRA_STREAM, bmpUri);
      }
      // The MIME type is image/png in every case, whether or not a url was given.
      intent.setType("image/png");

      if (getCurrentActivity() != null) {
        getCurrentActivity().startActivity(intent);
      }

      if (successCallback != null) {
        successCallback.invoke("OK");
      }
    } catch (ActivityNotFoundException | IOException ex) {
      if (errorCallback != null) {
        errorCallback.invoke("not_available");
      }
      Log.d("ReactNativeJS", "NativeShareManager " + ex.toString());
    }
  }




  /**
   * Both checks are needed because a map can hold a key whose value is null. Such a key counts as
   * invalid here.
   */
  public static boolean hasValidKey(String key, ReadableMap options) {
    return options.hasKey(key) && !options.isNull(key);
  }


  /**
   * Copy file from source path to target one.
   * @param src Source file
   * @param dst Destination file
   * @throws IOException
   */
  public void copy(File src, File dst) throws IOException {
    // try-with-resources closes both streams even when the transfer throws. FileOutputStream
    // truncates an existing dst before writing.
    try (FileInputStream inStream = new FileInputStream(src);
         FileOutputStream outStream = new FileOutputStream(dst)) {
      FileChannel inChannel = inStream.getChannel();
      FileChannel outChannel = outStream.getChannel();
      inChannel.transferTo(0, inChannel.size(), outChannel);
    }
  }

  /**
   * Copy image file to local public dir.
   * @param path Path with file to copy
   * @return The file instance of the copied file.
   */
  public File copyToPublic(String path) throws IOException {
      // Only the last name component of path is kept, so "/a/b/photo.png" and "/c/photo.png" both
      // map to Pictures/photo.png, and the later copy overwrites the earlier one. The mkdirs
      // result is ignored. If the folder is still missing, the copy throws FileNotFoundException,
      // which is an IOException.
      File input = new File(path);

      File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
      dir.mkdirs();
      File folder = dir;

      File filename = new File(folder, input.getName());
      copy(input, filename);
      return filename;
  }
}
