/*
 * Holds the identifiers for one evaluation as strings copied from two JSON objects: eight come
 * from the evaluation object and three course fields from asignatures. Every field starts as an
 * empty string. A field stays empty unless both objects are non-null, and optString also leaves ""
 * for any key absent from its object.
 */
package com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Server.Services;

import org.json.JSONObject;

public class GradesData {

    public String institution = "";
    public String emplid_profesor = "";
    public String acad_career = "";
    public String strm = "";
    public String emplid_author = "";
    public String sequence = "";
    public String effdt = "";
    public String totalpreguntas = "";
    public String crse_id = "";
    public String catalog_nbr = "";
    public String class_nbr = "";

    public GradesData(){}

    public GradesData(JSONObject evaluation, JSONObject asignatures ){
        // Both arguments must be non-null; if either one is null, no field is set, not even those
        // that could come from the other object.
        if( evaluation != null && asignatures != null ) {
            this.institution = evaluation.optString("institution");
            this.emplid_profesor = evaluation.optString("emplid_profesor");
            this.acad_career = evaluation.optString("acad_career");
            this.strm = evaluation.optString("strm");
            this.emplid_author = evaluation.optString("emplid_author");
            this.sequence = evaluation.optString("sequence");
            this.effdt = evaluation.optString("effdt");
            this.totalpreguntas = evaluation.optString("totalpreguntas");

            this.crse_id = asignatures.optString( "crse_id" );
            this.catalog_nbr = asignatures.optString( "catalog_nbr" );
            this.class_nbr = asignatures.optString( "class_nbr" );
        }
    }

}
