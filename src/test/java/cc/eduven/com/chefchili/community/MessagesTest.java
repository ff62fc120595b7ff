/*
 * Checks how the seeded c_kitchen messages render, and the like, report and delete flows. Each
 * flow starts with a long press on a message and an option on the bottom sheet tagged
 * BottomSheetCommunityPostLikeReport. The helpers open, adapter, row and text are protected static
 * so MediaTest can reuse them. Results are read from the backend's stored message JSON and push
 * log, the local message_likes table, toasts and dialogs. Message ids are the messages'
 * millisecond timestamps, such as 1765000000000 for row 0.
 */
package cc.eduven.com.chefchili.community;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import app.community.adapter.CommunityMessageAdapter;
import cc.eduven.com.chefchili.application.GlobalApplication;
import cc.eduven.com.chefchili.community.activity.ActivityCommunityMessages;
import cc.eduven.com.chefchili.utils.AppUtils;
import cc.eduven.com.chefchili.utils.CommunityPrefs;

import com.eduven.cc.ketogenic.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest extends BackendTest {

    /**
     * The name extra is always "Keto Kitchen" whatever id is passed; the helper waits only until
     * the list has an adapter, not for any rows.
     */
    protected static ActivityCommunityMessages open(String communityId) throws InterruptedException {
        Intent intent = new Intent().putExtra(ActivityCommunityMessages.EXTRA_COMMUNITY_ID, communityId)
                .putExtra(ActivityCommunityMessages.EXTRA_COMMUNITY_NAME, "Keto Kitchen");
        ActivityCommunityMessages activity = Robolectric.buildActivity(ActivityCommunityMessages.class, intent).setup().get();
        waitFor(() -> adapter(activity) != null);
        return activity;
    }

    protected static CommunityMessageAdapter adapter(ActivityCommunityMessages activity) {
        return (CommunityMessageAdapter) ((RecyclerView) activity.findViewById(R.id.message_list)).getAdapter();
    }

    /**
     * RecyclerView lays out only visible rows, so the helper scrolls first; the holder stays null
     * until that position is laid out.
     */
    protected static View row(ActivityCommunityMessages activity, int position) throws InterruptedException {
        RecyclerView list = activity.findViewById(R.id.message_list);
        list.scrollToPosition(position);
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * The text of the view in the row at position as now laid out, or null.
     */
    private static String shown(ActivityCommunityMessages activity, int position, int id) {
        RecyclerView.ViewHolder holder = ((RecyclerView) activity.findViewById(R.id.message_list)).findViewHolderForAdapterPosition(position);
        return holder == null ? null : text(holder.itemView, id);
    }

    protected static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Long-presses the view of the row, then picks the sheet's option.
     */
    private static void choose(ActivityCommunityMessages activity, int position, int viewId, int optionId) throws InterruptedException {
        row(activity, position).findViewById(viewId).performLongClick();
        // Waits for the sheet to appear and, after the option click, for it to go away, so the
        // option's handler has run before the caller goes on.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("BottomSheetCommunityPostLikeReport") != null);
        Dialog sheet = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("BottomSheetCommunityPostLikeReport")).getDialog();
        sheet.findViewById(optionId).performClick();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("BottomSheetCommunityPostLikeReport") == null);
    }

    private static void confirm() throws InterruptedException {
        // Presses the positive button of the most recent alert dialog; the always-true waitFor
        // only drains the main looper.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
    }

    private static boolean likedLocally(String messageId) {
        // A row for the message id in the local message_likes table means the like is stored
        // locally; try-with-resources closes the cursor.
        try (Cursor cursor = GlobalApplication.getDatabase().getReadableDatabase()
                .rawQuery("SELECT 1 FROM message_likes WHERE message_id = ?", new String[]{messageId})) {
            return cursor.moveToFirst();
        }
    }

    @Test
    public void showsOwnAndOtherMessagesWithHeadersNamesAndLikes() throws Exception {
        ActivityCommunityMessages activity = open("c_kitchen");
        assertEquals(12, adapter(activity).getItemCount());
        View first = row(activity, 0);
        // The expected header uses the app's own day format, so the check holds whatever the
        // locale or time zone.
        assertEquals(AppUtils.getDayFormat(activity).format(1765000000000L), text(first, R.id.tvDateHeader));
        assertEquals("Ben", text(first, R.id.tvOtherUserName));
        assertEquals("Welcome to Keto Kitchen!", text(first, R.id.tvOtherText));
        assertEquals("Like", text(first, R.id.tvLike));
        // Row 0 starts with one like, by u_carla, which the like test raises to 2.
        assertEquals("1", text(first, R.id.tvOtherLikeCount));
        View sameSender = row(activity, 1);
        // A follow-up from the same sender on the same day hides both the date header and the
        // sender block.
        assertFalse(sameSender.findViewById(R.id.layoutDateHeader).isShown());
        assertFalse(sameSender.findViewById(R.id.layoutOtherUser).isShown());
        waitFor(() -> ((ImageView) sameSender.findViewById(R.id.ivOtherImage)).getDrawable() != null);
        View own = row(activity, 2);
        assertTrue(own.findViewById(R.id.layoutMyMessage).isShown());
        assertFalse(own.findViewById(R.id.layoutOtherMessage).isShown());
        assertEquals("Thanks! My bread recipe is coming.", text(own, R.id.tvMyText));
        // Row 3 is 86,400,000 ms (one day) after row 0 at 1765086400000, so its date header shows
        // again.
        assertTrue(row(activity, 3).findViewById(R.id.layoutDateHeader).isShown());
        assertEquals("This message was deleted.", text(row(activity, 5), R.id.tvOtherDeleted));
        // An own message whose media is still uploading shows a placeholder text.
        assertEquals("Media is uploading…", text(row(activity, 6), R.id.tvMyText));
    }

    @Test
    public void likeThenUnlikeAnotherUsersMessage() throws Exception {
        ActivityCommunityMessages activity = open("c_kitchen");
        choose(activity, 0, R.id.layoutOtherText, R.id.sheet_like);
        // Waits until the shown count and the local like row both agree that the like is in place.
        waitFor(() -> "2".equals(shown(activity, 0, R.id.tvOtherLikeCount)) && likedLocally("1765000000000"));
        assertEquals("Dislike", text(row(activity, 0), R.id.tvLike));
        assertEquals(2, backend.message("c_kitchen", "1765000000000").getJSONArray("likes").length());
        waitFor(() -> backend.pushes().size() == 1);
        assertEquals("/topics/user_u_ben", backend.pushes().get(0).getString("to"));
        assertEquals("community_liked_message", backend.pushes().get(0).getJSONObject("data").getString("type"));

        // Choosing the same option again undoes the like.
        choose(activity, 0, R.id.layoutOtherText, R.id.sheet_like);
        waitFor(() -> "1".equals(shown(activity, 0, R.id.tvOtherLikeCount)) && !likedLocally("1765000000000"));
        assertEquals("Like", text(row(activity, 0), R.id.tvLike));
        // Only u_carla's seeded like remains; the quotes are stripped so the JSON array reads
        // "[u_carla]", like the list's toString.
        assertEquals(Collections.singletonList("u_carla").toString(),
                backend.message("c_kitchen", "1765000000000").getJSONArray("likes").toString().replace("\"", ""));
    }

    @Test
    public void reportAnotherUsersMessageAfterConfirming() throws Exception {
        ActivityCommunityMessages activity = open("c_kitchen");
        // A report needs the confirm dialog; the backend then lists u_asha in the message's
        // reports.
        choose(activity, 3, R.id.layoutOtherText, R.id.sheet_report);
        confirm();
        waitFor(() -> "The post has been reported.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("[\"u_asha\"]", backend.message("c_kitchen", "1765086400000").getJSONArray("reports").toString());
    }

    @Test
    public void deleteOwnTextAndOwnMediaMessages() throws Exception {
        ActivityCommunityMessages activity = open("c_kitchen");
        choose(activity, 2, R.id.layoutMyText, R.id.sheet_delete);
        confirm();
        // The row leaves the list (12 to 11) while the server keeps the message with deleted set
        // to 1.
        waitFor(() -> adapter(activity).getItemCount() == 11);
        assertEquals(1, backend.message("c_kitchen", "1765000120000").getInt("deleted"));

        // Deleting an own image message also removes its stored media file.
        assertTrue(backend.hasObject("user_contribution/community_media/i_bread.png"));
        // After the first delete, position 3 holds the own image message with id 1765086460000.
        choose(activity, 3, R.id.layoutMyImage, R.id.sheet_delete);
        confirm();
        waitFor(() -> adapter(activity).getItemCount() == 10);
        assertFalse(backend.hasObject("user_contribution/community_media/i_bread.png"));
        assertEquals(1, backend.message("c_kitchen", "1765086460000").getInt("deleted"));
        assertFalse(backend.message("c_kitchen", "1765086460000").has("images"));
        // With rows 2 and 4 gone, the message that was at row 3 now sits at row 2.
        assertEquals("Anyone tried fathead dough?", text(row(activity, 2), R.id.tvOtherText));

        // With the backend stopped, deleting the message now at row 4 fails: an error toast shows,
        // the dialog closes and the count stays 10.
        backend.stop();
        choose(activity, 4, R.id.layoutMyText, R.id.sheet_delete);
        confirm();
        waitFor(() -> "That did not work. Please try again.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(10, adapter(activity).getItemCount());
    }

    @Test
    public void guardsComeInOrderNetworkBlockLoginJoinedOwn() throws Exception {
        ActivityCommunityMessages activity = open("c_kitchen");
        // Calls the sheet's callback directly with a position and option: option 1 likes, option 2
        // reports. Row 2 is the user's own message, so the like is refused.
        adapter(activity).onBottomSheetDismissed(2, 1);
        assertEquals("You cannot like your own post.", ShadowToast.getTextOfLatestToast());

        RuntimeEnvironment.getApplication().getSharedPreferences(CommunityPrefs.NAME, Context.MODE_PRIVATE).edit()
                .putStringSet(CommunityPrefs.KEY_BLOCKED_COMMUNITY_IDS, Collections.singleton("c_kitchen")).commit();
        // Row 0 belongs to another user, so only the block can stop this like.
        adapter(activity).onBottomSheetDismissed(0, 1);
        assertEquals("You are blocked from taking part in this community.", ShadowToast.getTextOfLatestToast());

        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // The block is still set, yet the network check wins; because the report is refused, no
        // confirm dialog opens and no push goes out.
        adapter(activity).onBottomSheetDismissed(0, 2);
        assertEquals("No internet connection.", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(backend.pushes().isEmpty());
    }

    @Test
    public void notJoinedCanNeitherLikeNorReport() throws Exception {
        // u_asha is not a member of c_bakers in the seed, so both options are refused with join
        // toasts.
        ActivityCommunityMessages activity = open("c_bakers");
        choose(activity, 0, R.id.layoutOtherText, R.id.sheet_like);
        assertEquals("Join the community to like this post.", ShadowToast.getTextOfLatestToast());
        choose(activity, 0, R.id.layoutOtherText, R.id.sheet_report);
        assertEquals("Join the community to report this post.", ShadowToast.getTextOfLatestToast());
        assertFalse(backend.message("c_bakers", "1765100000000").getJSONArray("likes").length() > 0);
    }

    @Test
    public void loggedOutAnyActionShowsTheLoginPrompt() throws Exception {
        // Removing the stored user id makes the screen treat the user as logged out.
        RuntimeEnvironment.getApplication().getSharedPreferences(CommunityPrefs.NAME, Context.MODE_PRIVATE).edit()
                .remove(CommunityPrefs.KEY_USER_ID).commit();
        ActivityCommunityMessages activity = open("c_kitchen");
        row(activity, 0).findViewById(R.id.layoutOtherText).performLongClick();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Sign in to take part in the community.", shadowOf(prompt).getMessage().toString());
        // The sign-in prompt replaces the sheet, which never opens.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("BottomSheetCommunityPostLikeReport"));
    }

    @Test
    public void displayNamesAndFileNames() throws Exception {
        ActivityCommunityMessages activity = open("c_kitchen");
        // A sender without a name shows "Anonymous", and the other user's audio at row 8 shows the
        // generic "Recorded audio" label. The own audio and the PDF show their file names.
        assertEquals("Anonymous", text(row(activity, 11), R.id.tvOtherUserName));
        assertEquals("my_song.wav", text(row(activity, 7), R.id.tvMyAudioName));
        assertEquals("Recorded audio", text(row(activity, 8), R.id.tvOtherAudioName));
        assertEquals("weekly_menu.pdf", text(row(activity, 10), R.id.tvOtherPdfName));
    }
}
