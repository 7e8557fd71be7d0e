/*
 * Represents one class-attendance record parsed from JSON, with its schedule, student, dates,
 * attended flag, comments and status. parse builds the Schedule and Student from their sub-objects
 * and converts three date strings into Joda DateTime values. The derived getters getDays,
 * getScheduleTime and getTeacher then format data from the parsed Schedule and its Employee. Call
 * them only after parse.
 */
package com.calbevan.mi_red_calbevan.aliatuniversidades.Models.Absence;

import java.io.Serializable;

import org.joda.time.DateTime;
import org.json.JSONObject;

public class Assistance implements Serializable {
    private transient JSONObject data;

    private Schedule schedule;
    private Student student;
    private DateTime dateClass;
    private DateTime dateAssistance;
    private boolean isAssist;
    private String comments;
    private DateTime dateChange;
    private String status;
    private String montAssistenace;

    private Assistance(
            Schedule schedule, Student student, DateTime dateClass,
            DateTime dateAssistance, boolean isAssist, String comments,
            DateTime dateChange, String status, String monthAssistance){
        this.schedule = schedule;
        this.student = student;
        this.dateClass = dateClass;
        this.dateAssistance = dateAssistance;
        this.isAssist = isAssist;
        this.comments = comments;
        this.dateChange = dateChange;
        this.status = status;
        this.montAssistenace = monthAssistance;
    }

    public Assistance(JSONObject data){
        this.data = data;
    }

    public Assistance parse(){
        this.schedule = new Schedule(data.optJSONObject("schedule")).parse();
        this.student = new Student(data.optJSONObject("student")).parse();
        // Joda-Time parses the text as ISO 8601 and throws IllegalArgumentException for text it
        // cannot read. That includes the empty string optString gives for a missing key, and the
        // same applies to the two dates below.
        this.dateClass = new DateTime(data.optString("dateClass"));
        this.dateAssistance = new DateTime(data.optString("dateAssistance"));
        // Yields false when the key is missing.
        this.isAssist = data.optBoolean("isAssist");
        this.comments = data.optString("comments");
        this.dateChange = new DateTime(data.optString("dateChange"));
        this.status = data.optString("status");
        return this;
    }

    public Schedule getSchedule() {
        return schedule;
    }

    public Student getStudent() {
        return student;
    }

    public DateTime getDateClass() {
        return dateClass;
    }

    public DateTime getDateAssistance() {
        return dateAssistance;
    }

    public boolean isAssist() {
        return isAssist;
    }

    public String getComments() {
        return comments;
    }

    public DateTime getDateChange() {
        return dateChange;
    }

    public String getStatus() {
        return status;
    }

    public String getMontAssistenace() {
        return montAssistenace;
    }

    /**
     * Appends a two-letter tag for every day whose value is non-empty. With Monday and Friday set
     * this gives "Lu Vi ". Every tag but "Do" keeps a trailing space.
     */
    public String getDays(){
        String sc = "";
        if(!schedule.getMonday().equals("")) sc += "Lu ";
        if(!schedule.getTuesday().equals("")) sc += "Ma ";
        if(!schedule.getWednesday().equals("")) sc += "Mi ";
        if(!schedule.getThursday().equals("")) sc += "Ju ";
        if(!schedule.getFriday().equals("")) sc += "Vi ";
        if(!schedule.getSaturday().equals("")) sc += "Sa ";
        if(!schedule.getSunday().equals("")) sc += "Do";

        return sc;
    }

    public String getScheduleTime(){
        // Joins start and finish exactly as stored, e.g. "07:00" and "09:00" give "07:00 - 09:00".
        return schedule.getStart() + " - " + schedule.getFinish();
    }

    public String getTeacher(){
        Employee employee = schedule.getEmployee();

        // The order is name, fLastname, mLastname, separated by single spaces. A schedule without
        // an "empleyee" object leaves all three null, so the text reads "null null null".
        return employee.getName() + " " + employee.getfLastname() + " " + employee.getmLastname();
    }
}
