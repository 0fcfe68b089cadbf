/*
 * Tests the progress screen, which fetches an agent's submitted serials, lists them with three
 * counts and writes them to a PDF report. Before each test an agent is saved, four serials are
 * posted for that agent and one for another ID, and the screen is opened. fetch clicks the fetch
 * button and runs the main looper until the list and all three count views are ready.
 */
package com.example.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProgressActivityTest {
    @Rule
    public BackOfficeRule backOffice = new BackOfficeRule();

    private progress activity;

    @Before
    public void openAsAgentWithSerials() throws Exception {
        BackOfficeRule.saveLoggedInAgent("22334455");
        // three serials the back office has reviewed (stubs/review.csv) and one it has not
        for (String serialNumber : new String[]{"89254012345678901234", "89254012345678901235",
                "89254012345678901236", "89254099999999999999"}) {
            // Serials go straight to the back office through NetworkUtils, and each post waits for
            // its answer before the next one is sent.
            BackOfficeRule.post(Urls.URL_SERIAL, "serial", serialNumber, "Id_no", "22334455");
        }
        // This serial belongs to another agent, so the fetch must leave it out and the list holds
        // only the four above.
        BackOfficeRule.post(Urls.URL_SERIAL, "serial", "89254012345678901237", "Id_no", "11111111");
        activity = Robolectric.buildActivity(progress.class).setup().get();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void fetch() throws InterruptedException {
        activity.findViewById(R.id.buttonfetchdata).performClick();
        BackOfficeRule.idleUntil(() -> ((ListView) activity.findViewById(R.id.lst)).getAdapter() != null
                && activity.findViewById(R.id.textView).getVisibility() == View.VISIBLE
                && activity.findViewById(R.id.textView2).getVisibility() == View.VISIBLE
                && activity.findViewById(R.id.textView3).getVisibility() == View.VISIBLE);
    }

    @Test
    public void fetchShowsSerialsAndCounts() throws Exception {
        fetch();
        assertEquals("ID: 22334455", text(R.id.tvshowdata));
        ListView list = activity.findViewById(R.id.lst);
        assertEquals(4, list.getAdapter().getCount());
        // Each entry reads as its position, the serial and a number. The serial the back office
        // has not reviewed shows 0.
        assertEquals("1) - 89254012345678901234 - 50", list.getAdapter().getItem(0));
        assertEquals("4) - 89254099999999999999 - 0", list.getAdapter().getItem(3));
        // The PDF labels these counts Quality, Not Quality and No Match. They add up to 3 while
        // the list has 4 entries, so one listed serial falls under none of them.
        assertEquals(": 2", text(R.id.textView));
        assertEquals(": 1", text(R.id.textView2));
        assertEquals(": 0", text(R.id.textView3));
    }

    @Test
    public void downloadWritesPdfReport() throws Exception {
        fetch();
        activity.findViewById(R.id.button2).performClick();

        String date = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
        // The report goes to BAS_Reports under the public Downloads folder. Its name is built from
        // today's date in yyyy-MM-dd form and the agent ID.
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "BAS_Reports/BAS_Report_" + date + "_22334455.pdf");
        PdfReader reader = new PdfReader(file.getPath());
        // Only the first page is read, so every expected line must fit on it.
        String pdf = PdfTextExtractor.getTextFromPage(reader, 1);
        reader.close();
        for (String line : new String[]{"BAS DATA REPORT", "User ID: 22334455", "Quality: 2", "Not Quality: 1",
                "No Match: 0", "1) - 89254012345678901234 - 50", "4) - 89254099999999999999 - 0"}) {
            assertTrue(line, pdf.contains(line));
        }
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void downloadWithNothingFetchedWarns() {
        activity.findViewById(R.id.button2).performClick();
        // With nothing fetched, the warning comes on the click itself, so no wait is needed.
        assertEquals("No data to download", ShadowToast.getTextOfLatestToast());
    }
}
