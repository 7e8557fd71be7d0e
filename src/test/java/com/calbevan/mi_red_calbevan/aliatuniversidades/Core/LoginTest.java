/*
 * Saves a login through a Login built on the Robolectric application, then expects
 * getInstance(null) to reach that same stored session. saveRemedy sets the remedy flag on it, and
 * closeLogin leaves a login whose institution is empty rather than none at all.
 */
package com.calbevan.mi_red_calbevan.aliatuniversidades.Core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calbevan.mi_red_calbevan.aliatuniversidades.Models.LoginModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Test
    public void aStoredSessionIsFoundWithoutContextAndClosingLeavesAnEmptyOne() {
        Login.getInstance(RuntimeEnvironment.getApplication()).saveLogin(new LoginModel("Ana", "CALBEVAN", "CALBV", "Campus Centro", "Administración", "100200", "k", "ana@campus.example", false, ""), "{}");
        // From here on null is passed, so these calls depend on the session saved by the first
        // getInstance call in this test.
        Login.getInstance(null).saveRemedy();
        LoginModel stored = Login.getInstance(null).getLogin();
        assertEquals("100200", stored.getNumero_emplid());
        assertTrue(stored.isRemedy());
        Login.getInstance(null).closeLogin();
        assertEquals("", Login.getInstance(null).getLogin().getMiInstitucion());
    }
}
