/*
 * Exercises the sign-in screen under Robolectric with a fresh ApiServer per test. signIn builds a
 * new LoginActivity, types the credentials and clicks the button. A success shows as the activity
 * finishing and starting My Beacons, with the session written to default shared preferences and
 * the current organization set. A refusal or an empty field shows a snackbar, starts nothing and
 * stores no token. A second launch after a success shows that a stored token skips the form.
 */
package com.velbevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;

import org.json.JSONObject;
import com.zensadex.velbevo.SdkTestEnv;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        server = AppTestSupport.startServer();
    }

    @After
    public void tearDown() throws Exception {
        SdkTestEnv.finish();
        server.stop();
    }

    private LoginActivity signIn(String username, String password) {
        // Each call builds a new activity through create, start and resume, so it sees earlier
        // sign-ins only through shared preferences and static fields.
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        ((EditText) activity.findViewById(R.id.login_username)).setText(username);
        ((EditText) activity.findViewById(R.id.login_password)).setText(password);
        activity.findViewById(R.id.login_button).performClick();
        return activity;
    }

    @Test
    public void signsInStoresTheSessionAndOpensMyBeacons() throws Exception {
        final LoginActivity activity = signIn(AppTestSupport.USER, AppTestSupport.PASSWORD);
        // The sign-in answer arrives asynchronously; the wait ends when the activity calls finish.
        AppTestSupport.waitFor("My Beacons", () -> activity.isFinishing());

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MyBeaconsActivity.class.getName(), next.getComponent().getClassName());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // Each key is the name under which the session field is stored; the values must match the
        // stub server's reply for AppTestSupport.USER.
        assertEquals("3f9a1c7e5b2d4f60a8e1c9b7d3f5a2e4c6b8d0f1", prefs.getString("developertoken", null));
        assertEquals("RE", prefs.getString("customerplan", null));
        assertEquals("RW", prefs.getString("usergroup", null));
        assertEquals("h4rb0ur", prefs.getString("hardwarekey", null));
        // The organizations tree is stored as a raw JSON string; its first child has id 13.
        assertEquals(13, new JSONObject(prefs.getString("organizations", null))
                .getJSONArray("child_organizations").getJSONObject(0).getInt("id"));
        // currentOrganization is static on VelbevoApp and is set to the top organization, not its
        // child.
        assertEquals("Harbour Retail", VelbevoApp.currentOrganization.getName());

        // The stored token goes straight on, without the form.
        LoginActivity again = Robolectric.setupActivity(LoginActivity.class);
        assertTrue(again.isFinishing());
        // No login_button in the hierarchy means the form was never shown before the activity
        // finished.
        assertNull(again.findViewById(R.id.login_button));
    }

    @Test
    public void aRefusalOrAnEmptyFieldOpensNothing() throws Exception {
        final LoginActivity refused = signIn(AppTestSupport.USER, "wrong");
        AppTestSupport.waitFor("the refusal", () -> AppTestSupport.snackbar(refused) != null);
        assertEquals("Invalid username or password", AppTestSupport.snackbar(refused));
        // A refused sign-in must not start My Beacons.
        assertNull(shadowOf(refused).getNextStartedActivity());

        LoginActivity empty = signIn(AppTestSupport.USER, "");
        // No wait is used here: the empty-field message is expected right after the click.
        assertEquals("Enter your username and password", AppTestSupport.snackbar(empty));
        assertNull(shadowOf(empty).getNextStartedActivity());
        // Nothing from the refused or empty attempt is stored.
        assertNull(PreferenceManager.getDefaultSharedPreferences(empty).getString("developertoken", null));
    }
}
