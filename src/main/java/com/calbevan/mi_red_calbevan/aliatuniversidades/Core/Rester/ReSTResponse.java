/*
 * Plain holder of a REST reply's body, JSON object, status code, content length and content type;
 * defaults are empty strings, null and zero.
 */
package com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Rester;

import org.json.JSONObject;

public class ReSTResponse {

    public String body = "";
    public JSONObject json = null;
    public int statusCode = 0;
    public int contentLength = 0;
    public String contentType = "";

}
