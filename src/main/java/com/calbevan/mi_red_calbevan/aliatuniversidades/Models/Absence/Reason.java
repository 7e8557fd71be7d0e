package com.calbevan.mi_red_calbevan.aliatuniversidades.Models.Absence;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * A reason (motivo) for an absence justification.
 */
public class Reason implements Serializable {
    private transient JSONObject data;

    private int id;
    private String name;

    /**
     * data may be null; parse() then leaves the defaults.
     */
    public Reason(JSONObject data){
        this.data = data;
    }

    public Reason parse(){
        if(data != null){
            this.id = data.optInt("id");
            this.name = data.optString("name");
        }
        return this;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
