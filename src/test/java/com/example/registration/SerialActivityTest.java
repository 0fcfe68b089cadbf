/*
 * Tests manual serial entry on the serial screen for a saved agent with the camera allowed.
 * typeAndSubmit fills the serial field and clicks submit. resultDialogMessage runs the main looper
 * until a dialog shows, returns its message and dismisses it. The tests cover serial normalising,
 * duplicate checks, input errors that send nothing, leaving before the answer, and logout.
 */
package com.example.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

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

    private void typeAndSubmit(String serialNumber) {
        ((EditText) activity.findViewById(R.id.serialtxt)).setText(serialNumber);
        activity.findViewById(R.id.submit).performClick();
    }

    private static String resultDialogMessage() throws InterruptedException {
        BackOfficeRule.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        // Dismissing matters because the next wait needs a showing dialog, so a later call cannot
        // return this message again.
        dialog.dismiss();
        return message;
    }

    @Test
    public void typedSerialIsSubmittedOnce() throws Exception {
        // Spaces are dropped, and the dialog shows the 20 digits run together.
        typeAndSubmit("89254 01234 56789 01234");
        String message = resultDialogMessage();
        assertTrue(message, message.startsWith("Serial: 89254012345678901234\n\nStatus: Success"));

        // The same digits typed without spaces count as a repeat, so the duplicate check works on
        // the normalised serial.
        typeAndSubmit("89254012345678901234");
        message = resultDialogMessage();
        assertTrue(message, message.contains("This serial number has already been submitted."));
    }

    @Test
    public void badSerialsShowFieldErrorAndPostNothing() throws Exception {
        EditText input = activity.findViewById(R.id.serialtxt);
        typeAndSubmit("");
        assertEquals("Please enter a serial number", input.getError().toString());
        // Once its spaces go, the first serial has 19 digits. The second has 20 digits but a
        // different start.
        for (String bad : new String[]{"89254 01234 56789 0123", "89255012345678901234"}) {
            // Clearing the error first makes each assertion see the error from its own submit.
            input.setError(null);
            typeAndSubmit(bad);
            assertTrue(input.getError().toString().startsWith("Please enter a valid SIM serial"));
        }
        // A short wait and an idle give any request time to be answered before the check that no
        // dialog appeared.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void leavingBeforeTheAnswerShowsNoDialog() throws Exception {
        typeAndSubmit("89254012345678901234");
        // Logout comes right after the submit. The wait ends when the progress bar is hidden, and
        // no dialog may appear.
        activity.findViewById(R.id.logout).performClick();
        BackOfficeRule.idleUntil(() -> activity.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void logoutClearsSavedAgentAndOpensLogin() {
        activity.findViewById(R.id.logout).performClick();
        // Logout takes effect on the click alone: the saved ID is cleared and login is started,
        // with no network wait.
        assertTrue(activity.isFinishing());
        assertEquals("", SecurePreferences.getInstance(activity).getString(Config.PREF_USER_ID, ""));
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
