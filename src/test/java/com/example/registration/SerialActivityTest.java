package com.example.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SerialActivityTest {
    @Rule
    public BackOfficeRule backOffice = new BackOfficeRule();

    private serial activity;

    @Before
    public void openAsLoggedInAgent() {
        BackOfficeRule.saveLoggedInAgent("22334455");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity = Robolectric.buildActivity(serial.class).setup().get();
    }

    @Test
    public void logoutClearsSavedAgentAndOpensLogin() {
        activity.findViewById(R.id.logout).performClick();
        assertTrue(activity.isFinishing());
        assertEquals("", SecurePreferences.getInstance(activity).getString(Config.PREF_USER_ID, ""));
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
