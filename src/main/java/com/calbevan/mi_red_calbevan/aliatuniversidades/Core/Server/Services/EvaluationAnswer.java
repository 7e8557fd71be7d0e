package com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Server.Services;

import java.util.ArrayList;

/**
 * One answer of a teacher-evaluation question: the text shown and the value sent back.
 */
public class EvaluationAnswer {
    public String text = "";
    public String value = "";

    public EvaluationAnswer(String text, String value){
        this.text = text;
        this.value = value;
    }

    /**
     * The answer texts in list order, or null for a null list.
     */
    public static ArrayList<String> getAnswers(ArrayList<EvaluationAnswer> answers){
        if (answers == null)
            return null;
        ArrayList<String> texts = new ArrayList<>();
        for (EvaluationAnswer answer : answers){
            texts.add(answer.text);
        }
        return texts;
    }
}
