/*
 * Checks that both password fields are filled, then posts them as JSON through MyJsonObjectRequest
 * on the shared Volley queue and reports the outcome in a snackbar. Success clears both fields and
 * shows the server's detail message; failure shows the detail from the error body, or a fixed
 * fallback. errorDetail is static so LoginActivity reuses it for its own failures.
 */
package com.velbevo;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.velbevo.Utils.Util;
import com.zensadex.velbevo.utils.VolleySingleton;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the old and the new password, with the stored token, and shows the server's answer.
 */
public class ChangePasswordActivity extends AppCompatActivity {

    static final String CHANGE_PASSWORD_URL = "https://api.example/api/2.0/change-password/";

    private EditText oldPasswordField, newPasswordField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        oldPasswordField = (EditText) findViewById(R.id.old_password);
        newPasswordField = (EditText) findViewById(R.id.new_password);
        findViewById(R.id.change_password_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changePassword(view);
            }
        });
    }

    private void changePassword(View view) {
        String oldPassword = oldPasswordField.getText().toString();
        String newPassword = newPasswordField.getText().toString();
        // Checked before the keyboard hides or a request is built, so a blank field costs no
        // network call; passwords are not trimmed, so spaces count as content.
        if (oldPassword.isEmpty() || newPassword.isEmpty()) {
            Util.snackBarOnUIThread(getString(R.string.change_password_empty_field), this, "#f44336");
            return;
        }
        Util.hideSoftKeyboard(this, view);
        JSONObject body = new JSONObject();
        try {
            body.put("old_password", oldPassword);
            body.put("new_password", newPassword);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        MyJsonObjectRequest request = new MyJsonObjectRequest(getApplicationContext(), Request.Method.POST,
                CHANGE_PASSWORD_URL, body,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Fields are cleared only on success, so a failed attempt can be retried
                        // without retyping.
                        oldPasswordField.setText("");
                        newPasswordField.setText("");
                        // Falls back to a fixed text when the response has no detail key.
                        Util.snackBarOnUIThread(response.optString("detail", "Password changed"),
                                ChangePasswordActivity.this, "#2196f3");
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Util.snackBarOnUIThread(errorDetail(error, getString(R.string.change_password_failed)),
                                ChangePasswordActivity.this, "#f44336");
                    }
                });
        VolleySingleton.getInstance(this).addToRequestQueue(request);
    }

    /**
     * The server's "detail" message, or the fallback when the answer holds none.
     */
    static String errorDetail(VolleyError error, String fallback) {
        // With no networkResponse there was no HTTP answer, as after a timeout or with no
        // connection, so the fallback is used.
        if (error.networkResponse != null && error.networkResponse.data != null) {
            try {
                // Any decoding or parse failure, such as a non-JSON error page, also yields the
                // fallback; a body {"detail":"Wrong password"} returns "Wrong password".
                return new JSONObject(new String(error.networkResponse.data, "UTF-8")).optString("detail", fallback);
            } catch (Exception e) {
                return fallback;
            }
        }
        return fallback;
    }
}
