/*
 * Sends two GET requests through ReSTClient, after CampusTest.start, and records each callback's
 * outcome and response in the order they arrive. One goes to a path the campus host lacks and one
 * to a URL with no colon after the scheme. Both must end in onError, and the 404 answer's body
 * must name the missing path.
 */
package com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Rester;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.volley.Request;
import com.calbevan.mi_red_calbevan.aliatuniversidades.CampusTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReSTClientTest {

    /**
     * Records "success" or "error" in outcomes and the response at the same index in responses, so
     * the two lists grow together.
     */
    private static ReSTCallback into(List<String> outcomes, List<ReSTResponse> responses) {
        return new ReSTCallback() {
            @Override
            public void onSuccess(ReSTResponse response) {
                outcomes.add("success");
                responses.add(response);
            }

            @Override
            public void onError(ReSTResponse response) {
                outcomes.add("error");
                responses.add(response);
            }
        };
    }

    @Test
    public void failuresAndNon2xxAnswersEndInOnErrorWithStatusAndBody() {
        CampusTest.start();
        List<String> outcomes = new ArrayList<>();
        List<ReSTResponse> responses = new ArrayList<>();
        new ReSTClient("https://apps.campus.example/miredalumnos/none.php").execute(new ReSTRequest(Request.Method.GET, ""), into(outcomes, responses));
        new ReSTClient("https //apps.university.example/none.php").execute(new ReSTRequest(Request.Method.GET, ""), into(outcomes, responses));
        // The callbacks may come after execute returns, so the test waits until both have
        // reported.
        CampusTest.await(() -> outcomes.size() == 2);
        assertEquals(List.of("error", "error"), outcomes);
        // The two answers may arrive in either order, so the 404 is picked by its status; the
        // malformed URL's response is then the other one.
        ReSTResponse notFound = responses.get(0).statusCode == 404 ? responses.get(0) : responses.get(1);
        assertEquals(404, notFound.statusCode);
        assertTrue(notFound.body.contains("none.php"));
    }
}
