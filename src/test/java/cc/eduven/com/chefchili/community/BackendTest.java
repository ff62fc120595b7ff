/*
 * Shared base for the Robolectric community tests. Before each test it sets up Picasso's provider,
 * builds a CommunityBackend from the seed file and signs in, and after each test it stops that
 * backend. Subclasses use the protected backend field to inspect server state and pushes. They
 * poll asynchronous results through waitFor, which drives the main looper while background threads
 * run.
 */
package cc.eduven.com.chefchili.community;

import android.os.Looper;

import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubs.CommunityBackend;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs each test against a fresh back-end stand-in on the seed data, signed in as u_asha.
 */
public abstract class BackendTest {
    protected CommunityBackend backend;

    @Before
    public void startBackend() throws Exception {
        // Creates PicassoProvider by hand so Picasso has an application context when list rows
        // load images.
        Robolectric.setupContentProvider(PicassoProvider.class);
        backend = new CommunityBackend(new File("stubs/data/seed.json"));
        backend.signIn(RuntimeEnvironment.getApplication(), "u_asha");
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /**
     * Runs the main looper until the condition holds, for at most five seconds.
     */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Each pass advances the paused main looper by 10 ms of virtual time and sleeps 10 ms of
        // real time so background threads can post results; 500 passes make the five-second cap.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        // A last idle runs anything the final pass posted; if the condition still fails,
        // assertTrue fails the test instead of returning quietly.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }
}
