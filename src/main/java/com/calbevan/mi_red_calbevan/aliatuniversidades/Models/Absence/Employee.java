/*
 * Holds one employee's number, name, two last names, email and active flag, all as strings read
 * from JSON. parse fills them only when data is non-null; otherwise each stays null.
 */
package com.calbevan.mi_red_calbevan.aliatuniversidades.Models.Absence;

import java.io.Serializable;

import org.json.JSONObject;

public class Employee implements Serializable {
    private transient JSONObject data;

    private String nEmployee;
    private String name;
    private String mLastname;
    private String fLastname;
    private String email;
    private String active;

    public Employee(JSONObject data) {
        this.data = data;
    }

    public Employee parse(){
        // Schedule passes null here when its "empleyee" key is absent, and this guard keeps that
        // case from failing.
        if (data!=null) {
            this.nEmployee = data.optString("nEmployee");
            this.name = data.optString("name");
            this.mLastname = data.optString("mLastname");
            this.fLastname = data.optString("fLastname");
            this.email = data.optString("email");
            this.active = data.optString("active");
        }
        return this;
    }

    public String getnEmployee() {
        return nEmployee;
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

    public String getActive() {
        return active;
    }
}
