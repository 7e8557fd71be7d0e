/*
 * Builds one month's group of absence justifications from a JSON object. The public constructor
 * only stores the object. parse reads "month" and turns each element of "justifications" into a
 * parsed AbsenceModel, keeping array order. Until parse runs, the month and the list are null.
 */
package com.calbevan.mi_red_calbevan.aliatuniversidades.Models.Absence;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AbsenceDateModel {
    private JSONObject data;

    private String month;
    private ArrayList<AbsenceModel> absences;

    private AbsenceDateModel(String month, ArrayList<AbsenceModel> absences){
        this.month = month;
        this.absences = absences;
    }

    public AbsenceDateModel(JSONObject data){
        this.data = data;
    }

    public AbsenceDateModel parse(){
        this.month = data.optString("month");

        // A fresh list is made on each call, so calling parse twice replaces the entries instead
        // of appending to them.
        absences = new ArrayList<AbsenceModel>();
        JSONArray justifications = data.optJSONArray("justifications");
        for(int i = 0; i < justifications.length(); i++){
            absences.add(new AbsenceModel(justifications.optJSONObject(i)).parse());
        }

        return this;
    }

    public String getMonth() {
        return month;
    }

    public void setMonth(String month) {
        this.month = month;
    }

    public ArrayList<AbsenceModel> getAbsences() {
        return absences;
    }

    public void setAbsences(ArrayList<AbsenceModel> absences) {
        this.absences = absences;
    }
}
