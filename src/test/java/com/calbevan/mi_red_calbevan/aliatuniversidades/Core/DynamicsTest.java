/*
 * Checks that Dynamics, run with a listener set, eventually hands it the same key as
 * CampusKey.key(); the AtomicReference makes the value set on another thread visible to the
 * polling await.
 */
package com.calbevan.mi_red_calbevan.aliatuniversidades.Core;

import static org.junit.Assert.assertEquals;

import com.calbevan.mi_red_calbevan.aliatuniversidades.CampusTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

import campus.CampusKey;

@RunWith(RobolectricTestRunner.class)
public class DynamicsTest {

    @Test
    public void receivesTheStandInsKey() {
        CampusTest.start();
        AtomicReference<String> key = new AtomicReference<>();
        Dynamics dynamics = new Dynamics();
        dynamics.listener = key::set;
        dynamics.run();
        CampusTest.await(() -> key.get() != null);
        assertEquals(CampusKey.key(), key.get());
    }
}
