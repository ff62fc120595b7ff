/*
 * Robolectric tests of the per-language ModuleLoader activities. runLoader finds
 * com.ev.language<name>.ModuleLoader by reflection, starts it with a language path part as the
 * "sp_selected_app_language_path_part" extra, and drives the main looper until it finishes. The
 * tests then check either the unpacked files/<part>/strings.txt, the OK result and the echoed
 * extra, or, for an unknown part, the cancel, the toast and that no folder was made.
 */
package com.ev;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ModuleLoaderTest {

    /**
     * Each row holds the loader's package suffix, the path part, and the exact text expected in
     * the unpacked strings.txt, less its newline.
     */
    private static final String[][] PACKS = {
            {"french", "fr", "Bonjour"}, {"german", "de", "Hallo"}, {"italian", "it", "Ciao"},
            {"japanese", "ja", "Konnichiwa"}, {"korean", "ko", "Annyeong"}, {"malay", "ms", "Selamat"},
            {"portuguese", "pt", "Ola"}, {"spanish", "es", "Hola"}, {"swahili", "sw", "Jambo"}};

    private static Activity runLoader(String language, String part) throws Exception {
        Intent intent = new Intent().putExtra("sp_selected_app_language_path_part", part);
        Class<? extends Activity> type = Class.forName("com.ev.language" + language + ".ModuleLoader").asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        // Allows up to 200 rounds of an idle plus a 10 ms sleep, about two seconds, before the
        // finishing assert fails.
        for (int i = 0; i < 200 && !activity.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(activity.isFinishing());
        return activity;
    }

    @Test
    public void eachLoaderUnpacksItsPackAndFinishesOk() throws Exception {
        for (String[] pack : PACKS) {
            Activity activity = runLoader(pack[0], pack[1]);
            File unpacked = new File(activity.getFilesDir(), pack[1] + "/strings.txt");
            // The file must hold exactly the greeting followed by one newline, read as UTF-8.
            assertEquals(pack[2] + "\n", new String(Files.readAllBytes(unpacked.toPath()), "UTF-8"));
            assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
            assertEquals(pack[1], shadowOf(activity).getResultIntent().getStringExtra("sp_selected_app_language_path_part"));
        }
    }

    @Test
    public void missingPackFinishesCanceledWithMessage() throws Exception {
        Activity activity = runLoader("malay", "xx");
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertNotNull(ShadowToast.getTextOfLatestToast());
        // An unknown part must leave no files/xx folder behind.
        assertTrue(!new File(activity.getFilesDir(), "xx").exists());
    }
}
