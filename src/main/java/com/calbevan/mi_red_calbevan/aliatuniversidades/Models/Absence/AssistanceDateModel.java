/*
 * Groups one month's attendance records from JSON. parse reads "month" and parses each element of
 * the "assistances" array into an Assistance, keeping array order.
 */
package com.calbevan.mi_red_calbevan.aliatuniversidades.Models.Absence;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AssistanceDateModel {
    private JSONObject data;

    private String month;
    private ArrayList<Assistance> assistances;

    public AssistanceDateModel(JSONObject data){
        this.data = data;
    }

    public AssistanceDateModel parse(){
        this.month = data.optString("month");
        // Rebuilt on each call, so repeated parse calls do not duplicate entries.
        this.assistances = new ArrayList<>();

        JSONArray jsonArray = data.optJSONArray("assistances");
        for (int i = 0; i < jsonArray.length(); i++){
            Assistance assistance = new Assistance(jsonArray.optJSONObject(i)).parse();
            this.assistances.add(assistance);
        }

        return this;
    }


    public String getMonth() {
        return month;
    }

    public ArrayList<Assistance> getAssistances() {
        return assistances;
    }
}
