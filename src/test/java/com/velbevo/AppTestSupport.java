/*
 * Shared helpers for the Robolectric tests. startServer starts ApiServer on the data file and puts
 * its base URL in a system property. storeSession seeds the default shared preferences with a
 * signed-in session. waitFor polls a condition while advancing the main looper. snackbar reads the
 * snackbar text once pending main-looper work has run.
 */
package com.velbevo;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.Callable;

import stubs.server.ApiServer;

/** Starts the API server stand-in and waits, idling the main looper, for what the app does. */
final class AppTestSupport {

    static final String USER = "maria", PASSWORD = "Harbour#2024";

    private AppTestSupport() {
    }

    static ApiServer startServer() throws Exception {
        ApiServer server = ApiServer.start(Paths.get("stubs/server/data.json"));
        // Set only after start returns, so the property holds the URL the running server actually
        // listens on.
        System.setProperty("velbevo.server", server.baseUrl());
        return server;
    }

    /** The session the sign-in stores, as the data file's user has it. */
    static void storeSession(String token, String plan, String organizations) throws Exception {
        // commit() writes synchronously, so the session is in place before an activity is built;
        // the organizations text is parsed and reserialized, so malformed JSON throws here, and
        // the user group is always RW.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("developertoken", token).putString("username", USER)
                .putString("customerplan", plan).putString("usergroup", "RW")
                .putString("organizations", new JSONObject(organizations).toString()).commit();
    }

    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // The 20 s deadline is wall-clock time and is checked only after a failed check, so a
        // condition that already holds returns at once without idling.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            // Each round advances the main looper's clock by 100 ms, running tasks due by then,
            // and the real 20 ms sleep gives work on other threads time to progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    static String snackbar(Activity activity) {
        // Idling first lets a pending snackbar show; with no snackbar_text view in the activity
        // the result is null.
        shadowOf(Looper.getMainLooper()).idle();
        TextView text = activity.findViewById(R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }
}
