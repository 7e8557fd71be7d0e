/*
 * Parses an evaluation questionnaire reply into one GradesEvaluation per top-level key. Each entry
 * holds the question number, subject, the teacher's name parts, the question text and its answer
 * options. parse hands the options to parseAnswers, which pairs each answer text with the value
 * stored under the same key.
 */
package com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Server.Services;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GradesEvaluation {
    public String question_number = "";
    public String subject = "";
    public String teachers_name = "";
    public String teachers_lastname1 = "";
    public String teachers_lastname2 = "";
    public String question = "";

    /**
     * Stays null when an entry lacks pregunta or respuesta; it is an empty list when respuesta
     * lacks its text or value object.
     */
    public ArrayList<EvaluationAnswer> answers = null;

    public GradesEvaluation(){

    }

    public static ArrayList<GradesEvaluation> parse(JSONObject json){
        ArrayList<GradesEvaluation> evaluations = new ArrayList<>();
        if( json != null ){
            // Removes "data" from the caller's own object before iterating, so every remaining key
            // is treated as a question, and the caller no longer sees "data" afterwards.
            json.remove( "data" );
            try {
                JSONArray keys = json.names();
                for( int index = 0; index < keys.length(); index++ ){
                    String numberQuestion = keys.getString( index );
                    GradesEvaluation evaluation = new GradesEvaluation();
                    JSONObject details = json.optJSONObject( numberQuestion );
                    // An entry that is not an object still adds an evaluation, with every string
                    // empty and answers null.
                    if( details != null ){
                        evaluation.question_number = details.optString( "numeropregunta" );
                        evaluation.subject = details.optString( "materia" );
                        evaluation.teachers_name = details.optString( "nombre_profesor" );
                        evaluation.teachers_lastname1 = details.optString( "apellido1_profesor" );
                        evaluation.teachers_lastname2 = details.optString( "apellido2_profesor" );
                        JSONObject pregunta = details.optJSONObject( "pregunta" );
                        if( pregunta != null ){
                            evaluation.question = pregunta.optString( "text" );
                            JSONObject respuesta = pregunta.optJSONObject( "respuesta" );
                            if( respuesta != null ){
                                JSONObject values = respuesta.optJSONObject( "value" );
                                JSONObject texts = respuesta.optJSONObject( "text" );
                                evaluation.answers = GradesEvaluation.parseAnswers( texts, values );
                            }
                        }
                    }
                    evaluations.add( evaluation );
                }
            } catch (JSONException e) {
                // An exception here stops the loop; the evaluations parsed so far are still
                // returned.
                e.printStackTrace();
            }

        }
        return evaluations;
    }

    /**
     * Answers follow the key order of respuestas, and a key missing from values gives value "".
     * For example, text {"1":"Sí"} with value {} yields one answer ("Sí", ""). Returns an empty
     * list when either object is null.
     */
    public static ArrayList<EvaluationAnswer> parseAnswers( JSONObject respuestas , JSONObject values ) throws JSONException {
        ArrayList<EvaluationAnswer> answers = new ArrayList<>();
        if( respuestas != null && values != null ) {
            JSONArray answersKeys = respuestas.names();
            for (int ansIndex = 0; ansIndex < answersKeys.length(); ansIndex++) {
                String answerKey = answersKeys.getString(ansIndex);
                String text = respuestas.optString(answerKey);
                String value = values.optString(answerKey);

                EvaluationAnswer answer = new EvaluationAnswer(text, value);
                answers.add(answer);
            }
        }
        return answers;
    }


}
