package com.calbevan.mi_red_calbevan.aliatuniversidades.Core;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Converts between response text and JSONObject. A text that is not a JSON object gives null.
 */
public class JsonBuilder {

    public static JSONObject stringToJson(String text) {
        if (text == null) {
            return null;
        }
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            return null;
        }
    }

    public static String jsonToString(JSONObject json) {
        return json.toString();
    }
}
