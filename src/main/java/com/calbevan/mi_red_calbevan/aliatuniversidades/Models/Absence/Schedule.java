/*
 * Holds one timetable slot: per-day values, classroom, start and finish text, two dates, absence
 * and justification flags, the teacher and the class. parse copies each value and builds the
 * nested Employee and ClassModel. Assistance reads the days, start, finish and employee from here
 * to format its display text.
 */
package com.calbevan.mi_red_calbevan.aliatuniversidades.Models.Absence;

import java.io.Serializable;

import org.joda.time.DateTime;
import org.json.JSONObject;

public class Schedule implements Serializable {
    private transient JSONObject data;

    private String id;
    private String monday;
    private String tuesday;
    private String wednesday;
    private String thursday;
    private String friday;
    private String saturday;
    private String sunday;
    private String classroom;
    private String start;
    private String finish;
    private DateTime dateStart;
    private DateTime dateFinish;
    private boolean absences;
    private boolean justifications;
    private Employee employee;
    private ClassModel classModel;

    public Schedule(JSONObject data){
        this.data = data;
    }

    public Schedule parse(){
        // data is read without a null check, so the object passed to the constructor must be
        // non-null.
        this.id = data.optString("id");
        // A day missing from the JSON becomes the empty string, which Assistance.getDays skips.
        this.monday = data.optString("monday");
        this.tuesday = data.optString("tuesday");
        this.wednesday = data.optString("wednesday");
        this.thursday = data.optString("thursday");
        this.friday = data.optString("friday");
        this.saturday = data.optString("saturday");
        this.sunday = data.optString("sunday");
        this.classroom = data.optString("classroom");
        this.start = data.optString("start");
        this.finish = data.optString("finish");
        // Both dates must be ISO 8601 text that Joda-Time can parse, or the DateTime constructor
        // throws.
        this.dateStart = new DateTime(data.optString("dateStart"));
        this.dateFinish = new DateTime(data.optString("dateFinish"));
        // The JSON keys carry a "has" prefix that the fields and getters drop.
        this.absences = data.optBoolean("hasAbsences");
        this.justifications = data.optBoolean("hasJustifications");
        // The key "empleyee" is read exactly as written. When it is absent, Employee receives null
        // data and its fields stay null.
        this.employee = new Employee(data.optJSONObject("empleyee")).parse();
        // ClassModel.parse builds further Schedules from its own "schedules" array, so the nesting
        // goes as deep as the JSON does.
        this.classModel = new ClassModel(data.optJSONObject("classModel")).parse();
        return this;
    }

    public String getId() {
        return id;
    }

    public String getMonday() {
        return monday;
    }

    public String getTuesday() {
        return tuesday;
    }

    public String getWednesday() {
        return wednesday;
    }

    public String getThursday() {
        return thursday;
    }

    public String getFriday() {
        return friday;
    }

    public String getSaturday() {
        return saturday;
    }

    public String getSunday() {
        return sunday;
    }

    public String getClassroom() {
        return classroom;
    }

    public String getStart() {
        return start;
    }

    public String getFinish() {
        return finish;
    }

    public DateTime getDateStart() {
        return dateStart;
    }

    public DateTime getDateFinish() {
        return dateFinish;
    }

    public boolean isAbsences() {
        return absences;
    }

    public boolean isJustifications() {
        return justifications;
    }

    public Employee getEmployee() {
        return employee;
    }

    public ClassModel getClassModel() {
        return classModel;
    }
}
