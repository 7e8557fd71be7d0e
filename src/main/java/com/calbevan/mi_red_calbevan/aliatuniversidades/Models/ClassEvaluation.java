/*
 * Holds one serializable class evaluation record built from a JSON object: its schedule, student,
 * grade and evaluation date.
 */
package com.calbevan.mi_red_calbevan.aliatuniversidades.Models;

import com.calbevan.mi_red_calbevan.aliatuniversidades.Models.Absence.Schedule;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Models.Absence.Student;

import java.io.Serializable;

import org.joda.time.DateTime;
import org.json.JSONObject;

public class ClassEvaluation implements Serializable {

    private Schedule schedule;
    private Student student;
    private EvaluationGrade evaluationGrade;
    private DateTime fechaEvaluacion;

    /**
     * Each part is read from its own key with optJSONObject, so a missing key passes null to that
     * part's constructor. The date text under "FechaEvaluacion" is parsed by the Joda DateTime
     * constructor, which throws if the text is not a format it accepts.
     */
    public ClassEvaluation(JSONObject jsonObject) {
        this.schedule = new Schedule(jsonObject.optJSONObject("schedule")).parse();
        this.student  = new Student(jsonObject.optJSONObject("student")).parse();
        this.evaluationGrade  = new EvaluationGrade(jsonObject.optJSONObject("evaluationGrade"));
        this.fechaEvaluacion = new DateTime(jsonObject.optString("FechaEvaluacion"));
    }

    public Schedule getSchedule() {
        return schedule;
    }

    public Student getStudent() {
        return student;
    }

    public EvaluationGrade getEvaluationGrade() {
        return evaluationGrade;
    }

    public DateTime getFechaEvaluacion() {
        return fechaEvaluacion;
    }
}
