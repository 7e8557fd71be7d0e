/*
 * Builds API addresses by appending an apicall value to a shared base address; only the upload
 * address is public.
 */
package com.calbevan.mi_red_calbevan.aliatuniversidades.Core;

public class EndPoints {
    private static final String ROOT_URL = "https://pagos.campus.example/autoservicio/webservicenew/remedy/api.php?apicall=";

    public static final String UPLOAD_URL = ROOT_URL + "uploadpic";
    private static final String GET_PICS_URL = ROOT_URL + "getpics";
}
