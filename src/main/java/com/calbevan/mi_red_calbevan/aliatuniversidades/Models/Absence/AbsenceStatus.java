package com.calbevan.mi_red_calbevan.aliatuniversidades.Models.Absence;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * Status of a justification request: 1 Pendiente, 2 Aprobada, 3 Rechazada.
 */
public class AbsenceStatus implements Serializable {
    private transient JSONObject data;

    private int id;
    private String name;

    /**
     * data may be null; parse() then leaves the defaults.
     */
    public AbsenceStatus(JSONObject data){
        this.data = data;
    }

    public AbsenceStatus parse(){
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
