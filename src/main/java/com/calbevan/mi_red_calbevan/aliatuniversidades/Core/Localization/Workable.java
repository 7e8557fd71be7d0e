/*
 * Callback that receives one object of type T to act on.
 */
package com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Localization;

public interface Workable<T> {
    void work(T object);
}
