package com.example.registration;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.example.registration.utils.NetworkUtils;
import com.example.registration.utils.PermissionUtils;
import com.example.registration.utils.ToastUtils;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class serial extends AppCompatActivity {
    private static final String TAG = "SerialActivity";
    private static final int REQUEST_CAMERA_PERMISSION = 201;

    private FrameLayout cameraPreviewContainer;
    private CameraPreview cameraPreview;
    private ToneGenerator toneGenerator;
    private Vibrator vibrator;

    private TextInputEditText serialInput;
    private TextInputLayout serialLayout;
    private TextView txtInfo;
    private MaterialButton btnLogOut, submitButton, progressButton;
    private ProgressBar progressBar;

    private Camera camera;
    private BarcodeDetector barcodeDetector;
    private BarcodeProcessor barcodeProcessor;
    private String barcodeData;
    // Track if the camera has been properly released
    private boolean cameraReleased = true;

    private SecurePreferences securePreferences;
    private NetworkUtils networkUtils;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_serial);

        // Initialize utilities
        securePreferences = SecurePreferences.getInstance(this);
        networkUtils = NetworkUtils.getInstance(this);

        // Initialize audio feedback
        toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        // Find views
        cameraPreviewContainer = findViewById(R.id.camera_preview);
        serialInput = findViewById(R.id.serialtxt);
        serialLayout = findViewById(R.id.serialLayout);
        txtInfo = findViewById(R.id.txtInfo);
        btnLogOut = findViewById(R.id.logout);
        submitButton = findViewById(R.id.submit);
        progressButton = findViewById(R.id.floatingActionButton);
        progressBar = findViewById(R.id.progressBar);

        // Check login
        checkLogin();

        // Initialize camera
        initializeDetectorsAndSources();

        // Set up click listeners
        progressButton.setOnClickListener(v -> {
            startActivity(new Intent(this, progress.class));
        });

        submitButton.setOnClickListener(v -> {
            // Hide keyboard
            hideKeyboard();

            // Validate input
            String serialNumber = serialInput.getText().toString().trim();
            if (TextUtils.isEmpty(serialNumber)) {
                serialInput.setError("Please enter a serial number");
                serialInput.requestFocus();
                return;
            }

            // Remove any spaces from the serial number
            String cleanedSerial = serialNumber.replaceAll("\\s+", "");

            // Only the length and the "89254" prefix are enforced here, so characters after the
            // prefix are not checked to be digits.
            if (cleanedSerial.length() != Config.SERIAL_LENGTH || !cleanedSerial.startsWith("89254")) {
                serialInput.setError("Please enter a valid SIM serial (should start with 89254 and be 20 digits)");
                serialInput.requestFocus();
                return;
            }

            // Check network availability
            if (!networkUtils.isNetworkAvailable()) {
                ToastUtils.showErrorToast(this, "No internet connection available");
                return;
            }

            // Submit serial number
            submitSerialNumber(cleanedSerial);
        });

        btnLogOut.setOnClickListener(v -> {
            // Log out
            logout();
        });
    }

    private void hideKeyboard() {
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    private void checkLogin() {
        String id = securePreferences.getString("user_id", "");
        // finish() does not end onCreate. The camera setup and listeners below still run before
        // the activity closes.
        if (TextUtils.isEmpty(id)) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        } else {
            String name = securePreferences.getString("user_name", "");
            txtInfo.setText("Welcome\n" + name);
        }
    }

    private void initializeDetectorsAndSources() {
        Log.d(TAG, "Initializing camera and barcode detector");

        // Check camera permission
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {

            // Request permission using the PermissionUtils
            PermissionUtils.requestPermissions(
                    this,
                    new String[]{Manifest.permission.CAMERA},
                    new PermissionUtils.PermissionCallback() {
                        @Override
                        public void onPermissionGranted() {
                            setupCamera();
                        }

                        @Override
                        public void onPermissionDenied(List<String> deniedPermissions) {
                            ToastUtils.showErrorToast(serial.this, "Camera permission is required");
                        }
                    }
            );
            return;
        }

        setupCamera();
    }

    private void setupCamera() {
        try {
            // Release the detector and processor of an earlier setup
            if (barcodeDetector != null) {
                barcodeDetector.release();
            }
            if (barcodeProcessor != null) {
                barcodeProcessor.release();
                barcodeProcessor = null;
            }

            // Create barcode detector
            barcodeDetector = new BarcodeDetector.Builder(this)
                    .setBarcodeFormats(Barcode.ALL_FORMATS)
                    .build();

            // Check if barcode detector is operational
            if (!barcodeDetector.isOperational()) {
                Log.e(TAG, "Barcode detector is not operational");
                ToastUtils.showErrorToast(this, "Barcode detector initialization failed. Please restart the app.");
                return;
            }

            // Initialize camera
            camera = getCameraInstance();

            if (camera == null) {
                Log.e(TAG, "Failed to open camera");
                ToastUtils.showErrorToast(this, "Failed to open camera. Please restart the app.");
                return;
            }

            // Configure camera
            Camera.Parameters parameters = camera.getParameters();
            // Only a supported focus mode is set, because setParameters rejects unsupported
            // values.
            if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }
            camera.setParameters(parameters);

            // Create barcode processor with a result listener
            barcodeProcessor = new BarcodeProcessor(barcodeDetector, new BarcodeProcessor.BarcodeResultListener() {
                @Override
                public void onBarcodeDetected(Barcode barcode) {
                    // Barcode results are posted to the UI thread because handleBarcodeResult
                    // updates views and clicks the submit button.
                    runOnUiThread(() -> handleBarcodeResult(barcode));
                }

                @Override
                public void onBarcodeDetectionFailed() {
                    // Failed detections are ignored
                }
            });

            // Create camera preview
            cameraPreview = new CameraPreview(this, camera, barcodeProcessor);

            // Add preview to container
            cameraPreviewContainer.removeAllViews();
            cameraPreviewContainer.addView(cameraPreview);

            // Update camera state
            cameraReleased = false;

            Log.d(TAG, "Camera setup completed successfully");
        } catch (Exception e) {
            Log.e(TAG, "Error setting up camera: " + e.getMessage());
            ToastUtils.showErrorToast(this, "Error setting up camera: " + e.getMessage());
        }
    }


    /**
     * Camera.open() without an argument opens the first back-facing camera and returns null if
     * there is none. Failures such as the camera being in use are logged and also return null.
     */
    private Camera getCameraInstance() {
        Camera c = null;
        try {
            c = Camera.open();
        } catch (Exception e) {
            Log.e(TAG, "Error opening camera: " + e.getMessage());
        }
        return c;
    }


    private void handleBarcodeResult(Barcode barcode) {
        if (barcode == null) {
            return;
        }

        barcodeData = barcode.displayValue;

        // Clean up the serial number format first
        String processedSerial = cleanupSerialNumber(barcodeData);

        // Check if it's a valid SIM serial
        if (isValidSimSerial(processedSerial)) {
            serialLayout.setHint("");

            // Format according to 5-5-5-5 pattern if it is 20 characters long
            if (processedSerial.length() == Config.SERIAL_LENGTH) {
                StringBuilder formattedSerial = new StringBuilder();
                for (int i = 0; i < processedSerial.length(); i++) {
                    // Add space every 5 characters
                    if (i > 0 && i % 5 == 0 && i < processedSerial.length()) {
                        formattedSerial.append(' ');
                    }
                    formattedSerial.append(processedSerial.charAt(i));
                }
                processedSerial = formattedSerial.toString();
            }

            serialInput.setText(processedSerial);

            // Play a short tone
            toneGenerator.startTone(ToneGenerator.TONE_CDMA_PIP, 150);

            // Vibrate phone for tactile feedback
            if (vibrator != null && vibrator.hasVibrator()) {
                // The pattern has no initial delay, vibrates 100 ms, pauses 50 ms, then vibrates
                // 100 ms. The -1 means it does not repeat.
                long[] pattern = {0, 100, 50, 100};
                vibrator.vibrate(pattern, -1);
            }

            // Show a success toast
            ToastUtils.showSuccessToast(this, "Valid SIM serial detected");

            // Automatically trigger the submit button click for instant processing
            if (serialInput.getText().toString().replaceAll("\\s+", "").length() == Config.SERIAL_LENGTH) {
                submitButton.performClick();
            }
        }
    }

    /**
     * Cleanup the detected serial number - remove non-alphanumeric characters and extract 20-digit serial if possible
     * @param rawSerial The serial number as detected by the barcode scanner
     * @return A cleaned serial number, preferably 20 digits for SIM serials
     */
    private String cleanupSerialNumber(String rawSerial) {
        // Null or empty input yields "", which isValidSimSerial then rejects because it is shorter
        // than 10.
        if (rawSerial == null || rawSerial.isEmpty()) {
            return "";
        }

        // First remove all non-alphanumeric characters
        String cleaned = rawSerial.replaceAll("[^a-zA-Z0-9]", "").toUpperCase();

        // If it contains "89254", keep at most 20 characters starting there
        int start = cleaned.indexOf("89254");
        // The result starts at the first "89254" and holds at most SERIAL_LENGTH characters, so it
        // may be shorter when the code ends early. For example, "XX89254" followed by 17 digits
        // gives 22 characters, and SERIAL_LENGTH characters are taken from index 2.
        if (start >= 0) {
            return cleaned.length() > start + Config.SERIAL_LENGTH ? cleaned.substring(start, start + Config.SERIAL_LENGTH) : cleaned.substring(start);
        }

        // If it contains "89" followed by enough characters, extract 20 characters starting there
        int idx = cleaned.indexOf("89");
        // This fallback applies only when a full SERIAL_LENGTH characters follow the first "89".
        // Otherwise the whole cleaned string is returned.
        if (idx >= 0 && idx + Config.SERIAL_LENGTH <= cleaned.length()) {
            String prefix = cleaned.substring(idx, idx + 5);
            if (prefix.startsWith("89") || prefix.startsWith("892") || prefix.startsWith("8925")) {
                return cleaned.substring(idx, idx + Config.SERIAL_LENGTH);
            }
        }

        // For other types of barcodes, return as cleaned
        return cleaned;
    }

    /**
     * Function to determine if a serial number is likely a valid SIM card serial
     * @param serialNumber The serial number to check
     * @return true if the serial is likely a valid SIM serial, false otherwise
     */
    private boolean isValidSimSerial(String serialNumber) {
        // Strings with an "89254" prefix pass from 19 characters, letters included. Any other
        // string must be 19 or 20 digits starting with "89".
        if (serialNumber == null || serialNumber.length() < 10) {
            return false;
        }

        // First check for the specific SIM serial pattern starting with 89254
        if (serialNumber.startsWith("89254") && serialNumber.length() >= 19) {
            return true;
        }

        // Otherwise fall back to a general check: 19 or 20 digits starting with 89
        boolean isGenericSimFormat = serialNumber.matches("\\d{19,20}") && serialNumber.startsWith("89");

        return isGenericSimFormat;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Use our PermissionUtils to handle permission results
        PermissionUtils.handlePermissionResult(requestCode, permissions, grantResults);
    }

    /**
     * Missing stored user values are sent as empty strings. The progress bar shown here is hidden
     * in both the success and the error callback.
     */
    private void submitSerialNumber(String serialNumber) {
        // Show progress bar
        progressBar.setVisibility(View.VISIBLE);

        // Get user data from secure preferences
        String id = securePreferences.getString("user_id", "");
        String company = securePreferences.getString("user_company", "");
        String van = securePreferences.getString("user_van", "");

        // Prepare request parameters
        Map<String, String> params = new HashMap<>();
        params.put("serial", serialNumber);
        params.put("Id_no", id);
        params.put("company", company);
        params.put("van", van);

        // Make the API call
        networkUtils.makePostRequest("http://203.0.113.10:8080/registration/tech/ser.php", params, new NetworkUtils.ApiResponseListener() {
            @Override
            public void onSuccess(JSONObject response) {
                // Hide progress bar
                progressBar.setVisibility(View.GONE);

                // Clear the input field regardless of outcome
                serialInput.setText("");
                serialLayout.setHint("SERIAL NUMBER");

                // Display result in a dialog
                AlertDialog.Builder builder = new AlertDialog.Builder(serial.this);
                builder.setTitle("Serial Submission Result");

                // Build the message based on the response
                String message;
                String rawResponse = response.optString("raw_response", "");

                // Add the serial number being submitted
                message = "Serial: " + serialNumber + "\n\n";

                // Now check for success response
                if (rawResponse.contains("Serial submitted successfully") ||
                        response.optString("message", "").contains("Serial submitted successfully")) {

                    message += "Status: Success\n\n";
                    message += "Message: Serial submitted successfully";
                    ToastUtils.showSuccessToast(serial.this, "Serial submitted successfully");
                }
                // Check for duplicate serial
                else if (rawResponse.contains("Error: Serial already exists") ||
                        response.optString("message", "").contains("Serial already exists")) {

                    message += "Status: Failed\n\n";
                    message += "This serial number has already been submitted.";
                    ToastUtils.showWarningToast(serial.this, "Duplicate serial number");
                }
                // Check for account deactivated
                else if ((rawResponse.contains("account") && rawResponse.contains("deactivated")) ||
                        (response.optString("message", "").contains("account") &&
                                response.optString("message", "").contains("deactivated"))) {

                    message += "Status: Failed\n\n";
                    message += "Your account has been deactivated. Please contact your admin.";
                    ToastUtils.showErrorToast(serial.this, "Account deactivated");
                }
                // Handle any other error
                else {
                    message += "Status: Failed\n\n";
                    message += "Message: " + response.optString("message", "An error occurred");

                    // Add technical details if available and not empty
                    if (!TextUtils.isEmpty(rawResponse)) {
                        // Limit the response length to avoid extremely long dialogs
                        if (rawResponse.length() > 100) {
                            message += "\n\nDetails: " + rawResponse.substring(0, 100) + "...";
                        } else {
                            message += "\n\nDetails: " + rawResponse;
                        }
                    }
                    ToastUtils.showErrorToast(serial.this, "An error occurred");
                }

                // Set the message and show the dialog
                builder.setMessage(message);
                builder.setPositiveButton("OK", (dialog, which) -> {
                    // Just dismiss the dialog
                });

                AlertDialog dialog = builder.create();
                // The dialog is shown only while the activity is alive, since the response can
                // arrive after it has been closed.
                if (!isFinishing() && !isDestroyed()) {
                    dialog.show();
                }
            }

            @Override
            public void onError(String errorMessage) {
                // Hide progress bar
                progressBar.setVisibility(View.GONE);

                // Unlike onSuccess, this callback keeps the entered serial so it can be submitted
                // again.
                serialLayout.setHint("SERIAL NUMBER");

                ToastUtils.showErrorToast(serial.this, "Error: " + errorMessage);
            }
        });
    }

    private void logout() {
        securePreferences.clear();
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        releaseCamera();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Only reinitialize camera if it was previously released and may be used
        if (cameraReleased && ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            initializeDetectorsAndSources();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The camera must be released before cameraPreviewContainer is cleared, because
        // releaseCamera removes the preview from that container.
        releaseCamera();

        // Release other resources
        if (barcodeDetector != null) {
            barcodeDetector.release();
            barcodeDetector = null;
        }

        if (barcodeProcessor != null) {
            barcodeProcessor.release();
            barcodeProcessor = null;
        }

        if (toneGenerator != null) {
            toneGenerator.release();
            toneGenerator = null;
        }

        // Clear references to prevent memory leaks
        cameraPreviewContainer = null;
        vibrator = null;

        // Request garbage collection
        System.gc();
    }
    private void releaseCamera() {
        if (camera != null) {
            // Preview is stopped and the callback detached before release, so no frame is
            // delivered to a released camera.
            camera.stopPreview();
            camera.setPreviewCallback(null);
            camera.release();
            // Nulling the camera makes the second call, from onDestroy after onPause, do nothing.
            // cameraReleased becomes true only when a camera was actually held.
            camera = null;
            cameraReleased = true;
            Log.d(TAG, "Camera released");
        }

        // The preview is removed whether or not a camera was open, so a failed setup does not
        // leave a stale view in the container.
        if (cameraPreview != null) {
            cameraPreviewContainer.removeView(cameraPreview);
            cameraPreview = null;
        }
    }
}
