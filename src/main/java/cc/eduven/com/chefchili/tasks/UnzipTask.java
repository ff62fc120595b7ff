/*
 * Unpacks on a background thread, then reports on the main thread by finishing the given activity
 * with a result. Entries are written under targetDir by their stored names, creating folders as
 * needed and overwriting existing files. Success needs at least one entry and no IOException. A
 * failure part-way through leaves the files already written in place.
 */
package cc.eduven.com.chefchili.tasks;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.eduven.cc.ketogenic.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unpacks a language pack's zip stream into the app's own storage, then finishes the loader activity:
 * RESULT_OK with the extras it was started with, or RESULT_CANCELED with a short message when the
 * stream is missing or not a readable zip.
 */
public class UnzipTask extends AsyncTask<Void, Void, Boolean> {

    private final Activity activity;
    private final InputStream inputStream;
    private final Bundle extras;
    private final File targetDir;

    /**
     * @param targetDir where the entries go; null means files/&lt;path part&gt; of the app's storage
     */
    public UnzipTask(Activity activity, InputStream inputStream, Bundle extras, File targetDir) {
        this.activity = activity;
        this.inputStream = inputStream;
        this.extras = extras;
        // extras must not be null when targetDir is null, because the path part is read from it.
        // Example: a path part of "fr" unpacks into files/fr.
        this.targetDir = targetDir != null ? targetDir
                : new File(activity.getFilesDir(), extras.getString("sp_selected_app_language_path_part", ""));
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        if (inputStream == null) {
            return false;
        }
        int entries = 0;
        byte[] buffer = new byte[8192];
        // Closing the ZipInputStream also closes the given stream, so the caller cannot reuse that
        // stream afterwards.
        try (ZipInputStream zip = new ZipInputStream(inputStream)) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                entries++;
                // Entry names are used as given, so a name that contains folders creates those
                // folders under targetDir.
                File file = new File(targetDir, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                // Some zips list files without listing their folders first, so the parent folders
                // are made for every file.
                file.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(file)) {
                    // Copies up to 8192 bytes at a time until read returns -1 at the end of the
                    // entry.
                    for (int n = zip.read(buffer); n > 0; n = zip.read(buffer)) {
                        out.write(buffer, 0, n);
                    }
                }
            }
        } catch (IOException e) {
            // Any read or write error stops the unpack and reports failure.
            e.printStackTrace();
            return false;
        }
        // A stream that is not a zip reads as one without entries.
        return entries > 0;
    }

    @Override
    protected void onPostExecute(Boolean unpacked) {
        // The extras are passed back, so the caller gets what it sent, such as the path part.
        if (unpacked) {
            activity.setResult(Activity.RESULT_OK, new Intent().putExtras(extras));
        } else {
            Toast.makeText(activity, R.string.msg_language_pack_failed, Toast.LENGTH_SHORT).show();
            activity.setResult(Activity.RESULT_CANCELED);
        }
        // Finishes in both cases, so the activity must still be alive when the task ends.
        activity.finish();
    }
}
