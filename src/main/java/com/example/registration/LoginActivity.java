/*
 * Signs a user in with an ID number and a phone number, or skips the form when a user id is
 * already stored. On start, checkLogin reads the stored id from SecurePreferences and goes
 * straight to the serial activity if one is there. Otherwise the login button checks connectivity,
 * validates both fields and posts them through NetworkUtils. A response with error false stores
 * six user fields and opens the serial activity; any other outcome leaves the form on screen with
 * a toast.
 */
package com.example.registration;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.example.registration.utils.NetworkUtils;
import com.example.registration.utils.ToastUtils;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {
    private static final String TAG = "LoginActivity";

    private TextInputEditText inputIdNumber, inputPhoneNumber;
    private MaterialButton btnLogin;
    private TextView textViewSignUp;
    private ProgressBar progressBar;
    private SecurePreferences securePreferences;
    private NetworkUtils networkUtils;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // Both helpers come from getInstance and are kept in fields for the button listener and
        // the response callback.
        securePreferences = SecurePreferences.getInstance(this);
        networkUtils = NetworkUtils.getInstance(this);

        // The view ids do not match the field names: inputEmail holds the ID number and
        // inputPassword holds the phone number.
        inputIdNumber = findViewById(R.id.inputEmail);
        inputPhoneNumber = findViewById(R.id.inputPassword);
        btnLogin = findViewById(R.id.btnlogin);
        textViewSignUp = findViewById(R.id.textViewSignUp);
        progressBar = findViewById(R.id.progressBar);

        // Runs before the listeners are set; if it finishes the activity, the form is never used.
        checkLogin();

        textViewSignUp.setOnClickListener(v -> {
            startActivity(new Intent(LoginActivity.this, RegisterActivity.class));
            // Finishing here means Back from the registration screen does not return to this form.
            finish();
        });

        btnLogin.setOnClickListener(v -> {
            hideKeyboard();
            // The connectivity check happens before validation, so an empty form with no network
            // shows only the network toast.
            if (!networkUtils.isNetworkAvailable()) {
                ToastUtils.showErrorToast(LoginActivity.this, "No internet connection available");
                return;
            }
            userLogin();
        });
    }

    /**
     * getCurrentFocus can be null when no view has focus, in which case the keyboard is left
     * alone.
     */
    private void hideKeyboard() {
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    private void checkLogin() {
        String userId = securePreferences.getString(Config.PREF_USER_ID, "");

        // Any non-empty stored id counts as logged in; the default of "" keeps a first run on the
        // form.
        if (!TextUtils.isEmpty(userId)) {
            Intent intent = new Intent(getApplicationContext(), serial.class);
            startActivity(intent);
            finish();
        }
    }

    private void userLogin() {
        String idNo = inputIdNumber.getText().toString().trim();
        String phone = inputPhoneNumber.getText().toString().trim();

        // The fields are checked in order and the first empty one gets the error and focus, so the
        // phone error appears only once an ID is entered.
        if (TextUtils.isEmpty(idNo)) {
            inputIdNumber.setError("Please enter your ID");
            inputIdNumber.requestFocus();
            return;
        }

        if (TextUtils.isEmpty(phone)) {
            inputPhoneNumber.setError("Please enter your phone number");
            inputPhoneNumber.requestFocus();
            return;
        }

        // Hidden again in both onSuccess and onError, so every response path clears the spinner.
        progressBar.setVisibility(View.VISIBLE);

        // apicall=login selects the login action, and the body carries the keys Id_no and phone.
        String url = "http://203.0.113.10:8080/registration/tech/Api.php?apicall=login";
        Map<String, String> params = new HashMap<>();
        params.put("Id_no", idNo);
        params.put("phone", phone);

        networkUtils.makePostRequest(url, params, new NetworkUtils.ApiResponseListener() {
            @Override
            public void onSuccess(JSONObject response) {
                progressBar.setVisibility(View.GONE);
                try {
                    // getBoolean throws JSONException if "error" is missing, which lands in the
                    // catch and shows the parsing toast.
                    boolean error = response.getBoolean("error");
                    if (!error) {
                        // Login successful
                        ToastUtils.showSuccessToast(LoginActivity.this, response.getString("message"));

                        // All six getString arguments are evaluated before saveUserData is called,
                        // so if any key is missing nothing is saved and no navigation happens.
                        JSONObject user = response.getJSONObject("user");

                        // Save user data
                        saveUserData(user.getString("Id_no"),
                                user.getString("name"),
                                user.getString("phone"),
                                user.getString("company"),
                                user.getString("van"),
                                user.getString("loc"));

                        // Navigate to serial activity
                        Intent intent = new Intent(getApplicationContext(), serial.class);
                        startActivity(intent);
                        // Finishing removes the login screen from the back stack once the user
                        // data is stored.
                        finish();
                    } else {
                        // Login failed
                        ToastUtils.showErrorToast(LoginActivity.this, "Invalid username or password");
                    }
                } catch (JSONException e) {
                    // A malformed response keeps the user on the form and logs the exception with
                    // its stack trace.
                    Log.e(TAG, "Error parsing login response", e);
                    ToastUtils.showErrorToast(LoginActivity.this, "Error processing server response");
                }
            }

            @Override
            public void onError(String message) {
                // The message from NetworkUtils is shown as it is.
                progressBar.setVisibility(View.GONE);
                ToastUtils.showErrorToast(LoginActivity.this, message);
            }
        });
    }

    /**
     * Each value is written under its own Config key; checkLogin relies on PREF_USER_ID being
     * written here.
     */
    private void saveUserData(String userId, String userName, String userPhone, String userCompany, String userVan, String userLocation) {
        securePreferences.putString(Config.PREF_USER_ID, userId);
        securePreferences.putString(Config.PREF_USER_NAME, userName);
        securePreferences.putString(Config.PREF_USER_PHONE, userPhone);
        securePreferences.putString(Config.PREF_USER_COMPANY, userCompany);
        securePreferences.putString(Config.PREF_USER_VAN, userVan);
        securePreferences.putString(Config.PREF_USER_LOCATION, userLocation);
    }
}
