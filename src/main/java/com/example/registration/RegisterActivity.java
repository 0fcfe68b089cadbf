/*
 * Drives a registration screen: on creation it fetches a flat list of van records, each pairing a
 * van name with a location name, and fills the van dropdown with the distinct van names. Picking
 * or typing a listed van sets selectedVanName and rebuilds the location dropdown from only the
 * records with that van name. Leaving the van field with an unlisted name clears both fields. On
 * the register button, registerUser validates the fields in a fixed order, saves company and van
 * to secure preferences and posts the form; on a success reply it opens the login screen and
 * closes this one.
 */
package com.example.registration;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.example.registration.utils.NetworkUtils;
import com.example.registration.utils.ToastUtils;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends AppCompatActivity {
    private static final String TAG = "RegisterActivity";

    //defining view objects
    private TextInputEditText inputFullName, inputIdNumber, inputPhoneNumber, inputMobiGo;
    /**
     * These AutoCompleteTextViews act as dropdowns; only the van and location lists come from the
     * server.
     */
    private AutoCompleteTextView spinnerCompany, spinnerVan, spinnerLocation;
    private MaterialButton btnRegister;
    private TextView alreadyHaveAccount;
    private ProgressBar progressBar;

    private SecurePreferences securePreferences;
    private NetworkUtils networkUtils;

    /**
     * vans holds each distinct van name once, in first-seen order; vansData keeps every raw
     * record, including repeated van names with different locations, and is what
     * updateLocationsForVan scans.
     */
    private ArrayList<String> vans = new ArrayList<>();
    private ArrayList<String> locations = new ArrayList<>();
    private ArrayList<JSONObject> vansData = new ArrayList<>(); // To store full van data
    /**
     * Set only when the van text matches an entry in vans, by click or on losing focus, and reset
     * to null when unlisted text is rejected; registerUser sends this rather than the field's raw
     * text.
     */
    private String selectedVanName = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        // Initialize secure preferences
        securePreferences = SecurePreferences.getInstance(this);

        // Initialize network utilities
        networkUtils = NetworkUtils.getInstance(this);

        // Getting view objects from the layout file
        inputMobiGo = findViewById(R.id.inputUsername2);
        inputFullName = findViewById(R.id.inputUsername);
        inputIdNumber = findViewById(R.id.inputEmail);
        inputPhoneNumber = findViewById(R.id.phone);
        spinnerCompany = findViewById(R.id.spinner);
        spinnerVan = findViewById(R.id.spinner1);
        spinnerLocation = findViewById(R.id.spinner2);
        btnRegister = findViewById(R.id.btnRegister);
        alreadyHaveAccount = findViewById(R.id.alreadyHaveAccount);
        progressBar = findViewById(R.id.progressBar);

        // Setting up the company dropdown
        String[] texts = {"acme"};
        // The company list is fixed to one entry; registerUser does not check company for
        // emptiness, so whatever text the field holds, possibly empty, is saved and sent.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_dropdown_item_1line, texts);
        spinnerCompany.setAdapter(adapter);

        // Load vans and locations from API
        loadVansAndLocations();

        // Login activity if this account already exists
        alreadyHaveAccount.setOnClickListener(v -> {
            // finish removes this screen from the back stack, so Back from the login screen does
            // not return here.
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        });

        // Performing action on register button click
        btnRegister.setOnClickListener(v -> {
            // The van load in onCreate has no such check; a failed load is reported only through
            // its onError toast.
            if (!networkUtils.isNetworkAvailable()) {
                ToastUtils.showErrorToast(this, "No internet connection available");
                return;
            }
            registerUser();
        });
    }

    private void loadVansAndLocations() {
        // Expects a JSON object with a "vans" array whose elements carry "van_name" and
        // "loc_name"; only "van_name" is read here, "loc_name" is read later in
        // updateLocationsForVan.
        networkUtils.makeGetRequest(Urls.URL_POPULATE_VANS, new NetworkUtils.ApiResponseListener() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    JSONArray vansArray = response.getJSONArray("vans");
                    // Clearing first keeps the lists from accumulating repeats if this load runs
                    // more than once.
                    vans.clear();
                    vansData.clear();

                    // Track unique van names in the order they arrive
                    ArrayList<String> uniqueVans = new ArrayList<>();

                    for (int i = 0; i < vansArray.length(); i++) {
                        JSONObject van = vansArray.getJSONObject(i);
                        String vanName = van.getString("van_name");
                        vansData.add(van);
                        // Example: records (V1,A), (V1,B), (V2,A) give vansData three records but
                        // uniqueVans [V1, V2].
                        if (!uniqueVans.contains(vanName)) {
                            uniqueVans.add(vanName);
                        }
                    }

                    vans.addAll(uniqueVans);

                    // Set up custom adapter for van autocomplete
                    CustomVanAdapter vanAdapter = new CustomVanAdapter(RegisterActivity.this, vans);
                    spinnerVan.setAdapter(vanAdapter);
                    // A threshold of 1 opens suggestions after one typed character; the drop-down
                    // height is in pixels.
                    spinnerVan.setThreshold(1);
                    spinnerVan.setDropDownHeight(600);

                    spinnerVan.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // The error-clearing cast below assumes the field sits two levels
                            // inside a TextInputLayout; any other layout makes it throw
                            // ClassCastException.
                            String selectedVan = vanAdapter.getItem(position);
                            // Clear error if any
                            ((TextInputLayout)spinnerVan.getParent().getParent()).setError(null);

                            // updateLocationsForVan clears the location text, so choosing a van
                            // always resets any chosen location.
                            if (selectedVan != null) {
                                updateLocationsForVan(selectedVan);
                                selectedVanName = selectedVan;
                            }
                        }
                    });

                    // Add focus change listener for van input
                    spinnerVan.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View v, boolean hasFocus) {
                            // Runs only when focus leaves the field, so typed text is judged once
                            // rather than on every keystroke.
                            if (!hasFocus) {
                                String enteredText = spinnerVan.getText().toString().trim();
                                // Matching is exact and case-sensitive after trimming: typing "v1"
                                // when the list holds "V1" is rejected and clears the van, the
                                // location text and the location list. Empty text skips the first
                                // branch and, unless some van name is itself empty, the second
                                // too, so selectedVanName keeps its earlier value.
                                if (!vans.contains(enteredText) && !enteredText.isEmpty()) {
                                    ((TextInputLayout)spinnerVan.getParent().getParent()).setError("Please select a valid van from the list");
                                    // Passing false to setText stops the change from filtering and
                                    // opening the dropdown.
                                    spinnerVan.setText("", false);
                                    selectedVanName = null;
                                    spinnerLocation.setText("", false);
                                    ArrayAdapter<String> emptyAdapter = new ArrayAdapter<>(RegisterActivity.this,
                                            android.R.layout.simple_dropdown_item_1line,
                                            new ArrayList<>());
                                    spinnerLocation.setAdapter(emptyAdapter);
                                } else if (vans.contains(enteredText) && !enteredText.equals(selectedVanName)) {
                                    updateLocationsForVan(enteredText);
                                    selectedVanName = enteredText;
                                }
                            }
                        }
                    });

                    // Initialize empty location adapter
                    ArrayAdapter<String> emptyAdapter = new ArrayAdapter<>(RegisterActivity.this,
                            android.R.layout.simple_dropdown_item_1line, new ArrayList<>());
                    // Until a van is chosen the location dropdown offers nothing, which ties each
                    // location to a van.
                    spinnerLocation.setAdapter(emptyAdapter);

                } catch (JSONException e) {
                    // A malformed record ends the load: vansData may keep the records parsed
                    // before it, vans stays empty, and no new adapter or listener is installed.
                    Log.e(TAG, "Error parsing vans response", e);
                    ToastUtils.showErrorToast(RegisterActivity.this,
                            "Error loading vans and locations");
                }
            }

            @Override
            public void onError(String message) {
                // On a failed first load the van field gets no adapter or listeners, so
                // selectedVanName stays null and registration stops at the van check.
                ToastUtils.showErrorToast(RegisterActivity.this, "Error: " + message);
            }
        });
    }
    /**
     * Builds one van's location list by scanning every record in vansData, keeping each location
     * once in first-seen order. Example: records (V1,A), (V1,B), (V1,A), (V2,C) and selected V1
     * yield [A, B]; a van name absent from vansData yields an empty list.
     */
    private void updateLocationsForVan(String selectedVan) {
        ArrayList<String> filteredLocations = new ArrayList<>();

        try {
            for (JSONObject van : vansData) {
                String vanName = van.getString("van_name");

                // Only filter by van name
                if (vanName.equals(selectedVan)) {
                    String location = van.getString("loc_name");
                    if (!filteredLocations.contains(location)) {
                        filteredLocations.add(location);
                    }
                }
            }

            // Set up custom adapter for filtered locations
            CustomLocationAdapter locationAdapter = new CustomLocationAdapter(
                    RegisterActivity.this,
                    filteredLocations
            );

            // Replacing the adapter discards the previous van's locations; the click listener is
            // reattached on each call and only clears the field's error.
            spinnerLocation.setAdapter(locationAdapter);
            spinnerLocation.setDropDownHeight(400);

            spinnerLocation.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Clear any existing error
                    ((TextInputLayout)spinnerLocation.getParent().getParent()).setError(null);
                }
            });

            // Clear the current location text
            spinnerLocation.setText("", false);

        } catch (JSONException e) {
            // A record missing either key ends the scan before setAdapter, so the location adapter
            // and text stay as they were before this call.
            Log.e(TAG, "Error filtering locations for van", e);
            ToastUtils.showErrorToast(RegisterActivity.this, "Error filtering locations");
        }
    }

    /**
     * Validates in a fixed order (inputMobiGo, full name, ID, phone, van, location) and stops at
     * the first failure, so only one error shows at a time.
     */
    private void registerUser() {
        String mobi = inputMobiGo.getText().toString().trim();
        String name = inputFullName.getText().toString().trim();
        String Id_no = inputIdNumber.getText().toString().trim();
        String phone = inputPhoneNumber.getText().toString().trim();
        String company = spinnerCompany.getText().toString().trim();
        // The location is checked only for emptiness, not against the filtered list.
        String location = spinnerLocation.getText().toString().trim();

        // Input validation
        if (TextUtils.isEmpty(mobi)) {
            inputMobiGo.setError("Please enter MOBIGO NUMBER");
            inputMobiGo.requestFocus();
            return;
        }
        if (TextUtils.isEmpty(name)) {
            inputFullName.setError("Please enter full names");
            inputFullName.requestFocus();
            return;
        }
        if (TextUtils.isEmpty(Id_no)) {
            inputIdNumber.setError("Please enter your ID number");
            inputIdNumber.requestFocus();
            return;
        }
        if (TextUtils.isEmpty(phone)) {
            inputPhoneNumber.setError("Please enter phone number");
            inputPhoneNumber.requestFocus();
            return;
        }

        // Simple validation just for van
        if (selectedVanName == null || TextUtils.isEmpty(selectedVanName)) {
            ToastUtils.showErrorToast(this, "Please select a van from the list");
            return;
        }

        if (TextUtils.isEmpty(location)) {
            ((TextInputLayout)spinnerLocation.getParent().getParent()).setError("Please select a location");
            spinnerLocation.requestFocus();
            return;
        }

        // Every validation return happens before this, and both callbacks hide the bar again, so
        // it is not left visible.
        progressBar.setVisibility(View.VISIBLE);

        // Store company and van in secure preferences
        securePreferences.putString("company", company);
        securePreferences.putString("van", selectedVanName);

        // Creating request parameters
        Map<String, String> params = new HashMap<>();
        params.put("mobi", mobi);
        params.put("Id_no", Id_no);
        params.put("name", name);
        params.put("phone", phone);
        params.put("company", company);
        params.put("van", selectedVanName);
        params.put("loc", location);

        // Making registration request
        networkUtils.makePostRequest(Urls.URL_REGISTER, params, new NetworkUtils.ApiResponseListener() {
            @Override
            public void onSuccess(JSONObject obj) {
                progressBar.setVisibility(View.GONE);
                try {
                    // Check for error value
                    if (!obj.getBoolean("error")) {
                        ToastUtils.showSuccessToast(RegisterActivity.this,
                                obj.getString("message"));

                        // Starting the login activity
                        startActivity(new Intent(getApplicationContext(), LoginActivity.class));
                        finish();
                    } else {
                        // The server's message is shown only on success; a failure reply gets this
                        // fixed text.
                        ToastUtils.showErrorToast(RegisterActivity.this,
                                "Registration failed");
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "Error parsing registration response", e);
                    ToastUtils.showErrorToast(RegisterActivity.this,
                            "Error processing server response");
                }
            }

            @Override
            public void onError(String message) {
                progressBar.setVisibility(View.GONE);
                ToastUtils.showErrorToast(RegisterActivity.this, message);
            }
        });
    }
}
