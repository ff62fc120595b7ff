/*
 * Drives both join-request screens, ActivityCommunityList and ActivityCommunityFollowRequests,
 * through accept, reject and menu taps on their rows. Each test then waits on the adapter's row
 * count and on the backend's requests, members and pushes. It also checks the local timestamp DAO
 * and community database. In the seed, u_asha's requests appear in the order c_bakers, c_fasting,
 * c_gone on both screens, which is why tests address rows by position. open waits for the first
 * load, list and click find rows by adapter position, and pushTypes flattens recorded pushes for
 * exact comparison.
 */
package cc.eduven.com.chefchili.community;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cc.eduven.com.chefchili.application.GlobalApplication;
import cc.eduven.com.chefchili.community.activity.ActivityCommunityFollowRequests;
import cc.eduven.com.chefchili.community.activity.ActivityCommunityList;
import cc.eduven.com.chefchili.community.activity.ActivityCommunityMessages;
import cc.eduven.com.chefchili.utils.CommunityApi;

import com.eduven.cc.ketogenic.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import model.LastViewedTimeStamp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class JoinRequestsTest extends BackendTest {

    /**
     * setup() has already run create, start and resume; the wait ends either when the list has an
     * adapter or when the empty-state text shows, so the helper works for screens with and without
     * requests.
     */
    private <T extends Activity> T open(Class<T> type) throws InterruptedException {
        T activity = Robolectric.buildActivity(type).setup().get();
        RecyclerView list = activity.findViewById(R.id.request_list);
        waitFor(() -> list.getAdapter() != null || activity.findViewById(R.id.no_requests_text).isShown());
        return activity;
    }

    private static RecyclerView list(Activity activity) {
        return activity.findViewById(R.id.request_list);
    }

    /**
     * The row must already be laid out: findViewHolderForAdapterPosition returns null otherwise,
     * and this line then throws NullPointerException.
     */
    private static void click(Activity activity, int row, int viewId) {
        list(activity).findViewHolderForAdapterPosition(row).itemView.findViewById(viewId).performClick();
    }

    /**
     * Keeps the backend's push order; for example, a push with data.type
     * community_join_request_accepted sent to /topics/user_u_ben becomes
     * "community_join_request_accepted /topics/user_u_ben".
     */
    private List<String> pushTypes() throws Exception {
        List<String> types = new ArrayList<>();
        for (JSONObject push : backend.pushes()) {
            types.add(push.getJSONObject("data").getString("type") + " " + push.getString("to"));
        }
        return types;
    }

    @Test
    public void listShowsEachRequestWithItsImage() throws Exception {
        ActivityCommunityList activity = open(ActivityCommunityList.class);
        // Three rows, one for each of u_asha's seeded requests; row 0 is c_bakers.
        assertEquals(3, list(activity).getAdapter().getItemCount());
        View row = list(activity).findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Keto Bakers", ((TextView) row.findViewById(R.id.name_text)).getText().toString());
        assertEquals("Low-carb breads and cakes", ((TextView) row.findViewById(R.id.description_text)).getText().toString());
        // The image arrives asynchronously, so it is polled rather than asserted at once.
        waitFor(() -> ((ImageView) row.findViewById(R.id.profile_image)).getDrawable() != null);
    }

    @Test
    public void noRequestsShowsTheEmptyState() throws Exception {
        // Signing in again as u_ben before the screen opens gives a user with no requests.
        backend.signIn(RuntimeEnvironment.getApplication(), "u_ben");
        ActivityCommunityList activity = open(ActivityCommunityList.class);
        assertTrue(activity.findViewById(R.id.no_requests_text).isShown());
    }

    @Test
    public void acceptJoinsTheCommunityAndDropsTheRow() throws Exception {
        ActivityCommunityList activity = open(ActivityCommunityList.class);
        click(activity, 0, R.id.accept_button);
        // Three separate asynchronous effects are awaited together: the row leaves the list,
        // exactly one push is recorded, and a last-viewed timestamp now exists for c_bakers.
        waitFor(() -> list(activity).getAdapter().getItemCount() == 2 && backend.pushes().size() == 1
                && GlobalApplication.getTimeStampDao().getLastViewedTimeStamp("c_bakers") != null);
        assertEquals(Arrays.asList("c_fasting", "c_gone"), backend.joinRequestsOf("u_asha"));
        assertTrue(backend.members("c_bakers").toString().contains("u_asha"));
        assertEquals(Collections.singletonList("community_join_request_accepted /topics/user_u_ben"), pushTypes());
        // The topic subscription is polled on its own rather than asserted straight away.
        waitFor(() -> backend.subscriptions().containsKey("/topics/community_c_bakers"));
        assertTrue(GlobalApplication.getDatabaseHelper().containsCommunity("c_bakers"));
        // The dialog raised during the accept must be closed once the accept finishes.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void acceptAgainUpdatesTheLastViewedTime() throws Exception {
        // Stores an existing last-viewed time of "1" for c_fasting, so this accept has to replace
        // a stored value rather than add the first one.
        LastViewedTimeStamp stored = new LastViewedTimeStamp();
        stored.setCommunityId("c_fasting");
        stored.setTimeStamp("1");
        GlobalApplication.getTimeStampDao().insertLastViewedTimeStamp(stored);
        ActivityCommunityFollowRequests activity = open(ActivityCommunityFollowRequests.class);
        // Row 1 is c_fasting in the seed order.
        click(activity, 1, R.id.accept_button);
        // Passes only once the stored value differs from the "1" written above.
        waitFor(() -> !"1".equals(GlobalApplication.getTimeStampDao().getLastViewedTimeStamp("c_fasting")));
        assertNotEquals("", GlobalApplication.getTimeStampDao().getLastViewedTimeStamp("c_fasting"));
    }

    @Test
    public void rejectDeletesTheRequestAndTellsTheCaller() throws Exception {
        ActivityCommunityFollowRequests activity = open(ActivityCommunityFollowRequests.class);
        click(activity, 1, R.id.reject_button);
        waitFor(() -> list(activity).getAdapter().getItemCount() == 2);
        assertEquals(Arrays.asList("c_bakers", "c_gone"), backend.joinRequestsOf("u_asha"));
        assertEquals(Collections.singletonList("community_join_request_declined /topics/user_u_carla"), pushTypes());
        // The screen reports what it removed to its caller: RESULT_OK plus a list extra holding
        // the rejected community id.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(Collections.singletonList("c_fasting"), shadowOf(activity).getResultIntent()
                .getStringArrayListExtra(ActivityCommunityFollowRequests.EXTRA_REMOVED_COMMUNITY_IDS));
    }

    @Test
    public void acceptOfADeletedCommunityRejectsItsRequest() throws Exception {
        // Recorded locally as deleted: purged, then rejected without asking the server.
        GlobalApplication.getDatabaseHelper().getWritableDatabase()
                .execSQL("INSERT INTO communities (community_id, deleted) VALUES (?, 1)", new Object[]{"c_bakers"});
        // c_bakers was marked deleted in the local communities table just before the screen
        // opened.
        ActivityCommunityList activity = open(ActivityCommunityList.class);
        click(activity, 0, R.id.accept_button);
        waitFor(() -> list(activity).getAdapter().getItemCount() == 2);
        // The toast uses the community's display name from the row, here "Keto Bakers".
        assertEquals("Keto Bakers community has been deleted.", ShadowToast.getTextOfLatestToast());
        // The local deleted record is purged once it has been handled.
        assertTrue(GlobalApplication.getDatabaseHelper().getDeletedCommunities().isEmpty());
        // No join reached the server for c_bakers.
        assertFalse(backend.members("c_bakers").toString().contains("u_asha"));
        // Unknown to the server: the same.
        click(activity, 1, R.id.accept_button);
        // Row 1 is now c_gone, the community unknown to the server; it is handled like the locally
        // deleted one.
        waitFor(() -> list(activity).getAdapter().getItemCount() == 1);
        assertEquals("Old Keto Club community has been deleted.", ShadowToast.getTextOfLatestToast());
        assertEquals(Collections.singletonList("c_fasting"), backend.joinRequestsOf("u_asha"));
        // Both rejections notify u_ben, so the same declined string appears twice in push order.
        assertEquals(Arrays.asList("community_join_request_declined /topics/user_u_ben",
                "community_join_request_declined /topics/user_u_ben"), pushTypes());
    }

    @Test
    public void aFailedRejectStillDropsTheRowWithoutAPush() throws Exception {
        ActivityCommunityList activity = open(ActivityCommunityList.class);
        // Removes the c_gone request on the server directly, so the reject tapped next finds no
        // request there.
        CommunityApi.send("DELETE", backend.url() + "api/users/u_asha/join-requests/c_gone", null);
        click(activity, 2, R.id.reject_button);
        waitFor(() -> list(activity).getAdapter().getItemCount() == 2);
        // No push is sent for a reject the server could not apply, yet the row still leaves the
        // list.
        assertTrue(backend.pushes().isEmpty());

        // An accept whose request is gone by then drops its row too, and takes its dialog down.
        CommunityApi.send("DELETE", backend.url() + "api/users/u_asha/join-requests/c_bakers", null);
        // Row 0 is still c_bakers, whose request was just removed on the server.
        click(activity, 0, R.id.accept_button);
        waitFor(() -> list(activity).getAdapter().getItemCount() == 1);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aNetworkErrorOnAcceptKeepsTheRequest() throws Exception {
        ActivityCommunityFollowRequests activity = open(ActivityCommunityFollowRequests.class);
        // With the backend stopped, the accept fails at the network level instead of getting a
        // server reply.
        backend.stop();
        click(activity, 0, R.id.accept_button);
        waitFor(() -> "Something went wrong. Please try again.".equals(ShadowToast.getTextOfLatestToast()));
        // The row stays, the dialog closes, and the result stays RESULT_CANCELED because nothing
        // was removed.
        assertEquals(3, list(activity).getAdapter().getItemCount());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void twoQuickRejectsEachRemoveTheirOwnRequest() throws Exception {
        ActivityCommunityList activity = open(ActivityCommunityList.class);
        // The sleep does not run the paused main looper, so the list still shows all three rows.
        // The second tap therefore lands on c_fasting at position 1. Both rejects are in flight at
        // once, and each must remove the request it was tapped on.
        click(activity, 0, R.id.reject_button);
        Thread.sleep(300);
        click(activity, 1, R.id.reject_button);
        waitFor(() -> list(activity).getAdapter().getItemCount() == 1 && backend.pushes().size() == 2);
        // After both rejects only c_gone is left, and its row is the one shown at position 0.
        assertEquals(Collections.singletonList("c_gone"), backend.joinRequestsOf("u_asha"));
        assertEquals("Old Keto Club", ((TextView) list(activity).findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.name_text)).getText().toString());
        assertEquals(Arrays.asList("community_join_request_declined /topics/user_u_ben",
                "community_join_request_declined /topics/user_u_carla"), pushTypes());
    }

    @Test
    public void menuOptionTwoOpensTheCommunity() throws Exception {
        ActivityCommunityFollowRequests activity = open(ActivityCommunityFollowRequests.class);
        click(activity, 1, R.id.menu_button);
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Menu item id 2 carries the "View community" title; performIdentifierAction runs it as a
        // tap would.
        assertEquals("View community", menu.getMenu().findItem(2).getTitle().toString());
        menu.getMenu().performIdentifierAction(2, 0);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityCommunityMessages.class.getName(), opened.getComponent().getClassName());
        // Row 1 carries c_fasting and its name, Fasting Friends, into the opened screen.
        assertEquals("c_fasting", opened.getStringExtra(ActivityCommunityMessages.EXTRA_COMMUNITY_ID));
        assertEquals("Fasting Friends", opened.getStringExtra(ActivityCommunityMessages.EXTRA_COMMUNITY_NAME));
    }

    @Test
    public void offlineNothingHappens() throws Exception {
        ActivityCommunityList activity = open(ActivityCommunityList.class);
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the app sees no connection.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // All three taps go to row 0 while offline; none of them may change the list or the
        // backend.
        click(activity, 0, R.id.accept_button);
        click(activity, 0, R.id.reject_button);
        click(activity, 0, R.id.menu_button);
        // The real sleep and then the looper idle let any background work finish before the
        // checks.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("No internet connection.", ShadowToast.getTextOfLatestToast());
        assertNotNull(list(activity).getAdapter());
        assertEquals(3, list(activity).getAdapter().getItemCount());
        assertEquals(3, backend.joinRequestsOf("u_asha").size());
        assertTrue(backend.pushes().isEmpty());
    }
}
