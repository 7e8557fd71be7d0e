package com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Office365;

/**
 * Office 365 sign-in settings: the scopes asked for (MSAL adds openid, profile and offline_access).
 */
public class Constants {
    public static final String[] SCOPES = {"User.Read"};
}
