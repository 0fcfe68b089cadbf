/*
 * Tests the registration screen, whose van list and the picked van's locations come from the back
 * office. openWithVans waits until the van field has an adapter. fillForm types the text fields
 * and uses pick to choose a company and a van. The tests then submit the form and check the toast,
 * the next screen or a field error.
 */
package com.example.registration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {
    @Rule
    public BackOfficeRule backOffice = new BackOfficeRule();

    private RegisterActivity openWithVans() throws InterruptedException {
        RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        AutoCompleteTextView van = activity.findViewById(R.id.spinner1);
        BackOfficeRule.idleUntil(() -> van.getAdapter() != null);
        return activity;
    }

    private static List<String> items(AutoCompleteTextView view) {
        ListAdapter adapter = view.getAdapter();
        List<String> items = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            items.add((String) adapter.getItem(i));
        }
        return items;
    }

    /** Opens the field's drop-down and picks the entry, as a tap on it does. */
    private static void pick(AutoCompleteTextView view, String entry) {
        // Focus and showDropDown open the popup, idling lets it lay out, and performCompletion
        // then takes the selected row as a tap would. The entry must be in the list, because its
        // index chooses the row.
        view.requestFocus();
        view.showDropDown();
        shadowOf(Looper.getMainLooper()).idle();
        view.setListSelection(items(view).indexOf(entry));
        view.performCompletion();
    }

    private static void fillForm(RegisterActivity activity, String mobiGo, String idNo) {
        ((EditText) activity.findViewById(R.id.inputUsername2)).setText(mobiGo);
        ((EditText) activity.findViewById(R.id.inputUsername)).setText("Jane Agent");
        ((EditText) activity.findViewById(R.id.inputEmail)).setText(idNo);
        ((EditText) activity.findViewById(R.id.phone)).setText("0711222333");
        // In these tests spinner holds companies, spinner1 holds vans and spinner2 holds the
        // picked van's locations.
        pick(activity.findViewById(R.id.spinner), "acme");
        pick(activity.findViewById(R.id.spinner1), "VAN 02");
    }

    @Test
    public void registersAndOpensLogin() throws Exception {
        RegisterActivity activity = openWithVans();
        assertEquals(Arrays.asList("VAN 01", "VAN 02", "VAN 03"), items(activity.findViewById(R.id.spinner1)));
        fillForm(activity, "0700111222", "33445566");
        // The locations of VAN 02 are checked right after fillForm with no network wait, so they
        // must already be in place once the van is picked.
        assertEquals(Arrays.asList("Harbour Road", "Central Market"), items(activity.findViewById(R.id.spinner2)));
        pick(activity.findViewById(R.id.spinner2), "Harbour Road");

        activity.findViewById(R.id.btnRegister).performClick();
        // On success the screen shows a toast, starts login and finishes, so isFinishing signals
        // that the answer was handled.
        BackOfficeRule.idleUntil(activity::isFinishing);
        assertEquals("User registered successfully", ShadowToast.getTextOfLatestToast());
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void sameIdAgainFails() throws Exception {
        // The same ID is registered first, so the form's submission is refused.
        BackOfficeRule.registerAgent("33445566", "0711222333");
        RegisterActivity activity = openWithVans();
        fillForm(activity, "0700111222", "33445566");
        pick(activity.findViewById(R.id.spinner2), "Harbour Road");
        activity.findViewById(R.id.btnRegister).performClick();
        BackOfficeRule.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Registration failed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emptyMobiGoShowsFieldError() throws Exception {
        RegisterActivity activity = openWithVans();
        fillForm(activity, "", "33445566");
        // The location is never picked here. The empty MOBIGO field is what the click reports, at
        // once and with no wait.
        activity.findViewById(R.id.btnRegister).performClick();
        assertEquals("Please enter MOBIGO NUMBER", ((EditText) activity.findViewById(R.id.inputUsername2)).getError().toString());
    }
}
