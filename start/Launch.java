/*
 * Runs as a single Robolectric test on a 411x891 dp screen with native graphics, so that drawing
 * the decor view yields a real bitmap. The back end is seeded and signed in before the activity is
 * built, so the server URLs and user that signIn writes to preferences already exist when the
 * activity starts. Every click is followed by settle, and all results go to standard output, each
 * section marked with "==".
 */
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.squareup.picasso.PicassoProvider;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import stubs.CommunityBackend;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: Android starts an activity, here Robolectric is the host. With the stand-ins of stubs/
 * running (the back end, signed in as -Duser), it launches the activity named by -Dactivity with the
 * string extras of -Dextras (key=value,key=value), lets it run, clicks the views named by -Dclick (ids,
 * comma separated, the first shown one each), then prints the texts the screen shows, a PNG screenshot,
 * the files the app wrote, the pushes the back end received and how the activity ended.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class Launch {

    @Test
    public void launch() throws Exception {
        // Android creates the manifest's content providers; Robolectric leaves that to its host.
        Robolectric.setupContentProvider(PicassoProvider.class);
        // The device's media player: every source plays for three seconds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        CommunityBackend backend = new CommunityBackend(new File("stubs/data/seed.json"));
        backend.signIn(RuntimeEnvironment.getApplication(), System.getProperty("user", "u_asha"));
        Intent intent = new Intent();
        // Pairs are split on commas and then at the first "=": a value cannot contain a comma, a
        // pair without "=" is skipped, and "a=b=c" gives key "a" the value "b=c".
        for (String pair : System.getProperty("extras", "").split(",")) {
            if (pair.contains("=")) {
                intent.putExtra(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
            }
        }
        // -Dactivity has no default, so without it Class.forName(null) throws before anything
        // launches.
        Class<? extends Activity> type = Class.forName(System.getProperty("activity")).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        settle(activity);
        for (String name : System.getProperty("click", "").split(",")) {
            // An empty name, from no -Dclick or a stray comma, and an id with no shown view are
            // both skipped without output.
            View view = name.isEmpty() ? null : findShown(activity.getWindow().getDecorView(),
                    activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
            if (view != null) {
                System.out.println("== click: " + name);
                view.performClick();
                settle(activity);
            }
        }

        System.out.println("== " + type.getName() + " shows:");
        printTexts(activity.getWindow().getDecorView());
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("  (message) " + ShadowToast.getTextOfLatestToast());
        }
        View root = activity.getWindow().getDecorView();
        // A decor view that was never laid out has zero size, and createBitmap throws on a zero
        // dimension, so no screenshot is taken then.
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("== screenshot: target/screenshot.png");
        }
        // The cut is the files directory's path length plus one for the separator, so
        // "<filesDir>/de/strings.txt" prints as "files/de/strings.txt".
        printFiles(activity.getFilesDir(), activity.getFilesDir().getPath().length() + 1);
        for (JSONObject push : backend.pushes()) {
            System.out.println("== push received: " + push);
        }
        System.out.println("== topic subscriptions: " + backend.subscriptions());
        Intent result = shadowOf(activity).getResultIntent();
        Bundle extras = result == null ? null : result.getExtras();
        System.out.println("== finished: " + activity.isFinishing() + ", result: "
                + resultName(shadowOf(activity).getResultCode()) + ", extras: " + (extras == null ? "none" : extras));
        backend.stop();
    }

    /**
     * Runs the main looper until the activity finishes or -Dwait milliseconds have passed.
     */
    private static void settle(Activity activity) throws InterruptedException {
        // -Dwait defaults to 2000 ms and counts wall-clock time from each call, so the launch and
        // every click each get their own full wait.
        long end = System.currentTimeMillis() + Long.getLong("wait", 2000);
        while (!activity.isFinishing() && System.currentTimeMillis() < end) {
            // Advances the paused looper's clock by 25 ms, running delayed posts, while the real
            // sleep lets work from other threads reach the queue.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            Thread.sleep(25);
        }
        // A final idle runs whatever is due now, including after the loop stopped because the
        // activity finished.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first, children in order: a hidden view prunes its whole subtree, and the first shown
     * match wins.
     */
    private static View findShown(View view, int id) {
        if (!view.isShown()) {
            return null;
        }
        if (view.getId() == id) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = findShown(((ViewGroup) view).getChildAt(i), id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        // Only non-empty texts of shown views print, in layout tree order, so hidden screens and
        // empty labels add nothing.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            printTexts(((ViewGroup) view).getChildAt(i));
        }
    }

    private static void printFiles(File dir, int cut) {
        // Recurses into subfolders but prints only files, so empty folders never appear.
        for (File file : dir.listFiles()) {
            if (file.isDirectory()) {
                printFiles(file, cut);
            } else {
                System.out.println("== file: files/" + file.getPath().substring(cut) + " (" + file.length() + " bytes)");
            }
        }
    }

    private static String resultName(int code) {
        // Codes other than RESULT_OK (-1) and RESULT_CANCELED (0) print as their number, so
        // RESULT_FIRST_USER prints as 1.
        return code == Activity.RESULT_OK ? "RESULT_OK" : code == Activity.RESULT_CANCELED ? "RESULT_CANCELED" : String.valueOf(code);
    }
}
