/*
 * Builds a weekly timetable from a schedule reply. parse reads the caption, footer and a column
 * count from table, collects the day labels, and sets a virtual flag from one day entry. It then
 * calls parseShcedule to group per-day entries of subject, classroom and time. Day keys come from
 * the inner keys of each dia entry, and the same keys index days, daysSorted and subjects.
 * daysSorted stays in arbitrary order until getDaysSorted sorts it in place.
 */
package com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Server.Services;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class ScheduleSubject {

    private String initialHour = "";
    private String endHour = "";
    private String nameSubject = "";
    private String classroomSubject = "";
    private String caption = "";
    private String footer = "";
    private Integer columns = 0;

    /**
     * Maps a day key to its label; getBarItems and getBarItem read it, so parse must have filled
     * it first.
     */
    private HashMap<String, String> days = null;
    public ArrayList<String> daysSorted = null;
    public Boolean virtual = false;
    public HashMap<String, ArrayList<ScheduleSubjectTime>> subjects = null;

    /**
     * Labels follow the current order of daysSorted. With at most three days the full label is
     * kept; otherwise only its first three characters are used, so with five days "Martes" becomes
     * "Mar".
     */
    public ArrayList<String> getBarItems() {
        ArrayList<String> labels = new ArrayList<>();
        for (String dayKey: daysSorted) {
            String day = days.get(dayKey);

            if(days.size() <= 3) {
                    labels.add(day);
            } else{
                    labels.add(day.substring(0, 3));
            }
        }

        return labels;
    }

    //Sort list
    public ArrayList<String> getDaysSorted() {
        // Sorts the shared list in place, so a later getBarItems uses the same order. Keys sort as
        // strings, so "10" comes before "2".
        Collections.sort(daysSorted);
        return daysSorted;
    }

    public String getBarItem(String dayKey) {
        // An unknown key gives ""; otherwise the same three-character rule as getBarItems applies.
        return  days.get(dayKey) != null ?  (days.size() <= 3 ? days.get(dayKey) :  days.get(dayKey).substring( 0,3 )) : "";
    }



    public static ScheduleSubject parse(JSONObject json ) {
        ScheduleSubject schedule = new ScheduleSubject();
        if( json != null && json.has("table") ){

            JSONObject table = json.optJSONObject( "table" );
            if( table != null ) {

                schedule.caption = table.optString("caption");
                schedule.footer = table.optString("footer");

                JSONObject columns = table.optJSONObject("columnas");
                if (columns != null) {
                    // A missing or non-numeric "001" entry makes Integer.valueOf throw
                    // NumberFormatException, which propagates out of parse.
                    schedule.columns = Integer.valueOf(columns.optString("001"));
                }

                JSONObject dia = table.optJSONObject( "dia" );
                // Without dia, parseDays returns the single key "7", so daysSorted then holds only
                // that key.
                schedule.days = parseDays(dia);
                //Create list
                schedule.daysSorted = new ArrayList<>(schedule.days.keySet());

                if( dia != null ){
                    JSONObject object = dia.optJSONObject("001");
                    String day = object.optString( "8" );

                    if( day != null ){
                        // virtual depends only on the "8" entry of dia's "001" object, and it must
                        // match "Lunes-Domingo" exactly.
                        schedule.virtual = day.equals( "Lunes-Domingo" );
                    }
                }

                JSONObject horario = table.optJSONObject("horario");
                JSONObject materia = table.optJSONObject( "materia" );
                JSONObject salon = table.optJSONObject( "salon" );

                parseShcedule( schedule, dia, horario, materia, salon );

            }

        }
        // When table is absent, the returned schedule keeps its defaults, with days, daysSorted
        // and subjects all null.
        return schedule;
    }

    /**
     * Fills a map from day key to the entries shown on that day. The map is set to null only
     * when dia, horario and materia are all null.
     */
    private static void parseShcedule(ScheduleSubject scheduleSubject, JSONObject dia, JSONObject horario, JSONObject materia, JSONObject salon ) {
        if( dia == null && horario == null && materia == null ){
            scheduleSubject.subjects = null;
            return;
        }

        HashMap<String, ArrayList<ScheduleSubjectTime>> subjects = new HashMap<>();

        if( dia != null ) {

            // Subjects without a schedule are added to every day
            ArrayList<String> names = new ArrayList<>();
            Iterator<String> it = materia.keys();
            while( it.hasNext() ){
                String key = it.next();
                // A materia key counts as unscheduled when horario has no object under it.
                if( horario.optJSONObject( key ) == null ) {
                    names.add(materia.optString(key));
                }
            }


            final Iterator<String> subjectIt = dia.keys();
            for (; subjectIt.hasNext(); ) {
                String subjectKey = subjectIt.next();

                // Each dia entry is keyed by subject, and its inner keys are day keys, so one
                // subject lands in every day it lists. For example, dia
                // {"s1":{"1":"Lunes","3":"Miércoles"}} places s1 under days "1" and "3". For day
                // "1" the entry takes its classroom from salon.s1["1"] and its time from
                // horario.s1["1"].
                JSONObject day = dia.optJSONObject(subjectKey);
                final Iterator<String> itDay = day.keys();

                for (; itDay.hasNext(); ) {
                    String dayKey = itDay.next();
                    if( subjects.get( dayKey ) == null ){
                        subjects.put( dayKey, new ArrayList<ScheduleSubjectTime>() );
                    }

                    JSONObject classroom = salon.optJSONObject(subjectKey);
                    JSONObject schedule = horario.optJSONObject(subjectKey);

                    ScheduleSubjectTime time = new ScheduleSubjectTime();
                    time.setName( materia.optString(subjectKey) );
                    time.setClassroom( classroom.optString(dayKey) );
                    time.setSchedule( schedule.optString(dayKey) );
                    subjects.get( dayKey ).add(time);
                }
            }

            // Unscheduled subjects are appended after the scheduled ones, with placeholder
            // classroom and time. They go only to days that already have at least one entry, so
            // with no such day they appear nowhere.
            for (Map.Entry<String, ArrayList<ScheduleSubjectTime>> entry : subjects.entrySet()) {
                String key = entry.getKey();
                for( String name : names ){
                    ScheduleSubjectTime time = new ScheduleSubjectTime();
                    time.setName( name );
                    time.setClassroom( "Sin salón" );
                    time.setSchedule( "Sin horario" );
                    subjects.get( key ).add( time );
                }
            }

        } else {
            // Without dia, every subject goes into one list under "7", the same key parseDays uses
            // as its fallback. Only the name is set on these entries.
            subjects.put( "7" , new ArrayList<ScheduleSubjectTime>() );
            Iterator<String> it = materia.keys();
            while( it.hasNext() ){
                String key = it.next();
                ScheduleSubjectTime time = new ScheduleSubjectTime();
                time.setName( materia.optString(key) );
                subjects.get( "7" ).add(time);
            }
        }

        scheduleSubject.subjects = subjects;
    }

    /**
     * Collects day key to label pairs across all dia entries. The first label seen for a key is
     * kept and later ones are ignored, so the key order of dia decides which label wins when
     * entries disagree.
     */
    private static HashMap<String, String> parseDays( JSONObject json  ) {
        HashMap<String, String> days = new HashMap<>();
        if( json != null ) {
            final Iterator<String> subjectIt = json.keys();
            for (; subjectIt.hasNext(); ) {
                JSONObject day = json.optJSONObject(subjectIt.next());

                    final Iterator<String> daysInt = day.keys();
                    for (; daysInt.hasNext(); ) {
                        String initialKey = daysInt.next();
                        String value = day.optString(initialKey);
                        Set<String> keys = days.keySet();
                        if (!keys.contains(initialKey)) {
                            days.put(initialKey, value);
                        }
                    }


            }
        } else {
            days.put( "7", "Lunes - Domingo" );
        }

        return days;
    }

}
