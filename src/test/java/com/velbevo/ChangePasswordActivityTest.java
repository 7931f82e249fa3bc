/*
 * Drives the change-password screen under Robolectric against an ApiServer started before each
 * test and stopped after it. A session is stored before the screen opens. The change helper fills
 * both fields, clicks the button, waits for a snackbar and returns its text. Because the helper
 * then renames the snackbar's text view, the next call's wait ends only when a new snackbar
 * appears, so calls must run one after another on the same activity.
 */
package com.velbevo;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import com.zensadex.velbevo.SdkTestEnv;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class ChangePasswordActivityTest {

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

    private static String change(final ChangePasswordActivity activity, String oldPassword, String newPassword)
            throws Exception {
        ((EditText) activity.findViewById(R.id.old_password)).setText(oldPassword);
        ((EditText) activity.findViewById(R.id.new_password)).setText(newPassword);
        activity.findViewById(R.id.change_password_button).performClick();
        // waitFor polls until AppTestSupport.snackbar finds a view with the snackbar_text id, so
        // the submission's outcome has to arrive before the text is read.
        AppTestSupport.waitFor("the answer", () -> AppTestSupport.snackbar(activity) != null);
        String message = AppTestSupport.snackbar(activity);
        // The next answer's snackbar is told apart from this one.
        activity.findViewById(R.id.snackbar_text).setId(0);
        return message;
    }

    @Test
    public void theChangeReachesTheServerWithTheStoredToken() throws Exception {
        AppTestSupport.storeSession(MyBeaconsActivityTest.MARIA_TOKEN, "RE", MyBeaconsActivityTest.HARBOUR);
        ChangePasswordActivity activity = Robolectric.setupActivity(ChangePasswordActivity.class);

        // The three submissions go in order on one activity: an empty new password, a wrong old
        // password, and the stored AppTestSupport.PASSWORD.
        assertEquals("Enter the old and the new password", change(activity, AppTestSupport.PASSWORD, ""));
        assertEquals("Wrong old password", change(activity, "not it", "Quay#2025"));
        assertEquals("Password changed", change(activity, AppTestSupport.PASSWORD, "Quay#2025"));
    }
}
