/*
 * Callback that receives the key string produced by Dynamics.run, including the empty or fallback
 * values.
 */
package com.calbevan.mi_red_calbevan.aliatuniversidades.Core;

public interface DynamicsListener {
    void onReady(String key);
}
