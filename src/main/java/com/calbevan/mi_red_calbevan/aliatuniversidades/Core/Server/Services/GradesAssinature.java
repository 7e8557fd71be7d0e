/*
 * Parses a grades reply into a list of rows: a title marker, one subject row per key of
 * table.materia, then a separator. Each subject row gathers, under the same key, the subject name,
 * a teacher name joined from three name objects, and the p1, p2, p3 and cf values. When evaluation
 * data applies, the row also gets a button label and a question object for that subject.
 * getStatusViews reads the same reply on its own and looks only at table.th. The getters for p1 to
 * cf turn the literal text "null" into "".
 */
package com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Server.Services;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GradesAssinature {

    public enum GradesItemType {
        title, subject, evaluation, footer, separator
    }

    public enum GradesAssinaturesType {
        complete, none, incomplete
    }

    public GradesItemType type = GradesItemType.subject;

    private String subject = "";
    private String name = "";
    private String p1 = "";
    private String p2 = "";
    private String p3 = "";
    private String cf = "";

    public Boolean isInEvaluation = false;
    /**
     * Default label; parse replaces it only with a non-empty preview entry for the subject.
     */
    private String evaluationButtonLabel = "Evaluación Docente";
    /**
     * Stays null unless the subject is flagged for evaluation; even then it is null when popup has
     * no object under the subject key.
     */
    private JSONObject questions = null;

    public GradesAssinature(){}

    public GradesAssinature( GradesItemType type ){
        this.type = type;
    }

    /**
     * Returns an empty list when json is null, has no "table", table is not an object, or materia
     * is missing. Every sub-table is read with optJSONObject, so a missing p1, p2, p3, cf or
     * teacher-name object only leaves that field at "" rather than aborting the parse.
     */
    public static ArrayList<GradesAssinature> parse(JSONObject json) {
        ArrayList<GradesAssinature> result = new ArrayList<>();
        if( json != null &&  json.has( "table" ) ) {
            JSONObject table = json.optJSONObject( "table" );
            if (table != null) {
                JSONObject materia = table.optJSONObject("materia");
                JSONObject th = table.optJSONObject( "th" );

                JSONObject nombre_profesor = table.optJSONObject("nombre_profesor");
                JSONObject apellido1_profesor = table.optJSONObject("apellido1_profesor");
                JSONObject apellido2_profesor = table.optJSONObject("apellido2_profesor");

                JSONObject p1 = table.optJSONObject("p1");
                JSONObject p2 = table.optJSONObject("p2");
                JSONObject p3 = table.optJSONObject("p3");
                JSONObject cf = table.optJSONObject("cf");
                JSONObject popup = table.optJSONObject("popup");

                // resultados is read from the top level of json, not from inside table.
                JSONObject resultados = json.optJSONObject( "resultado" );

                // The mere presence of th turns on evaluation handling; its contents are not read
                // here.
                Boolean inEvaluation = th != null;

                if (materia != null) {

                    result.add( new GradesAssinature(  GradesItemType.title ));
                    try {

                        JSONArray names = materia.names();
                        // An empty materia has no names: no subject rows.
                        for (int i = 0; names != null && i < names.length(); i++) {
                            String name = names.getString(i);

                            GradesAssinature grade = new GradesAssinature();

                            grade.subject = materia.optString(name);
                            // The name is built only when all three name objects exist. A key
                            // missing from one of them contributes "", so "Ana", "" and "Ruiz"
                            // join as "Ana  Ruiz".
                            if (nombre_profesor != null &&
                                    apellido1_profesor != null &&
                                    apellido2_profesor != null) {

                                grade.name = nombre_profesor.optString(name) + " " +
                                            apellido1_profesor.optString(name) + " " +
                                            apellido2_profesor.optString(name) ;

                            }
                            if (p1 != null) {
                                grade.p1 = p1.optString(name);
                            }
                            if (p2 != null) {
                                grade.p2 = p2.optString(name);
                            }
                            if (p3 != null) {
                                grade.p3 = p3.optString(name);
                            }
                            if (cf != null) {
                                grade.cf = cf.optString(name);
                            }
                            // A subject is flagged only when th, popup and resultados all exist
                            // and resultados does not hold exactly "X" for its key. A key absent
                            // from resultados gives "" and is therefore flagged. For example,
                            // resultados {"a":"X","b":"8"} leaves a unflagged and flags b.
                            if( inEvaluation && popup != null && resultados != null && !resultados.optString(name).equals("X") ) {
                                grade.isInEvaluation = true;
                                JSONObject preview = popup.optJSONObject("preview");
                                if( preview != null ){
                                    String buttonLabel = preview.optString( name );
                                    // An empty preview entry keeps the default label.
                                    if( !buttonLabel.equals( "") ){
                                        grade.evaluationButtonLabel = buttonLabel;
                                    }
                                }
                                grade.questions = popup.optJSONObject( name );
                            }
                            result.add(grade);
                        }

                        // The separator is added only after the loop finishes; if getString
                        // throws, it is left out.
                        result.add( new GradesAssinature(  GradesItemType.separator  ));

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return result;
    }

    /**
     * Returns incomplete only when table.th exists and its "006" entry is exactly "ed". Every
     * other case, including a null json or a missing th, gives none.
     */
    public static GradesAssinaturesType getStatusViews( JSONObject json ){
        if( json != null ) {
            JSONObject table = json.optJSONObject("table");
            if (table != null) {
                JSONObject th = table.optJSONObject("th");
                if (th != null) {
                    String status = th.optString("006");
                    if (status.equals("ed")) {
                        return GradesAssinaturesType.incomplete;
                    } else {
                        return GradesAssinaturesType.none;
                    }
                }
            }
        }
        return GradesAssinaturesType.none;
    }

    public GradesItemType getType() {
        return type;
    }

    public void setType(GradesItemType type) {
        this.type = type;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getP1() {
        // Only the exact text "null" is mapped to ""; any other stored value, including "", is
        // returned unchanged. The same rule applies to p2, p3 and cf.
        return p1.equals( "null" ) ? "" : p1;
    }

    public void setP1(String p1) {
        this.p1 = p1;
    }

    public String getP2() {
        return p2.equals( "null" ) ? "" : p2;
    }

    public void setP2(String p2) {
        this.p2 = p2;
    }

    public String getP3() {
        return p3.equals( "null" ) ? "" : p3;
    }

    public void setP3(String p3) {
        this.p3 = p3;
    }

    public String getCf() {
        return cf.equals( "null" ) ? "" : cf;
    }

    public void setCf(String cf) {
        this.cf = cf;
    }

    public Boolean getInEvaluation() {
        return isInEvaluation;
    }

    public void setInEvaluation(Boolean inEvaluation) {
        isInEvaluation = inEvaluation;
    }

    public String getEvaluationButtonLabel() {
        return evaluationButtonLabel;
    }

    public void setEvaluationButtonLabel(String evaluationButtonLabel) {
        this.evaluationButtonLabel = evaluationButtonLabel;
    }

    public JSONObject getQuestions() {
        return questions;
    }

    public void setQuestions(JSONObject questions) {
        this.questions = questions;
    }
}
