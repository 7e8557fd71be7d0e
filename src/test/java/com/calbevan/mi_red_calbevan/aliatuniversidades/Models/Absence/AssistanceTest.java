/*
 * Builds assistance JSON with fixed schedule bounds and student id, varies the class and change
 * dates, and checks what Assistance.parse makes of them. Offsets must be applied, a date alone is
 * read as local midnight, and any malformed or missing date is rejected with
 * IllegalArgumentException. It also checks that getDays names only the weekdays whose schedule
 * entry isn't empty.
 */
package com.calbevan.mi_red_calbevan.aliatuniversidades.Models.Absence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.joda.time.DateTime;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Instant;

/**
 * The absence models read their dates as ISO text: with a zone, with none (the device's), or as a
 * date alone; each one is required. An assistance's days are those its schedule names.
 */
@RunWith(RobolectricTestRunner.class)
public class AssistanceTest {

    /**
     * dateClass fills both dateClass and dateAssistance, so one argument covers both fields.
     */
    private static JSONObject assistance(String dateClass, String dateChange) throws Exception {
        return new JSONObject()
                .put("schedule", new JSONObject().put("dateStart", "2024-01-08T13:00:00Z").put("dateFinish", "2024-05-01T14:30:00Z"))
                .put("student", new JSONObject().put("id", "100200"))
                .put("dateClass", dateClass).put("dateAssistance", dateClass).put("dateChange", dateChange);
    }

    @Test
    public void datesAreIsoTextAndEachIsRequired() throws Exception {
        Assistance a = new Assistance(assistance("2024-03-04T07:00:00.000-06:00", "2024-03-05")).parse();
        // 07:00 at -06:00 is 13:00 UTC, so the offset must be applied rather than dropped.
        assertEquals(Instant.parse("2024-03-04T13:00:00Z").toEpochMilli(), a.getDateClass().getMillis());
        // The expected value is built in the device's default zone, so a date with no time must
        // become midnight there.
        assertEquals(new DateTime(2024, 3, 5, 0, 0), a.getDateChange());

        // Three malformed texts must each fail: an empty string, a space instead of T, and the
        // literal word null.
        for (String wrong : new String[]{"", "2024-03-04 07:00:00", "null"}) {
            assertThrows(IllegalArgumentException.class, () -> new Assistance(assistance("2024-03-04T13:00:00Z", wrong)).parse());
        }
        JSONObject noScheduleStart = assistance("2024-03-04T13:00:00Z", "2024-03-05");
        // Removing a nested schedule date must fail as well, so the schedule's dates are required
        // too.
        noScheduleStart.getJSONObject("schedule").remove("dateStart");
        assertThrows(IllegalArgumentException.class, () -> new Assistance(noScheduleStart).parse());
    }

    @Test
    public void theDaysAreThoseTheScheduleMeetsOn() throws Exception {
        JSONObject json = assistance("2024-03-04T13:00:00Z", "2024-03-05");
        // friday is present but empty, so it is left out; each named day is followed by a space,
        // trailing one included.
        json.getJSONObject("schedule").put("monday", "07:00 - 08:30").put("wednesday", "07:00 - 08:30").put("friday", "");
        assertEquals("Lu Mi ", new Assistance(json).parse().getDays());
    }
}
