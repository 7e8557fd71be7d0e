/*
 * String constants shared across the app: tags naming screens, an intent action, request parameter
 * names, category names and contact field kinds. FragmentChanger compares and registers tags
 * against some of these values, so each value must stay unique and must not change while fragments
 * are live.
 */
package com.calbevan.mi_red_calbevan.aliatuniversidades.Core;

public class C {
    /**
     * FragmentChanger passes values like these to the FragmentManager as fragment tags and
     * back-stack names. Two constants with the same text would make a lookup by tag find the wrong
     * screen.
     */
    public static final String ACTIVIDADES_FRAGMENT="ACTIVIDADES";
    public static final String ABSENCE_FRAGMENT="ABSENCE";
    public static final String ABSENCE_HISTORY_FRAGMENT="ABSENCEHISTORY";
    public static final String ABSENCE_REQUEST="ABSENCEREQUEST";
    public static final String TO_EVALUATE_REQUEST="TOEVALUATE";
    public static final String BOLSA_FRAGMENT="BOLSA";
    public static final String BRIGHTSPACE_FRAGMENT="BRIGHT";
    public static final String CALIFICACIONES_FRAGMENT="CALIFICACIONES";
    public static final String CLIMA_FRAGMENT="CLIMA";
    public static final String CONSULTAM_FRAGMENT="CONSULTAM";
    public static final String CONTACTANOS_FRAGMENT="CONTACTANOS";
    public static final String CREDENCIAL_FRAGMENT="CREDENCIAL";
    public static final String CONTINUO="CONTINUO";
    public static final String CREDITOS_FRAGMENT="CREDITOS";
    public static final String DATOSW_FRAGMENT="DATOSW";
    public static final String EVALUATED_CLASS_FRAGMENT ="EVALUATEDCLASS";
    public static final String ESTADO_FRAGMENT="ESTADO";
    public static final String FACTURA_FRAGMENT="FACTURA";
    public static final String FECHAS_FRAGMENT="FECHAS";
    public static final String REGISTRARMEW_FRAGMENT="REGISTRARMEW";
    public static final String HISTORIAL_FRAGMENT="HISTORIAL";
    public static final String MESA_FRAGMENT="MESA";
    public static final String MIAULA_FRAGMENT="MIAULA";
    public static final String MESA_MODAL_FRAGMENT="MESAMODAL";
    public static final String NOTIFICATIONS_FRAGMENT = "NOTIFICACIONES";
    public static final String PAGOS_FRAGMENT="PAGOS";
    public static final String PDF_FRAGMENT="PDF";
    public static final String PRIVACIDAD_FRAGMENT="PRIVACIDAD";
    public static final String PERFIL_FRAGMENT="PERFIL";
    public static final String APOYOS_FRAGMENT="APOYOS";
    public static final String HORARIO_FRAGMENT="HORARIO";
    public static final String NOTIFICATION_DETAIL_FRAGMENT = "NOTIFICACIONESDETALLE";
    public static final String TERMINOS_FRAGMENT="TERMINOS";
    public static final String REFERENCIA_FRAGMENT="REFERENCIA";
    public static final String WIFI_FRAGMENT="WIFI";
    public static final String PAGO_LINEA_FRAGMENT="PAGOLINEA";
    public static final String SERVICIOS_FRAGMENT="SERVICIOS";
    public static final String SERVICIOTI_FRAGMENT="CONTRASEÑAS";
    public static final String SERVICIOF_FRAGMENT="PAGOFACTURACION";
    public static final String SERVICIOE_FRAGMENT="DATOSESCOLARES";

    public static final String TESTV_FRAGMENT="TESTV";

    /**
     * An intent action must match exactly where it is sent and where it is filtered, so both sides
     * should read this constant.
     */
    public static final String ACTION_START_SERVICE = "com.calbevan.mi_red_calbevan.aliatuniversidades.locationService";

    /**
     * Parameter names come in three per-file sets: the unnumbered set, the set with 2 and the set
     * with 3. Each set pairs a nombre key with a bits key and a binario key, so a third file uses
     * KEY_NOMBRE3, KEY_BITS3 and KEY_BINARIO3 together.
     */
    public static final String KEY_IDSERVICIO ="idservicio",
            KEY_NAMESERVICIO="nameservicio",
            KEY_NOMBRE="nombrearchivo",
            KEY_NOMBRE2="nombrearchivo2",
            KEY_NOMBRE3="nombrearchivo3",
            KEY_BITS="bitsarchivo",
            KEY_BINARIO="binarioarchivo",
            KEY_BITS2="bitsarchivo2",
            KEY_BINARIO2="binarioarchivo2",
            KEY_BITS3="bitsarchivo3",
            KEY_BINARIO3="binarioarchivo3",
            KEY_NOTA="nota",
            KEY_EMPLID="emplid";

    /**
     * Category names, kept as exact uppercase strings because they are compared as plain text.
     */
    public static final String ESCOLARES="ESCOLARES";
    public static final String FINANCIEROS="FINANCIEROS";
    public static final String TI="TI";

    /**
     * Keys for the kinds of contact data: phone, mail, address and cellphone.
     */
    public static final String PHONE = "phone";
    public static final String MAIL = "mail";
    public static final String ADDRESS = "address";
    public static final String CELLPHONE = "cellphone";
}
