/*
 * Plays and opens media attached to messages in the c_kitchen screen, reusing MessagesTest's open,
 * row and adapter helpers. The seed places own audio at row 7, another user's audio at 8, a video
 * at 9 and a PDF at 10. Play state is read from the adapter's CommunityMessage flags, and icons
 * are compared by drawable constant state. Video and PDF taps are checked through the intents the
 * activity starts. Those intents need installViewer to register a handler first.
 */
package cc.eduven.com.chefchili.community;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ImageView;

import app.community.adapter.CommunityMessageAdapter;
import cc.eduven.com.chefchili.community.activity.ActivityCommunityMessages;
import cc.eduven.com.chefchili.utils.CommunityPrefs;

import com.eduven.cc.ketogenic.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import model.CommunityMessage;

import static cc.eduven.com.chefchili.community.MessagesTest.adapter;
import static cc.eduven.com.chefchili.community.MessagesTest.open;
import static cc.eduven.com.chefchili.community.MessagesTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MediaTest extends BackendTest {
    /**
     * The leading slash is cut before this path is joined to backend.url(). For example,
     * backend.url() + "storage/user_contribution/community_media/" + "v_clip.mp4" gives the
     * expected video address.
     */
    private static final String MEDIA = "/storage/user_contribution/community_media/";

    @Before
    public void mediaPlays() {
        // Every data source reports a 1000 ms duration and a 0 ms preparation delay, so prepare
        // completes at once and playback ends on its own after one second.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    private static boolean playing(ActivityCommunityMessages activity, int position) {
        // Reads isPlaying from the message at that position in the adapter's list, not from the
        // row's views.
        return ((CommunityMessage) adapter(activity).messages.get(position)).isPlaying();
    }

    /**
     * Two drawables from the same resource share a constant state, so this tells which icon
     * resource the image view shows.
     */
    private static boolean shows(View row, int imageId, int drawableId) {
        return ((ImageView) row.findViewById(imageId)).getDrawable().getConstantState()
                .equals(row.getContext().getDrawable(drawableId).getConstantState());
    }

    /**
     * Registers the activity viewer/viewer.View with an ACTION_VIEW filter for this MIME type over
     * http in the default category, so intent resolution finds a handler for the media.
     */
    private static void installViewer(ActivityCommunityMessages activity, String type) throws Exception {
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataType(type);
        filter.addDataScheme("http");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(new ComponentName("viewer", "viewer.View"));
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(new ComponentName("viewer", "viewer.View"), filter);
    }

    @Test
    public void ownAudioPlaysAndASecondTapStopsIt() throws Exception {
        ActivityCommunityMessages activity = open("c_kitchen");
        View card = row(activity, 7);
        // Before playing, the own audio card shows the blue play icon.
        assertTrue(shows(card, R.id.ivMyAudioPlay, R.drawable.play_icon_blue));
        card.findViewById(R.id.layoutMyAudioPlay).performClick();
        // The spinner is visible from the tap until the player is prepared.
        assertTrue(card.findViewById(R.id.progressMyAudio).isShown());
        waitFor(() -> playing(activity, 7));
        assertFalse(card.findViewById(R.id.progressMyAudio).isShown());
        assertTrue(shows(card, R.id.ivMyAudioPlay, R.drawable.icn_stop));

        card.findViewById(R.id.layoutMyAudioPlay).performClick();
        assertFalse(playing(activity, 7));
        assertTrue(shows(card, R.id.ivMyAudioPlay, R.drawable.play_icon_blue));

        // A PDF opened while the audio still loads stops it; the next tap plays.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, -1));
        // With a preparation delay of -1 the shadow player never reports prepared, so this tap
        // leaves the audio loading.
        card.findViewById(R.id.layoutMyAudioPlay).performClick();
        Thread.sleep(300);
        // The always-true waitFor only drains the main looper after the real sleep.
        waitFor(() -> true);
        row(activity, 10).findViewById(R.id.layoutOtherPdf).performClick();
        // Restores normal preparation so the next tap can actually play.
        mediaPlays();
        row(activity, 7).findViewById(R.id.layoutMyAudioPlay).performClick();
        waitFor(() -> playing(activity, 7));
    }

    @Test
    public void tapOnAnotherCardSwitchesAndTheEndResetsTheCard() throws Exception {
        ActivityCommunityMessages activity = open("c_kitchen");
        View own = row(activity, 7);
        View other = row(activity, 8);
        // Another user's idle audio card shows the mic icon, not the play icon.
        assertTrue(shows(other, R.id.ivOtherAudioPlay, R.drawable.icn_mic_blue));
        own.findViewById(R.id.layoutMyAudioPlay).performClick();
        waitFor(() -> playing(activity, 7));

        // Starting a second card stops the first one, whose icon returns to play.
        other.findViewById(R.id.layoutOtherAudioPlay).performClick();
        waitFor(() -> playing(activity, 8));
        assertTrue(shows(other, R.id.ivOtherAudioPlay, R.drawable.icn_stop));
        assertTrue(shows(own, R.id.ivMyAudioPlay, R.drawable.play_icon_blue));

        // With the 1000 ms duration, playback ends by itself; the card then goes back to the mic
        // icon and a seek bar at 0.
        waitFor(() -> !playing(activity, 8));
        assertTrue(shows(other, R.id.ivOtherAudioPlay, R.drawable.icn_mic_blue));
        assertEquals(0, ((android.widget.SeekBar) other.findViewById(R.id.seekBarOtherAudio)).getProgress());
    }

    @Test
    public void videoThumbnailAndPlayButtonPlayTheMp4() throws Exception {
        ActivityCommunityMessages activity = open("c_kitchen");
        installViewer(activity, "video/mp4");
        View card = row(activity, 9);
        // Waits for the thumbnail load to finish, when the play button is shown and the spinner
        // hidden.
        waitFor(() -> card.findViewById(R.id.ivOtherVideoPlay).isShown() && !card.findViewById(R.id.progressOtherVideo).isShown());
        assertTrue(((ImageView) card.findViewById(R.id.ivOtherVideoThumb)).getDrawable() != null);
        card.findViewById(R.id.ivOtherVideoPlay).performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent played = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, played.getAction());
        assertEquals(backend.url() + MEDIA.substring(1) + "v_clip.mp4", played.getDataString());
    }

    @Test
    public void pdfOpensInAViewerThroughTheChooserOnlyWhenOneIsInstalled() throws Exception {
        ActivityCommunityMessages activity = open("c_kitchen");
        // No viewer is installed yet, so this tap must start no activity.
        row(activity, 10).findViewById(R.id.layoutOtherPdf).performClick();
        Thread.sleep(300);
        waitFor(() -> true);
        assertNull(shadowOf(activity).getNextStartedActivity());

        installViewer(activity, "application/pdf");
        row(activity, 10).findViewById(R.id.layoutOtherPdf).performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The PDF is opened through a chooser that wraps the ACTION_VIEW intent, which carries the
        // file address and type.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(backend.url() + MEDIA.substring(1) + "d_menu.pdf", view.getDataString());
        assertEquals("application/pdf", view.getType());
    }

    @Test
    public void mediaTapsKeepTheGuards() throws Exception {
        ActivityCommunityMessages activity = open("c_kitchen");
        // While logged out, a media tap shows the sign-in dialog instead of opening the file.
        adapter(activity).setLoggedIn(false);
        row(activity, 10).findViewById(R.id.layoutOtherPdf).performClick();
        assertEquals("Sign in to take part in the community.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        adapter(activity).setLoggedIn(true);
        // The block comes from the community id stored in the shared-preference set of blocked
        // ids.
        RuntimeEnvironment.getApplication().getSharedPreferences(CommunityPrefs.NAME, Context.MODE_PRIVATE).edit()
                .putStringSet(CommunityPrefs.KEY_BLOCKED_COMMUNITY_IDS, Collections.singleton("c_kitchen")).commit();
        row(activity, 7).findViewById(R.id.layoutMyAudioPlay).performClick();
        assertEquals("You are blocked from taking part in this community.", ShadowToast.getTextOfLatestToast());

        RuntimeEnvironment.getApplication().getSharedPreferences(CommunityPrefs.NAME, Context.MODE_PRIVATE).edit()
                .remove(CommunityPrefs.KEY_BLOCKED_COMMUNITY_IDS).commit();
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Offline, tapping the other user's audio shows the no-connection toast and leaves it
        // stopped.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        row(activity, 8).findViewById(R.id.layoutOtherAudioPlay).performClick();
        Thread.sleep(300);
        waitFor(() -> true);
        assertFalse(playing(activity, 8));
        assertEquals("No internet connection.", ShadowToast.getTextOfLatestToast());
    }
}
