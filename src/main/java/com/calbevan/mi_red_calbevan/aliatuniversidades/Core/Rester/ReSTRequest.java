package com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Rester;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One call to a ReSTClient: the HTTP method (Volley's Request.Method numbering, 0 GET, 1 POST),
 * a path appended to the client's URL, headers, parameters, and for a POST form fields and files.
 */
public class ReSTRequest {

    final int method;
    final String path;
    final Map<String, String> headers = new LinkedHashMap<>();
    final Map<String, String> parameters = new LinkedHashMap<>();
    final Map<String, String> fields = new LinkedHashMap<>();
    final Map<String, byte[]> files = new LinkedHashMap<>();

    public ReSTRequest(int method, String path) {
        this.method = method;
        this.path = path == null ? "" : path;
    }

    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    /**
     * A GET sends parameters in the query string, a POST in its body. A null value is sent empty.
     */
    public void addParameter(String name, String value) {
        parameters.put(name, value == null ? "" : value);
    }

    /**
     * A form field: the POST body becomes multipart/form-data.
     */
    public void addField(String name, String value) {
        fields.put(name, value == null ? "" : value);
    }

    /**
     * A file part under the given name: the POST body becomes multipart/form-data.
     */
    public void addFile(String name, byte[] data) {
        files.put(name, data == null ? new byte[0] : data);
    }
}
