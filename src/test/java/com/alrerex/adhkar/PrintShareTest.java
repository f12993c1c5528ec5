package com.alrerex.adhkar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@Config(shadows = PrintShareTest.RecordingPrintManager.class)
public class PrintShareTest extends AppTest {

    /** The system print service: keeps the name of each job handed to it. */
    @Implements(PrintManager.class)
    public static class RecordingPrintManager {
        static final List<String> jobs = new ArrayList<>();

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
            jobs.add(name);
            return null;
        }
    }

    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
    private static final String B64 = Base64.encodeToString(PNG, Base64.NO_WRAP);

    private Intent chosen() {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    }

    private String error(JSONObject reply) {
        return reply.optJSONObject("error").optString("message");
    }

    @Test
    public void printHtmlPrintsTheJobOnceThePageHasLoaded() throws Exception {
        launch(null);
        RecordingPrintManager.jobs.clear();
        JSONObject reply = call("AlrerexPrint", "printHtml", "{\"html\":\"<h1>أذكار</h1>\",\"jobName\":\"أذكار الصباح\"}");
        assertTrue(reply.getJSONObject("data").getBoolean("started"));
        WebView page = RecordingWebView.lastDataLoaded;
        assertNotEquals(bridge.getWebView(), page);
        assertEquals("<h1>أذكار</h1>", shadowOf(page).getLastLoadDataWithBaseURL().data);
        assertTrue(RecordingPrintManager.jobs.isEmpty());
        shadowOf(page).getWebViewClient().onPageFinished(page, "file:///android_asset/public/");
        assertEquals(List.of("أذكار الصباح"), RecordingPrintManager.jobs);

        assertEquals("empty html", error(call("AlrerexPrint", "printHtml", "{\"html\":\"\"}")));
    }

    @Test
    public void shareTextOpensTheChooserWithTheText() {
        launch(null);
        call("AlrerexShare", "shareText", "{\"text\":\"سبحان الله\"}");
        Intent send = chosen();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("سبحان الله", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shareFileSendsAReadableContentUri() throws Exception {
        launch(null);
        assertTrue(call("AlrerexShare", "shareFile",
            "{\"base64\":\"" + B64 + "\",\"name\":\"../my card.png\",\"mime\":\"image/png\",\"text\":\"أثر\"}")
            .getBoolean("success"));
        File file = new File(activity.getCacheDir(), "share/.._my_card.png");
        assertArrayEquals(PNG, Files.readAllBytes(file.toPath()));
        Intent send = chosen();
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals("content://com.alrerex.adhkar.fileprovider/share/.._my_card.png", uri.toString());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("أثر", send.getStringExtra(Intent.EXTRA_TEXT));
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(PNG, in.readAllBytes());
        }

        assertEquals("no data", error(call("AlrerexShare", "shareFile", "{\"name\":\"a.png\"}")));
    }

    @Test
    public void saveImageInsertsAPendingPngThenPublishesIt() throws Exception {
        launch(null);
        ShadowContentResolver media = shadowOf(activity.getContentResolver());
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        Uri item = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1");
        media.registerOutputStream(item, written);

        assertTrue(call("AlrerexShare", "saveImage", "{\"base64\":\"" + B64 + "\",\"name\":\"card.png\"}")
            .getBoolean("success"));
        ContentValues inserted = media.getInsertStatements().get(0).getContentValues();
        assertEquals("card.png", inserted.getAsString(MediaStore.Images.Media.DISPLAY_NAME));
        assertEquals("image/png", inserted.getAsString(MediaStore.Images.Media.MIME_TYPE));
        assertEquals(Environment.DIRECTORY_PICTURES + "/Alrerex", inserted.getAsString(MediaStore.Images.Media.RELATIVE_PATH));
        assertEquals(1, (int) inserted.getAsInteger(MediaStore.Images.Media.IS_PENDING));
        assertArrayEquals(PNG, written.toByteArray());
        assertEquals(item, media.getUpdateStatements().get(0).getUri());
        assertEquals(0, (int) media.getUpdateStatements().get(0).getContentValues().getAsInteger(MediaStore.Images.Media.IS_PENDING));

        assertEquals("no data", error(call("AlrerexShare", "saveImage", "{}")));
    }
}
