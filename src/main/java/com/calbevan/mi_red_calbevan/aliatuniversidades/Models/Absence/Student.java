/*
 * Holds the identity fields of the student in an attendance record, all as strings. They are read
 * from JSON by parse, which Assistance.parse calls for its "student" object.
 */
package com.calbevan.mi_red_calbevan.aliatuniversidades.Models.Absence;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONObject;

public class Student implements Serializable {
    /**
     * Transient, so only the parsed fields are serialized.
     */
    private transient JSONObject data;

    /**
     * Kept as a string even when the server sends a number, because optString converts any value
     * to text.
     */
    private String id;
    private String name;
    private String mLastname;
    private String fLastname;
    private String email;
    private String listener;
    private String nEmployee;

    private Student(String id, String name, String mLastname, String fLastname, String email, String listener, String nEmployee, ArrayList<Schedule> schedules){
        this.id = id;
        this.name = name;
        this.mLastname = mLastname;
        this.fLastname = fLastname;
        this.email = email;
        this.listener = listener;
        this.nEmployee = nEmployee;
    }

    public Student(JSONObject data){
        this.data = data;
    }

    /**
     * Missing keys become empty strings, and a JSON null becomes the text "null". With null data
     * (no "student" object) every field stays null.
     */
    public Student parse(){
        if (data == null) return this;
        this.id = data.optString("id");
        this.name = data.optString("name");
        this.fLastname = data.optString("fLastname");
        this.mLastname = data.optString("mLastname");
        this.email = data.optString("email");
        this.listener = data.optString("listener");
        this.nEmployee = data.optString("nEmployee");
        return this;
    }

    /**
     * Returns null until parse has run on non-null data, as do the other getters.
     */
    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getmLastname() {
        return mLastname;
    }

    public String getfLastname() {
        return fLastname;
    }

    public String getEmail() {
        return email;
    }

    public String getListener() {
        return listener;
    }

    public String getnEmployee() {
        return nEmployee;
    }
}
