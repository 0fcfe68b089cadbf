/*
 * Shows a user's records and three counts fetched from a server, and exports them to a PDF in the
 * public Downloads folder. The fetch button checks connectivity and then starts four independent
 * GET requests, each keyed by the "user_id" stored in SecurePreferences. One request fills
 * dataList and the ListView; the other three reveal and fill three text views. The download button
 * builds the PDF from dataList and from whichever of those views are visible, so the report
 * reflects only responses that have already arrived. On Android 10 and later the export runs
 * directly, while earlier versions first request storage write permission through PermissionUtils.
 */
package com.example.registration;

import android.Manifest;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.example.registration.utils.NetworkUtils;
import com.example.registration.utils.PermissionUtils;
import com.example.registration.utils.ToastUtils;
import com.google.android.material.button.MaterialButton;
import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Document;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.pdf.draw.LineSeparator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class progress extends AppCompatActivity {
    private static final String TAG = "ProgressActivity";

    /**
     * A fetch callback makes each of the three count views visible only after it receives a
     * non-empty result. exportDataToPdf then uses that visibility to mean a value is present.
     */
    private TextView textViewQuality, textViewNotQuality, textViewNoMatch, textViewdatashow;
    private ListView listView;
    private MaterialButton buttonFetch, buttonDownload;
    private ProgressBar progressBar;

    private SecurePreferences securePreferences;
    private NetworkUtils networkUtils;

    private ArrayList<String> qualityList = new ArrayList<>();
    /**
     * Rows formatted as "n) - name - amt". This list backs the ListView's adapter and is also the
     * PDF's source, and the download button refuses to export while it is empty.
     */
    private ArrayList<String> dataList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_progress);

        // Initialize utilities
        securePreferences = SecurePreferences.getInstance(this);
        networkUtils = NetworkUtils.getInstance(this);

        // Initialize views
        textViewdatashow = findViewById(R.id.tvshowdata);
        textViewQuality = findViewById(R.id.textView);
        textViewNotQuality = findViewById(R.id.textView2);
        textViewNoMatch = findViewById(R.id.textView3);
        listView = findViewById(R.id.lst);
        buttonFetch = findViewById(R.id.buttonfetchdata);
        buttonDownload = findViewById(R.id.button2);
        progressBar = findViewById(R.id.progressBar2);

        // The four requests start back to back, and their callbacks can arrive in any order. Only
        // fetchData hides the progress bar, so the bar tracks the list request alone.
        buttonFetch.setOnClickListener(v -> {
            // Checked once here, so none of the four requests starts without a network.
            if (!networkUtils.isNetworkAvailable()) {
                ToastUtils.showErrorToast(this, "No internet connection available");
                return;
            }

            progressBar.setVisibility(View.VISIBLE);
            fetchData();
            fetchQuality();
            fetchNotQuality();
            fetchNoMatch();
        });

        buttonDownload.setOnClickListener(v -> {
            // An empty list means no list fetch has succeeded yet, or the last one returned no
            // rows, so there is nothing to export.
            if (dataList.isEmpty()) {
                ToastUtils.showWarningToast(this, "No data to download");
                return;
            }

            // From API 29 (Q) the export proceeds without asking for WRITE_EXTERNAL_STORAGE. Below
            // that level the permission must be granted first.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                try {
                    exportDataToPdf();
                } catch (IOException e) {
                    Log.e(TAG, "Error exporting data", e);
                    ToastUtils.showErrorToast(this, "Error exporting data");
                }
            } else {
                String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                // On grant the callback runs the same export as the Q branch. On denial it
                // separates a permanent denial, which only system settings can undo, from an
                // ordinary one that just gets a toast.
                PermissionUtils.requestPermissions(this, permissions, new PermissionUtils.PermissionCallback() {
                    @Override
                    public void onPermissionGranted() {
                        try {
                            exportDataToPdf();
                        } catch (IOException e) {
                            Log.e(TAG, "Error exporting data", e);
                            ToastUtils.showErrorToast(progress.this, "Error exporting data");
                        }
                    }

                    @Override
                    public void onPermissionDenied(List<String> deniedPermissions) {
                        if (PermissionUtils.isPermissionPermanentlyDenied(progress.this,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            showPermissionSettingsDialog();
                        } else {
                            ToastUtils.showErrorToast(progress.this,
                                    "Storage permission is required to download data");
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes the system's permission result on to PermissionUtils, which received the
        // grant/deny callback in the download handler.
        PermissionUtils.handlePermissionResult(requestCode, permissions, grantResults);
    }

    /**
     * Shown only after a permanent denial. The positive button sends the user to the app's
     * settings page, where storage permission can be turned on.
     */
    private void showPermissionSettingsDialog() {
        new AlertDialog.Builder(this)
                .setMessage("Storage permission is required. Please enable it in app settings.")
                .setPositiveButton("Open Settings", (dialog, which) -> PermissionUtils.openAppSettings(this))
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * With an empty id this method toasts and hides the progress bar itself, because no request
     * callback will run to do it. On success it rebuilds dataList from the "result" array, turning
     * the first item's "name" S1 and "amt" 50 into "1) - S1 - 50". The bar is hidden before
     * parsing, so it is also gone when parsing fails.
     */
    private void fetchData() {
        String userId = securePreferences.getString("user_id", "");

        if (TextUtils.isEmpty(userId)) {
            ToastUtils.showErrorToast(this, "User ID not found");
            progressBar.setVisibility(View.GONE);
            return;
        }

        // The id is trimmed for the URL but shown untrimmed on screen.
        String url = "http://203.0.113.10:8080/portal/tech/fetch2.php?id=" + userId.trim();
        textViewdatashow.setText("ID: " + userId);

        networkUtils.makeGetRequest(url, new NetworkUtils.ApiResponseListener() {
            @Override
            public void onSuccess(JSONObject response) {
                progressBar.setVisibility(View.GONE);

                try {
                    JSONArray dataArray = response.getJSONArray("result");
                    // Cleared before refilling, so repeated fetches replace the rows instead of
                    // appending to them. A JSONException partway through leaves only the rows
                    // parsed before it, and the adapter is then not reset.
                    dataList.clear();

                    for (int i = 0; i < dataArray.length(); i++) {
                        JSONObject item = dataArray.getJSONObject(i);
                        String serial = item.getString("name");
                        String amount = item.getString("amt");
                        // i + 1 makes the numbering start at 1.
                        dataList.add((i + 1) + ") - " + serial + " - " + amount);
                    }

                    ArrayAdapter<String> adapter = new ArrayAdapter<>(progress.this,
                            android.R.layout.simple_list_item_1, dataList);
                    listView.setAdapter(adapter);

                } catch (JSONException e) {
                    Log.e(TAG, "Error parsing data response", e);
                    ToastUtils.showErrorToast(progress.this, "Error parsing data");
                }
            }

            @Override
            public void onError(String errorMessage) {
                progressBar.setVisibility(View.GONE);
                ToastUtils.showErrorToast(progress.this, "Error: " + errorMessage);
            }
        });
    }

    /**
     * Returns silently on an empty id, because fetchData already reports that case. Only the first
     * element of "result" is read. An empty array leaves the view as it was, and network or parse
     * errors are only logged, so the count simply stays hidden.
     */
    private void fetchQuality() {
        String userId = securePreferences.getString("user_id", "");
        if (TextUtils.isEmpty(userId)) return;

        String url = "http://203.0.113.10:8080/portal/tech/quality.php?id=" + userId.trim();

        networkUtils.makeGetRequest(url, new NetworkUtils.ApiResponseListener() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    JSONArray resultArray = response.getJSONArray("result");
                    if (resultArray.length() > 0) {
                        JSONObject resultObj = resultArray.getJSONObject(0);
                        String quality = resultObj.getString("quality");
                        textViewQuality.setVisibility(View.VISIBLE);
                        // The ": " prefix is stripped again when exportDataToPdf copies this value
                        // into the report.
                        textViewQuality.setText(": " + quality);
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "Error parsing quality response", e);
                }
            }

            @Override
            public void onError(String errorMessage) {
                Log.e(TAG, "Error fetching quality: " + errorMessage);
            }
        });
    }

    /**
     * Same flow as fetchQuality, reading the "not_quality" key into its own view.
     */
    private void fetchNotQuality() {
        String userId = securePreferences.getString("user_id", "");
        if (TextUtils.isEmpty(userId)) return;

        String url = "http://203.0.113.10:8080/portal/tech/not_quality.php?id=" + userId.trim();

        networkUtils.makeGetRequest(url, new NetworkUtils.ApiResponseListener() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    JSONArray resultArray = response.getJSONArray("result");
                    if (resultArray.length() > 0) {
                        JSONObject resultObj = resultArray.getJSONObject(0);
                        String notQuality = resultObj.getString("not_quality");
                        textViewNotQuality.setVisibility(View.VISIBLE);
                        textViewNotQuality.setText(": " + notQuality);
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "Error parsing not quality response", e);
                }
            }

            @Override
            public void onError(String errorMessage) {
                Log.e(TAG, "Error fetching not quality: " + errorMessage);
            }
        });
    }

    /**
     * Same flow as fetchQuality, reading the "no_match" key into its own view.
     */
    private void fetchNoMatch() {
        String userId = securePreferences.getString("user_id", "");
        if (TextUtils.isEmpty(userId)) return;

        String url = "http://203.0.113.10:8080/portal/tech/no_match.php?id=" + userId.trim();

        networkUtils.makeGetRequest(url, new NetworkUtils.ApiResponseListener() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    JSONArray resultArray = response.getJSONArray("result");
                    if (resultArray.length() > 0) {
                        JSONObject resultObj = resultArray.getJSONObject(0);
                        String noMatch = resultObj.getString("no_match");
                        textViewNoMatch.setVisibility(View.VISIBLE);
                        textViewNoMatch.setText(": " + noMatch);
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "Error parsing no match response", e);
                }
            }

            @Override
            public void onError(String errorMessage) {
                Log.e(TAG, "Error fetching no match: " + errorMessage);
            }
        });
    }

    /**
     * Writes an A4 PDF to Downloads/BAS_Reports named "BAS_Report_<yyyy-MM-dd>_<user id>.pdf", so
     * a user with id 42 gets "BAS_Report_<date>_42.pdf". Two exports by the same user on the same
     * day target the same name, and the FileOutputStream replaces the earlier file. Failures in
     * the body, including the directory error, land in the method's own catch, which hides the
     * progress bar and shows the message in a toast.
     */
    private void exportDataToPdf() throws IOException {
        String userid = securePreferences.getString("user_id", "");
        String username = securePreferences.getString("user_name", "");

        progressBar.setVisibility(View.VISIBLE);
        Document document = new Document(PageSize.A4);

        try {
            String currentDate = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
            String currentTimestamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());

            File directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "BAS_Reports");

            // mkdirs creates BAS_Reports and any missing parents. The export aborts only when the
            // folder is absent and cannot be created.
            if (!directory.exists() && !directory.mkdirs()) {
                throw new IOException("Failed to create directory");
            }

            String fileName = "BAS_Report_" + currentDate + "_" + userid + ".pdf";
            File file = new File(directory, fileName);
            // The writer must be attached before open(). Everything added afterwards is written
            // through it to the file.
            PdfWriter.getInstance(document, new FileOutputStream(file));

            document.open();

            // Add metadata
            document.addAuthor("BAS App");
            document.addCreator("ACME");
            document.addCreationDate();
            document.addTitle("BAS Report - " + currentDate);

            // Create border line
            LineSeparator line = new LineSeparator();
            // An alpha of 68 out of 255 gives a faint black rule. The same separator is added
            // twice, above and below the statistics.
            line.setLineColor(new BaseColor(0, 0, 0, 68));

            // Add heading
            Paragraph title = new Paragraph("BAS DATA REPORT\n");
            title.setAlignment(Paragraph.ALIGN_CENTER);
            document.add(title);

            // Add date
            Paragraph dateInfo = new Paragraph("Report Date: " + currentDate + "\n\n");
            dateInfo.setAlignment(Paragraph.ALIGN_CENTER);
            document.add(dateInfo);

            // Add border line
            document.add(line);

            // Add user information
            Paragraph userInfo = new Paragraph("\nUser ID: " + userid + "\n");
            // The phone line comes from the stored "user_name" value and appears only when that
            // value is non-empty.
            if (!TextUtils.isEmpty(username)) {
                userInfo.add("User Phone: " + username + "\n");
            }
            userInfo.add("\n");
            document.add(userInfo);

            // Add statistics
            if (textViewQuality.getVisibility() == View.VISIBLE) {
                Paragraph qualityInfo = new Paragraph("Quality: " + textViewQuality.getText().toString().replace(": ", "") + "\n");
                document.add(qualityInfo);
            }
            if (textViewNotQuality.getVisibility() == View.VISIBLE) {
                Paragraph notQualityInfo = new Paragraph("Not Quality: " + textViewNotQuality.getText().toString().replace(": ", "") + "\n");
                document.add(notQualityInfo);
            }
            if (textViewNoMatch.getVisibility() == View.VISIBLE) {
                Paragraph noMatchInfo = new Paragraph("No Match: " + textViewNoMatch.getText().toString().replace(": ", "") + "\n\n");
                document.add(noMatchInfo);
            }

            // Add border line
            document.add(line);

            // Add data title
            Paragraph dataTitle = new Paragraph("\nSERIAL NUMBERS:\n\n");
            document.add(dataTitle);

            // Add data content
            Paragraph dataContent = new Paragraph();
            // Rows are written in list order as one paragraph, one row per line.
            for (String s : dataList) {
                dataContent.add(s + "\n");
            }
            document.add(dataContent);

            // close() completes the PDF file. Until then the file on disk is unfinished, which is
            // why the success toast and dialog come after it.
            document.close();
            progressBar.setVisibility(View.GONE);
            ToastUtils.showSuccessToast(this, "File Downloaded Successfully");

            // Show open file dialog
            new AlertDialog.Builder(this)
                    .setMessage("File Downloaded Successfully. Please check your Downloads Folder")
                    .setPositiveButton("Open", (dialog, which) -> {
                        // Opens the system downloads view rather than the new file itself.
                        Intent intent = new Intent("android.intent.action.VIEW_DOWNLOADS");
                        intent.putExtra("CONTENT_TYPE", "*/*");
                        startActivity(intent);
                    })
                    .setNegativeButton("Cancel", null)
                    .show();
        } catch (Exception e) {
            progressBar.setVisibility(View.GONE);
            Log.e(TAG, "Error exporting data to PDF", e);
            ToastUtils.showErrorToast(this, "Error creating PDF: " + e.getMessage());
        }
    }

    /**
     * Trims each element and joins them with commas, so {" a", "b "} gives "a,b". An empty array
     * returns "" early, because deleteCharAt on an empty builder would throw. A null element
     * throws NullPointerException at trim.
     */
    private String toCSV(String[] array) {
        if (array.length == 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (String s : array) {
            sb.append(s.trim()).append(",");
        }
        // Removes the trailing comma left by the loop.
        return sb.deleteCharAt(sb.length() - 1).toString();
    }
}
