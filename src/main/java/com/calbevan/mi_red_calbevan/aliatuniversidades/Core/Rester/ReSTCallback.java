/*
 * Receives a ReSTResponse through separate success and error callbacks.
 */
package com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Rester;

public interface ReSTCallback {
    void onSuccess(ReSTResponse response);
    void onError(ReSTResponse response);
}
