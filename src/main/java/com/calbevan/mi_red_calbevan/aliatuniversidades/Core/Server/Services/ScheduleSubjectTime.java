package com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Server.Services;

/**
 * One subject in a day of the schedule: its name, classroom and time range, e.g. "07:00 - 08:30".
 */
public class ScheduleSubjectTime {

    private String name = "";
    private String classroom = "";
    private String schedule = "";

    public ScheduleSubjectTime(){}

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getClassroom() {
        return classroom;
    }

    public void setClassroom(String classroom) {
        this.classroom = classroom;
    }

    public String getSchedule() {
        return schedule;
    }

    public void setSchedule(String schedule) {
        this.schedule = schedule;
    }

    /**
     * The start and end of the range, split on "-" and trimmed. A schedule without "-" gives a
     * single part.
     */
    public String[] getScheduleParts() {
        String[] parts = schedule.split("-");
        for (int i = 0; i < parts.length; i++) {
            parts[i] = parts[i].trim();
        }
        return parts;
    }
}
