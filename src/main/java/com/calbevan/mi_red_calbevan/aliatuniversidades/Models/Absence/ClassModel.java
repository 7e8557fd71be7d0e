/*
 * Describes one class: its subject, start and finish dates, schedules, and preformatted day and
 * hour text, read from JSON by parse. This parse tolerates null data and a missing "schedules"
 * array, leaving fields null or the list empty. Schedule.parse builds a ClassModel from its
 * "classModel" key, and this parse builds Schedules in turn.
 */
package com.calbevan.mi_red_calbevan.aliatuniversidades.Models.Absence;

import java.io.Serializable;
import java.util.ArrayList;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;

public class ClassModel implements Serializable {
    private transient JSONObject data;

    private String id;
    private Subject subject;
    private DateTime datestart;
    private DateTime dateFinish;
    private ArrayList<Schedule> schedules;
    private String days;
    private String iniHour;
    private String endHour;

    public ClassModel(JSONObject data){
        this.data = data;
    }

    public ClassModel parse(){
        // With null data every field stays null. getSchedule and getTeacher then return empty
        // strings, while getHour returns "null - null".
        if(data != null){
            this.id = data.optString("id");
            subject = new Subject(data.optJSONObject("subject")).parse();
            datestart = new DateTime(data.optString("datestart"));
            dateFinish = new DateTime(data.optString("dateFinish"));

            schedules = new ArrayList<Schedule>();
            JSONArray jsonArray = data.optJSONArray("schedules");

            if(jsonArray != null){
                for (int i = 0; i < jsonArray.length(); i++){
                    Schedule schedule =
                            new Schedule(jsonArray.optJSONObject(i)).parse();
                    schedules.add(schedule);
                }
            }

            days = data.optString("days");

            iniHour = data.optString("iniHour");
            endHour = data.optString("endHour");
        }

        return this;
    }

    public String getId() {
        return id;
    }

    public Subject getSubject() {
        return subject;
    }

    public DateTime getDatestart() {
        return datestart;
    }

    public DateTime getDateFinish() {
        return dateFinish;
    }

    public ArrayList<Schedule> getSchedules() {
        return schedules;
    }

    public String getDays() {
        return days;
    }

    public String getSchedule(){
        // Only the first schedule is used; with none, the result is the empty string.
        if(schedules == null || schedules.size() <= 0) return "";

        Schedule schedule = schedules.get(0);
        return schedule.getStart() + " - " + schedule.getFinish();
    }

    public String getTeacher(){
        if(schedules == null || schedules.size() <= 0) return "";

        // Returns only the given name, without the last names that Assistance.getTeacher adds.
        return schedules.get(0).getEmployee().getName();
    }

    public String getHour(){
        // Every dot becomes a colon, so iniHour "8.30" and endHour "10.00" give "8:30 - 10:00".
        return (iniHour + " - " + endHour).replace('.', ':');
    }
}
