package com.example.registration;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.example.registration.utils.NetworkUtils;
import com.sun.net.httpserver.HttpServer;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import stubs.BackOffice;

/**
 * Starts the back office stand-in on a free port for each test and points the app at it through the
 * JVM's proxy settings; with -Dhttp.proxyPort given, the stand-in started by hand is used instead.
 */
public class BackOfficeRule extends ExternalResource {
    private HttpServer server;

    @Override
    protected void before() throws Exception {
        // When a proxy port is already set, nothing is started here and after() clears nothing.
        if (System.getProperty("http.proxyPort") == null) {
            // Port 0 lets the system pick a free port, so runs side by side don't clash.
            server = BackOffice.start(0);
            System.setProperty("http.proxyHost", "127.0.0.1");
            // Plain-HTTP requests from the app go through this proxy and so reach the server
            // whatever host their URL names.
            System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        }
    }

    @Override
    protected void after() {
        if (server != null) {
            server.stop(0);
            // Cleared only when this rule set them, so a port set by hand stays for the next test.
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }

    /** Runs the main looper, where the app's network answers arrive, until the condition holds. */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            // The condition gets about 10 s in total and is polled every 10 ms.
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
            // Robolectric runs posted main-thread work only when the looper is idled, so answers
            // would never arrive without this.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Posts the fields, given as name, value, ... to the back office through the app's NetworkUtils. */
    public static void post(String url, String... fields) throws InterruptedException {
        Map<String, String> params = new HashMap<>();
        // Fields come in pairs; an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < fields.length; i += 2) {
            params.put(fields[i], fields[i + 1]);
        }
        // A one-element array lets the listener set it. Success and error both end the wait, so a
        // refused post does not fail the test.
        boolean[] answered = {false};
        NetworkUtils.getInstance(RuntimeEnvironment.getApplication()).makePostRequest(url, params,
                new NetworkUtils.ApiResponseListener() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        answered[0] = true;
                    }

                    @Override
                    public void onError(String message) {
                        answered[0] = true;
                    }
                });
        idleUntil(() -> answered[0]);
    }

    /** Signs an agent up with the back office, as the registration screen does. */
    public static void registerAgent(String idNo, String phone) throws InterruptedException {
        post(Urls.URL_REGISTER, "mobi", "0700000000", "Id_no", idNo, "name", "Jane Agent", "phone", phone,
                "company", "acme", "van", "VAN 01", "loc", "Bus Park");
    }

    /** Saves the agent as a successful login does. */
    public static void saveLoggedInAgent(String idNo) {
        SecurePreferences preferences = SecurePreferences.getInstance(RuntimeEnvironment.getApplication());
        preferences.putString(Config.PREF_USER_ID, idNo);
        preferences.putString(Config.PREF_USER_NAME, "Jane Agent");
        preferences.putString(Config.PREF_USER_COMPANY, "acme");
        preferences.putString(Config.PREF_USER_VAN, "VAN 01");
    }
}
