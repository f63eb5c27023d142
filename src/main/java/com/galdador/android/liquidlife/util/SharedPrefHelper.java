/*
 * Stores and reads app settings by sending ContentResolver.call requests to one content URI, so
 * every read and write goes through whatever provider answers that URI. Each request carries a
 * Bundle with the key under "KEY" and the value under "VALUE" or the fallback under "DEFAULT". It
 * names a method of SET, GET, REMOVE_KEY or REMOVE_ALL, plus a type argument of string, int or
 * long. Objects are turned into JSON with Gson, saved as strings and parsed back on read.
 */
package com.galdador.android.liquidlife.util;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;

public class SharedPrefHelper {
    /**
     * Every request in this class targets this URI, so a change here moves all stored settings at
     * once.
     */
    public static final Uri CONTENT_URI = Uri.parse(
            "content://com.galdador.android.liquidlife.db.DbContentProvider/sharedpreference");
    public static final String KEY_TOKEN = "TOKEN";
    public static final String KEY_TOKEN_EXPIRE  = "TOKEN_EXPIRE";
    public static final String KEY_USER_ID  = "USER_ID";
    public static final String KEY_PROFILE  = "PROFILE";
    public static final String KEY_SYNC_TIME = "HALO_SYNC_TIME";
    public static final String KEY_DEVICE_SN = "DEVICE_SN";
    public static final String KEY_DEVICE_FW = "DEVICE_FW";
    public static final String KEY_DEVICE_MODULE = "DEVICE_MODULE";
    public static final String KEY_CURRENT = "CURRENT";
    public static final String KEY_REPORT = "REPORT";
    public static final String KEY_DEVICE_SETTINGS = "DEVICE_SETTINGS";
    public static final String KEY_APP_VERSION = "APP_VERSION";
    public static final String KEY_FCM_TOKEN = "FCM_TOKEN";
    public static final String KEY_DEBUG = "DEBUG";


    public static void saveString(Context context, String key, String val)
    {
        Bundle data = new Bundle();
        data.putString("KEY", key);
        data.putString("VALUE", val);
        ContentResolver resolver = context.getContentResolver();
        // The type argument tells the provider which Bundle type VALUE holds, so it must match the
        // put call above: string here, int and long in the methods below.
        resolver.call(CONTENT_URI, "SET", "string", data);
    }

    public static void saveInt(Context context, String key, int val)
    {
        Bundle data = new Bundle();
        data.putString("KEY", key);
        data.putInt("VALUE", val);
        ContentResolver resolver = context.getContentResolver();
        resolver.call(CONTENT_URI, "SET", "int", data);
    }

    public static void saveLong(Context context, String key, long val)
    {
        Bundle data = new Bundle();
        data.putString("KEY", key);
        data.putLong("VALUE", val);
        ContentResolver resolver = context.getContentResolver();
        resolver.call(CONTENT_URI, "SET", "long", data);
    }

    /**
     * Serializes with a fresh Gson using its default rules; read the value back with getObj and
     * the same class.
     */
    public static void saveObj(Context context, String key, Object obj)
    {
        Gson gson = new Gson();
        String jsonString = gson.toJson(obj);
        saveString(context, key, jsonString);
    }

    public static String getString(Context context, String key, String defVal)
    {
        Bundle data = new Bundle();
        data.putString("KEY", key);
        // The default is sent with the request, so the provider, not this method, decides when it
        // applies; the method returns whatever the provider put under VALUE.
        data.putString("DEFAULT", defVal);
        ContentResolver resolver = context.getContentResolver();
        Bundle result = resolver.call(CONTENT_URI, "GET", "string", data);
        return result.getString("VALUE");
    }

    public static int getInt(Context context, String key, int defVal)
    {
        Bundle data = new Bundle();
        data.putString("KEY", key);
        data.putInt("DEFAULT", defVal);
        ContentResolver resolver = context.getContentResolver();
        Bundle result = resolver.call(CONTENT_URI, "GET", "int", data);
        return result.getInt("VALUE");
    }

    public static long getLong(Context context, String key, long defVal)
    {
        Bundle data = new Bundle();
        data.putString("KEY", key);
        data.putLong("DEFAULT", defVal);
        ContentResolver resolver = context.getContentResolver();
        Bundle result = resolver.call(CONTENT_URI, "GET", "long", data);
        return result.getLong("VALUE");
    }

    public static <T> T getObj(Context context, String key, Class<T> classOfT)
    {
        // A key with no stored value yields the empty-string default, which is then handed to
        // Gson.
        String jsonString = getString(context, key, "");

        Gson gson = new Gson();
        T object;
        // Malformed JSON gives null instead of an exception, so callers must handle a null result.
        try {
            object = gson.fromJson(jsonString, classOfT);
        } catch (JsonSyntaxException ex) {
            object = null;
        }
        return object;
    }

    public static void removeAll(Context context)
    {
        ContentResolver resolver = context.getContentResolver();
        // Clears the stored values first, then deletes the Firebase instance ID; an IOException
        // from that second step is only printed, so the wipe still stands.
        resolver.call(CONTENT_URI, "REMOVE_ALL", null, new Bundle());
        try {
            FirebaseInstanceId.getInstance().deleteInstanceId();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void removeKey(Context context, String key)
    {
        Bundle data = new Bundle();
        data.putString("KEY", key);
        ContentResolver resolver = context.getContentResolver();
        // The type argument is null because a removal needs no value type.
        resolver.call(CONTENT_URI, "REMOVE_KEY", null, data);
    }
}
