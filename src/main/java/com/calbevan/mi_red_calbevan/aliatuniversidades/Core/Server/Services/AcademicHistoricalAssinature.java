/*
 * Turns a server JSON reply into a flat list of rows for an academic history view. The list holds
 * a title marker, then one data row per key of table.materia, then a separator marker. Each data
 * row takes its name, rating and subject from the materia, rating and subject objects under that
 * same key. The type field lets a consumer tell marker rows from data rows.
 */
package com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Server.Services;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AcademicHistoricalAssinature {


    /**
     * Row kinds; a row built with the no-argument constructor is a data row of kind assinature.
     */
    public enum AcademicHistoricalAsinatureType {
        title, assinature, separator, footer;
    }

    /**
     * Fields start as empty strings, so marker rows built with only a type return "" from every
     * getter rather than null.
     */
    private String name = "";
    private String rating = "";
    private String subject = "";
    private AcademicHistoricalAsinatureType type = AcademicHistoricalAsinatureType.assinature;

    public AcademicHistoricalAssinature(){}

    public AcademicHistoricalAssinature(AcademicHistoricalAsinatureType type){
        this.type = type;
    }

    /**
     * Returns an empty list when json is null or has no "table". The three getJSONObject lookups
     * run before the title row is added, so if any of materia, rating or subject is missing or not
     * an object, the exception is printed and swallowed and the list comes back empty.
     */
    public static ArrayList<AcademicHistoricalAssinature> parseAsinatures( JSONObject json ){
        ArrayList<AcademicHistoricalAssinature> result = new ArrayList<>();

        if( json != null && json.has( "table" ) ) {
            try {
                JSONObject table = json.getJSONObject( "table" );

                JSONObject materias = table.getJSONObject( "materia" );
                JSONObject ratings = table.getJSONObject("rating" );
                JSONObject subjects = table.getJSONObject( "subject" );

                result.add( new AcademicHistoricalAssinature( AcademicHistoricalAsinatureType.title ));

                JSONArray names = materias.names();


                // An empty materia has no names: no subject rows.
                for (int i = 0; names != null && i < names.length(); i++) {
                    String name = names.getString(i);

                    AcademicHistoricalAssinature assinature = new AcademicHistoricalAssinature();

                    // optString gives "" for a key absent from ratings or subjects, so a subject
                    // without a rating still gets a row. For example, materia {"a":"Algebra"} and
                    // rating {} give a row with name "Algebra" and rating "".
                    assinature.setName( materias.optString( name ));
                    assinature.setRating( ratings.optString( name ));
                    assinature.setSubject( subjects.optString( name ));

                    result.add( assinature );
                }

                // With an empty materia, the result is just the title row followed by this
                // separator.
                result.add( new AcademicHistoricalAssinature( AcademicHistoricalAsinatureType.separator  ));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRating() {
        return rating;
    }

    public void setRating(String rating) {
        this.rating = rating;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public AcademicHistoricalAsinatureType getType() {
        return type;
    }

    public void setType(AcademicHistoricalAsinatureType type) {
        this.type = type;
    }
}
