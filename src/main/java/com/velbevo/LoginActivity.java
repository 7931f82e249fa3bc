/*
 * On start, a stored developer token skips the form and goes to openMyBeacons. Otherwise signIn
 * checks the fields, posts them as JSON with Volley and keeps the button disabled until a response
 * or error arrives. storeSession writes a successful response to the default SharedPreferences,
 * and then openMyBeacons loads the organizations and replaces this activity with
 * MyBeaconsActivity. A response without token or organization counts as a failed sign-in.
 */
package com.velbevo;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.velbevo.Utils.Util;
import com.zensadex.velbevo.utils.VolleySingleton;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The launcher: signs in with username and password, stores the session in the default
 * preferences and opens My Beacons. A stored token goes straight on.
 */
public class LoginActivity extends AppCompatActivity {

    static final String LOGIN_URL = "https://api.example/api/2.0/login/";

    private EditText usernameField, passwordField;
    private Button signInButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Checked before setContentView, so a signed-in user never sees the form.
        if (PreferenceManager.getDefaultSharedPreferences(this).getString("developertoken", null) != null) {
            openMyBeacons();
            return;
        }
        setContentView(R.layout.activity_login);
        usernameField = (EditText) findViewById(R.id.login_username);
        passwordField = (EditText) findViewById(R.id.login_password);
        signInButton = (Button) findViewById(R.id.login_button);
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                signIn(view);
            }
        });
    }

    private void signIn(View view) {
        // Username is trimmed but the password is not, so spaces in a password are kept.
        final String username = usernameField.getText().toString().trim();
        String password = passwordField.getText().toString();
        if (username.isEmpty() || password.isEmpty()) {
            Util.snackBarOnUIThread(getString(R.string.login_empty_field), this, "#f44336");
            return;
        }
        Util.hideSoftKeyboard(this, view);
        JSONObject body = new JSONObject();
        try {
            body.put("username", username);
            body.put("password", password);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Disabled to block duplicate submissions; both listeners re-enable it.
        signInButton.setEnabled(false);
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, LOGIN_URL, body,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        signInButton.setEnabled(true);
                        try {
                            // A missing token or organization throws before commit, so nothing is
                            // stored and the user stays on this screen.
                            storeSession(response, username);
                        } catch (JSONException e) {
                            Util.snackBarOnUIThread(getString(R.string.login_failed), LoginActivity.this, "#f44336");
                            return;
                        }
                        openMyBeacons();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        signInButton.setEnabled(true);
                        // Shows the server's detail message when the error body holds one.
                        Util.snackBarOnUIThread(ChangePasswordActivity.errorDetail(error, getString(R.string.login_failed)),
                                LoginActivity.this, "#f44336");
                    }
                });
        VolleySingleton.getInstance(this).addToRequestQueue(request);
    }

    private void storeSession(JSONObject session, String username) throws JSONException {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        // token and organization are required, because getString and getJSONObject throw when they
        // are absent; the other keys fall back to defaults.
        editor.putString("developertoken", session.getString("token"));
        // The server's username wins; the typed name is only the fallback.
        editor.putString("username", session.optString("username", username));
        // optString with no fallback stores an empty string for a missing user_group, whereas
        // hardware_key below stores null.
        editor.putString("usergroup", session.optString("user_group"));
        editor.putString("organizations", session.getJSONObject("organization").toString());
        editor.putString("hardwarekey", session.optString("hardware_key", null));
        // commit writes synchronously, so the session is on disk before openMyBeacons runs.
        editor.commit();
        // The plan defaults to "BA" when the response has none.
        Util.setCustomerPlan(this, session.optString("customer_plan", "BA"));
    }

    private void openMyBeacons() {
        Util.getUserOrganizations(this, true);
        startActivity(new Intent(this, MyBeaconsActivity.class));
        // finish removes the login screen, so Back from My Beacons does not return to it.
        finish();
    }
}
