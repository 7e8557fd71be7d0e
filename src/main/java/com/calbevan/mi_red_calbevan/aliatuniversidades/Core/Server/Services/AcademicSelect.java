package com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Server.Services;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One career of the "select" object that the academic services answer with. Each key of
 * "select" is a career value and maps to its label, e.g. {"LICDER": "Licenciatura en Derecho"}.
 * The first entry is the career currently shown.
 */
public class AcademicSelect {

    private String label = "";
    private String value = "";

    public AcademicSelect(){}

    /**
     * Entries follow the key order of select. A null or empty select gives an empty list.
     */
    public static ArrayList<AcademicSelect> parse(JSONObject select){
        ArrayList<AcademicSelect> result = new ArrayList<>();
        if (select != null && select.names() != null){
            try {
                JSONArray keys = select.names();
                for (int i = 0; i < keys.length(); i++){
                    String key = keys.getString(i);
                    AcademicSelect career = new AcademicSelect();
                    career.value = key;
                    career.label = select.optString(key);
                    result.add(career);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * The labels in the same order as the list, so a spinner position indexes both.
     */
    public static ArrayList<String> getLabels(ArrayList<AcademicSelect> careers){
        ArrayList<String> labels = new ArrayList<>();
        for (AcademicSelect career : careers){
            labels.add(career.label);
        }
        return labels;
    }

    public String getValue() {
        return value;
    }
}
