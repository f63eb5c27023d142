/*
 * Holds the user's profile as received from React Native and stored in shared preferences through
 * Gson; its Gson JSON also forms the base of the profile upload body. Height and weight are kept
 * in the unit named by unit, and the getters convert "I" values to metric. onProfileWeightUpdated
 * saves a changed weight and queues a silent profile upload.
 */
package com.galdador.android.liquidlife.sync;

import android.content.Context;

import com.galdador.android.liquidlife.util.SharedPrefHelper;
import com.facebook.react.bridge.ReadableMap;
import com.google.gson.Gson;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Profile {
    public static final String VALUE_MATRIX = "M";
    public static final String VALUE_IMPERIAL = "I";
    public static final String VALUE_GENDER_MALE = "M";
    public static final String VALUE_GENDER_FEMALE = "F";

    /**
     * POUNDS_KG_MUL and INCHES_CM_MUL drive the metric getters; KG_POUNDS_MUL is used by
     * setWeight.
     */
    public static final Double CM_INCHES_MUL = 0.393700787;
    public static final Double KG_POUNDS_MUL = 2.20462262185;
    public static final Double POUNDS_KG_MUL = 0.45359237;
    public static final Double INCHES_CM_MUL = 2.54;

    /**
     * Gson writes these public fields under their names, so renaming one changes the JSON key sent
     * to the server.
     */
    public String userName = "";
    public String birthday = "";
    public String gender = "";
    public int character = -1;
    public String unit = "";
    public double height = -1;  //M: Centimeters, I: Inch
    public double weight = -1;  //M: Kg, I: Pound
    public String countryCode = "";

    public Profile() {
    }

    public Profile(ReadableMap map) {
        userName = map.getString("userName");
        birthday = map.getString("birthday");
        gender = map.getString("gender");
        character = map.getInt("character");
        unit = map.getString("unit");
        height = map.getDouble("height");
        weight = map.getDouble("weight");
        countryCode = map.getString("countryCode");
    }

    public String toJsonString() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    public double getWeightKG() {
        return VALUE_IMPERIAL.equals(unit) ? weight * POUNDS_KG_MUL : weight;
    }

    public double getHeightCM() {
        return VALUE_IMPERIAL.equals(unit) ? height * INCHES_CM_MUL : height;
    }

    /**
     * Subtracts only the years, so whether this year's birthday has passed is ignored; a birthday
     * that can't be parsed leaves the date as now and gives 0.
     */
    public int getAge() {
        Calendar ref = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
        Date birthdayDate = new Date();
        try {
            birthdayDate = sdf.parse(birthday);

        } catch (ParseException e) {
        }
        int curYear = ref.get(Calendar.YEAR);
        ref.setTime(birthdayDate);
        return curYear - ref.get(Calendar.YEAR);
    }

    /**
     * Takes grams: 70000 g gives 70.0 for metric and about 154.32 for "I".
     */
    public void setWeight(int weightG) {
        weight = weightG / 1000d;
        // Only "I" stores pounds, as the getters read it.
        if (!VALUE_IMPERIAL.equals(unit)) {
            weight *= 1d;
        } else {
            weight *= KG_POUNDS_MUL;
        }
    }

    public double getWeightG() {
        return getWeightKG() * 1000;
    }

    public static void onProfileWeightUpdated(Context context, int newWeight) {
        Profile mProfileObj = SharedPrefHelper.getObj(context, SharedPrefHelper.KEY_PROFILE, Profile.class);
        // Compares in grams: an imperial 154 lb is 69853.22 g, so a reading of 69853 still counts
        // as a change and is stored as about 153.9995 lb.
        if (mProfileObj != null && mProfileObj.getWeightG() != newWeight) {
            mProfileObj.setWeight(newWeight);
            SharedPrefHelper.saveObj(context, SharedPrefHelper.KEY_PROFILE, mProfileObj);
            EditProfileTask.updateProfile(context, false);
        }
    }
}
