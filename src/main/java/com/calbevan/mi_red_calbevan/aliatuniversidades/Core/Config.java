/*
 * Constants for reading a list of services: the request address, the name of the JSON array that
 * holds the results, and the key names read from each entry.
 */
package com.calbevan.mi_red_calbevan.aliatuniversidades.Core;

public class Config {

    public static final String DATA_URL = "https://apps.campus.example/miredalumnos/webservicenew/remedy/catalogo.php";
    public static final String TAG_CATEGORIA_NAVEGACION_2= "Categoria_navegacion_2";
    public static final String TAG_ID_DEL_SERVICIO = "ID_del_servicio";
    public static final String TAG_NOMBRE_DEL_SERVICIO = "Nombre_del_servicio";
    public static final String JSON_ARRAY = "result";

}
