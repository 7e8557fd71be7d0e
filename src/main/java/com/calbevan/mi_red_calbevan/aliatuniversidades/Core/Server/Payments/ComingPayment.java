/*
 * Builds the list of upcoming payments from a server response. Under response.table sit five JSON
 * objects that share keys: con, fe, strtotime, feB and ciclocol. The names of con drive the loop,
 * and each payment takes its concept, date, integer time, cycle text and active flag from the same
 * key in each object. If the table or any of the five objects is missing, the list is empty.
 */
package com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Server.Payments;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ComingPayment {

    private String concept = "";
    private String date = "";
    /**
     * parse fills this through optInt, which gives 0 for a missing or non-numeric value.
     */
    private Integer srttotime = 0;
    private String ciclocol ="";
    /**
     * Stays false unless the feB value for the payment is exactly "E".
     */
    private boolean active = false;

    public ComingPayment() {

    }

    /**
     * Never returns null. On a JSONException, the payments added before it stay in the returned
     * list.
     */
    public static ArrayList<ComingPayment> parse(JSONObject response) {
        ArrayList<ComingPayment> comingPaymentArrayList = new ArrayList<>();
        if (response != null) {
            JSONObject concepts = response.optJSONObject("table");

            if (concepts != null) {
                JSONObject conceptsKeys = concepts.optJSONObject("con");
                JSONObject dateKeys = concepts.optJSONObject("fe");
                JSONObject time = concepts.optJSONObject("strtotime");

                JSONObject activeJsonObject = concepts.optJSONObject("feB");
                JSONObject ciclocolJsonObject = concepts.optJSONObject("ciclocol");

                if (conceptsKeys != null && dateKeys != null && time != null && activeJsonObject!=null && ciclocolJsonObject!=null) {
                    try {
                        JSONArray keysNames = conceptsKeys.names();

                        // An empty "con" has no names: no coming payments.
                        for (int i = 0; keysNames != null && i < keysNames.length(); i++) {
                            String key = keysNames.getString(i);
                            ComingPayment comingPayment = new ComingPayment();
                            // A key present in con but absent from the other objects gets "" for
                            // the text fields and 0 for the time.
                            comingPayment.setConcept(conceptsKeys.optString(key));

                            comingPayment.setDate(dateKeys.optString(key));
                            comingPayment.setSrttotime(time.optInt(key));
                            comingPayment.setCiclocol(ciclocolJsonObject.optString(key));

                            // Only the exact string "E" marks a payment active. Any other value,
                            // or a missing one, leaves it inactive.
                            if (activeJsonObject.optString(key).equals("E"))
                                comingPayment.setActive(true);
                             else
                                comingPayment.setActive(false);


                            comingPaymentArrayList.add(comingPayment);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

        }
        return comingPaymentArrayList;
    }

    public String getCiclocol() {
        return ciclocol;
    }

    public void setCiclocol(String ciclocol) {
        this.ciclocol = ciclocol;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public String getConcept() {
        return concept;
    }

    public void setConcept(String concept) {
        this.concept = concept;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public Integer getSrttotime() {
        return srttotime;
    }

    public void setSrttotime(Integer srttotime) {
        this.srttotime = srttotime;
    }
}
