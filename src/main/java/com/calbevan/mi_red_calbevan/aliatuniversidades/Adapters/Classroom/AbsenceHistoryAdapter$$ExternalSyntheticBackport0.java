/*
 * Declares an empty final class with no members in this adapters package.
 */
package com.calbevan.mi_red_calbevan.aliatuniversidades.Adapters.Classroom;

public final class AbsenceHistoryAdapter$$ExternalSyntheticBackport0 {}
