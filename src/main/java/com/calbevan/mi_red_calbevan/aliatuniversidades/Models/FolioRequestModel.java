/*
 * Describes a folio request as a Gson-mapped object whose JSON keys match the field names exactly,
 * including the spelling employeId.
 */
package com.calbevan.mi_red_calbevan.aliatuniversidades.Models;

import com.google.gson.annotations.SerializedName;

public class FolioRequestModel {
    @SerializedName("folio")
    public String folio;

    @SerializedName("employeId")
    public String employeId;

    @SerializedName("career")
    public String career;

    /**
     * Boxed Integer, so it can be null, which Gson by default leaves out when serialising.
     */
    @SerializedName("stdnt")
    public Integer stdnt;

    @SerializedName("status")
    public String status;

    public FolioRequestModel(String folio, String employeId, String career, Integer stdnt, String status) {
        this.folio = folio;
        this.employeId = employeId;
        this.career = career;
        this.stdnt = stdnt;
        this.status = status;
    }

    public String getFolio() { return folio; }
    public String getEmployeId() { return employeId; }
    public String getCareer() { return career; }
    public Integer getStdnt() { return stdnt; }
    public String getStatus() { return status; }
}
