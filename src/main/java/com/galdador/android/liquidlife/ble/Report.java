/*
 * Holds one report: a numeric type, its content, and device and app version strings. The values
 * come from a React Native ReadableMap or stay at their defaults, and Gson turns the object into
 * JSON.
 */
package com.galdador.android.liquidlife.ble;

import com.facebook.react.bridge.ReadableMap;
import com.google.gson.Gson;

public class Report {
    /**
     * A report made with the no-argument constructor keeps -1 and empty strings.
     */
    public int type = -1;
    public String content = "";
    public String osVersion = "";
    public String model = "";
    public String snNumber = "";
    public String fwVersion = "";
    public String appVersion = "";
    public Report() {

    }
    /**
     * Every value is read from the map by its field name.
     */
    public Report(ReadableMap map) {
        this.type = map.getInt("type");
        this.content = map.getString("content");
        this.osVersion = map.getString("osVersion");
        this.model = map.getString("model");
        this.snNumber = map.getString("snNumber");
        this.fwVersion = map.getString("fwVersion");
        this.appVersion = map.getString("appVersion");
    }

    public String toJsonString() {
        Gson gson = new Gson();
        // Gson writes each field under its field name, for example {"type":-1,"content":"",…}. By
        // default it omits fields that are null.
        return gson.toJson(this);
    }
}
