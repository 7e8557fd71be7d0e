/*
 * Reads an id and a name from JSON. Until parse runs, the getters return 0 and null.
 */
package com.calbevan.mi_red_calbevan.aliatuniversidades.Models.Absence;

import org.json.JSONObject;

public class Period {
    private JSONObject data;

    private int id;
    private String name;

    private Period(int id, String name){
        this.id = id;
        this.name = name;
    }

    public Period(JSONObject data){
        this.data = data;
    }

    public Period parse(){
        // optInt returns 0 when "id" is missing.
        this.id = data.optInt("id");
        this.name = data.optString("name");
        return this;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
