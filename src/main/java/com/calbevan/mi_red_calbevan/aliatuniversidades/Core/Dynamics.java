/*
 * Fetches a key string from a web service with a GET request and hands it to the listener. On
 * success the reply's "key_data" field is passed on. A reply that is not a JSON object or lacks
 * that field gives an empty string, and a request error gives a fixed fallback value.
 */
package com.calbevan.mi_red_calbevan.aliatuniversidades.Core;

import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Rester.ReSTCallback;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Rester.ReSTClient;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Rester.ReSTRequest;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Rester.ReSTResponse;
import com.android.volley.Request;

import org.json.JSONException;
import org.json.JSONObject;

public class Dynamics {

    private static final String url = "https://apps.campus.example/miredalumnos/webservicenew/key_autentication.php";
    private static final String TAG = "DXGOP";

    /**
     * Read only when the reply arrives, so it can be set after run is called. If it is still null
     * at that point, the result is dropped silently.
     */
    public DynamicsListener listener = null;

    public void run(){
        ReSTClient client = new ReSTClient(url);
        ReSTRequest request = new ReSTRequest(Request.Method.GET, "");
        request.addHeader("User-Agent", "Mozilla/5.0 (Linux: Android 1.3: es-ES) Campus HTTP");
        request.addHeader("Accept", "application/json");
        request.addHeader("Content-Type","application/json");
        client.execute(request, new ReSTCallback() {
            @Override
            public void onSuccess(ReSTResponse response) {
                // The null check covers a body that could not be turned into a JSON object.
                JSONObject json = JsonBuilder.stringToJson(response.body);
                if(json != null){
                    try {
                        String key = json.getString("key_data");
                        if(null != listener){
                            listener.onReady(key);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if(null != listener){
                            listener.onReady("");
                        }
                    }
                }else{
                    if(null != listener){
                        listener.onReady("");
                    }
                }
            }

            @Override
            public void onError(ReSTResponse response) {
                if(null != listener){
                    // A request error still delivers a non-empty key, unlike the empty string sent
                    // for a bad reply. Callers therefore cannot tell this case from success by the
                    // value alone.
                    listener.onReady("REPLACE_WITH_32_CHAR_AES_KEY_000");
                }
            }
        });

    }
}
