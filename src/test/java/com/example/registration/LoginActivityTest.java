/*
 * Tests the login screen in Robolectric against the back office that BackOfficeRule provides for
 * each test. An agent is first registered by a direct POST. typeAndLogin then fills the ID and
 * phone fields and clicks login, and idleUntil runs the main looper until the screen finishes or a
 * toast appears. Other tests cover field checks made on the click, the skip for an agent already
 * saved, and the links between the login and register screens.
 */
package com.example.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    @Rule
    public BackOfficeRule backOffice = new BackOfficeRule();

    /**
     * This only starts the login. The answer arrives later on the main looper, so callers must
     * wait for its effect. The inputEmail field takes the ID and inputPassword takes the phone.
     */
    private LoginActivity typeAndLogin(String idNo, String phone) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.inputEmail)).setText(idNo);
        ((EditText) activity.findViewById(R.id.inputPassword)).setText(phone);
        activity.findViewById(R.id.btnlogin).performClick();
        return activity;
    }

    @Test
    public void loginSavesAgentAndOpensSerialScreen() throws Exception {
        // The login is checked against this record, so it must exist before the click.
        BackOfficeRule.registerAgent("22334455", "0711222333");
        LoginActivity activity = typeAndLogin("22334455", "0711222333");
        BackOfficeRule.idleUntil(activity::isFinishing);

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(serial.class.getName(), next.getComponent().getClassName());
        SecurePreferences preferences = SecurePreferences.getInstance(activity);
        assertEquals("22334455", preferences.getString(Config.PREF_USER_ID, ""));
        assertEquals("VAN 01", preferences.getString(Config.PREF_USER_VAN, ""));
        // The serial screen is built from the same intent the login started. Its welcome line
        // carries the name sent at registration, so the name travels from the registration call
        // through the login to this screen.
        serial serialScreen = Robolectric.buildActivity(serial.class, next).setup().get();
        assertEquals("Welcome\nJane Agent", ((TextView) serialScreen.findViewById(R.id.txtInfo)).getText().toString());
    }

    @Test
    public void wrongPhoneIsRefused() throws Exception {
        BackOfficeRule.registerAgent("22334455", "0711222333");
        typeAndLogin("22334455", "0799999999");
        // The wait ends at the first toast, whatever its text, and the assertion then checks that
        // text.
        BackOfficeRule.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Invalid username or password", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emptyIdShowsFieldError() {
        // No wait is needed because an empty ID is flagged on the click itself.
        LoginActivity activity = typeAndLogin("", "0711222333");
        assertEquals("Please enter your ID", ((EditText) activity.findViewById(R.id.inputEmail)).getError().toString());
    }

    @Test
    public void savedAgentSkipsLogin() {
        BackOfficeRule.saveLoggedInAgent("22334455");
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // With an ID already saved, the screen starts the serial screen and finishes during setup,
        // before any input.
        assertTrue(activity.isFinishing());
        assertEquals(serial.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void serialScreenSendsAnAgentWithNoSavedIdToLogin() {
        // The camera is granted so that the serial screen does not stop to ask for it. With no
        // saved ID, that screen finishes and starts login.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        serial activity = Robolectric.buildActivity(serial.class).setup().get();
        assertTrue(activity.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void loginAndRegisterLinkToEachOther() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.textViewSignUp).performClick();
        Intent toRegister = shadowOf(login).getNextStartedActivity();
        assertEquals(RegisterActivity.class.getName(), toRegister.getComponent().getClassName());

        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, toRegister).setup().get();
        register.findViewById(R.id.alreadyHaveAccount).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(register).getNextStartedActivity().getComponent().getClassName());
    }
}
