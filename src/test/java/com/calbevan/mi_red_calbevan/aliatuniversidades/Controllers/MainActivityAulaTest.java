/*
 * Checks the third drawer group for student 100200, who is signed in through
 * MiAulaAdapterTest.signIn rather than the form. Each of the group's first three children is
 * clicked on a new MainActivity built without an intent. The result is recorded either as the data
 * of a started intent or as the class of the fragment in nav_host_fragment. Labels and results are
 * then compared in order.
 */
package com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ExpandableListView;

import com.calbevan.mi_red_calbevan.aliatuniversidades.Adapters.Classroom.MiAulaAdapterTest;
import com.calbevan.mi_red_calbevan.aliatuniversidades.CampusTest;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers.Classroom.AbsenceController;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers.Classroom.TestController;
import com.calbevan.mi_red_calbevan.aliatuniversidades.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The drawer's "Aula virtual" children depend on the institution: a CALBEVAN student also has the
 * vocational test, between Brightspace and absences.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityAulaTest {

    @Test
    public void aCalbevanStudentsAulaVirtualChildrenOpenWhatTheyName() {
        // This class has no @Before method, so the test starts CampusTest itself before signing
        // in.
        CampusTest.start();
        MiAulaAdapterTest.signIn("100200");
        List<String> labels = new ArrayList<>();
        List<Object> opened = new ArrayList<>();
        // Child indexes 0 to 2 of group index 2; a new activity per child keeps one click's
        // navigation from affecting the next.
        for (int child = 0; child < 3; child++) {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            ExpandableListView list = activity.findViewById(R.id.expandableListMenu);
            labels.add((String) list.getExpandableListAdapter().getChild(2, child));
            list.expandGroup(2);
            // performItemClick takes the flat position, which counts the visible rows above, so
            // the group is expanded first and the packed child position is converted.
            list.performItemClick(list.getExpandableListAdapter().getChildView(2, child, false, null, list),
                    list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(2, child)), child);
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(activity).getNextStartedActivity();
            // Intents without data are skipped. The loop stops at the first intent with data or
            // when none remain, and in that case the fragment is read instead.
            while (started != null && started.getData() == null) {
                started = shadowOf(activity).getNextStartedActivity(); // the location permission's request
            }
            // An intent with data means the child opened something outside the app; otherwise the
            // child navigated inside MainActivity.
            opened.add(started != null ? started.getDataString()
                    : activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment).getClass());
        }
        assertEquals(Arrays.asList("Brightspace", "Test vocacional", "Justificaciones de asistencia"), labels);
        assertEquals(Arrays.asList("market://details?id=com.d2l.brightspace.student.android", TestController.class,
                AbsenceController.class), opened);
    }
}
