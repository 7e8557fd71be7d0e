package com.calbevan.mi_red_calbevan.aliatuniversidades.Models;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * The grade given to a class: 1 excelente, 2 buena, 3 mala, 4 pésima. data may be null, and then
 * the id stays 0.
 */
public class EvaluationGrade implements Serializable {
    private int id;
    private String name;

    public EvaluationGrade(JSONObject data){
        if(data != null){
            this.id = data.optInt("id");
            this.name = data.optString("name");
        }
    }

    public int getId() {
        return id;
    }
}
