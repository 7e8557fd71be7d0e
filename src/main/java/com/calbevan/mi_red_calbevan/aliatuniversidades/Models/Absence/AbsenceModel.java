/*
 * Holds one absence justification read from JSON. The JSON constructor only stores the object.
 * parse copies the scalar fields and builds the nested Reason, AbsenceStatus and Assistance by
 * parsing their sub-objects, so one call fills the whole tree. The no-argument constructor leaves
 * every field at its default for the setters to fill.
 */
package com.calbevan.mi_red_calbevan.aliatuniversidades.Models.Absence;

import java.io.Serializable;

import org.json.JSONObject;

public class AbsenceModel implements Serializable {
    /**
     * Transient, so serialization keeps only the parsed fields, and a deserialized instance has
     * null data.
     */
    private transient JSONObject data;

    private int id;
    private Reason reason;
    private String teacher_comments;
    public String comments;
    private AbsenceStatus absenceStatus;
    private String mimeType;
    private String originalName;
    private String physicalName;
    private String dateJustification;
    private String dateClass;

    private Assistance assistance;

    public AbsenceModel(){
    }

    public AbsenceModel(JSONObject data){
        this.data = data;
    }

    public AbsenceModel parse(){
        this.id = data.optInt("id");
        this.reason = new Reason(data.optJSONObject("reason")).parse();
        // isNull is true for a missing key as well as for a JSON null, so both become an empty
        // string. optString alone could return the text "null" for a JSON null.
        this.teacher_comments = data.isNull("teacher_comments")?"":data.optString("teacher_comments");
        // comments, mimeType, physicalName and the two dates go straight through optString without
        // that check. A missing key gives an empty string.
        this.comments = data.optString("comments");
        this.absenceStatus = new AbsenceStatus(data.optJSONObject("absenceStatus")).parse();
        this.mimeType = data.optString("mimeType");
        this.originalName = data.isNull("originalName")?"":data.optString("originalName");
        this.physicalName = data.optString("physicalName");
        this.dateJustification = data.optString("dateJustification");
        this.dateClass = data.optString("dateClass");
        // Assistance.parse in turn parses a Schedule and a Student, so this one call reaches three
        // levels of nesting.
        this.assistance = new Assistance(data.optJSONObject("assistance")).parse();
        return this;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Reason getReason() {
        return reason;
    }

    public String getTeacher_comments() {
        return teacher_comments;
    }

    public String getComments() {
        return comments;
    }

    public AbsenceStatus getAbsenceStatus() {
        return absenceStatus;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getOriginalName() {
        return originalName;
    }

    public String getPhysicalName() {
        return physicalName;
    }

    public String getDateJustification() {
        return dateJustification;
    }

    public String getDateClass() {
        return dateClass;
    }

    public Assistance getAssistance() {
        return assistance;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    public void setReason(Reason reason) {
        this.reason = reason;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public void setOriginalName(String originalName) {
        this.originalName = originalName;
    }

    public void setPhysicalName(String physicalName) {
        this.physicalName = physicalName;
    }

    public void setAssistance(Assistance assistance) {
        this.assistance = assistance;
    }
}
