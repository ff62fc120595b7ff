package cc.eduven.com.chefchili.community.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.community.adapter.CommunityMessageAdapter;
import cc.eduven.com.chefchili.application.GlobalApplication;
import cc.eduven.com.chefchili.community.dto.CommunityUserTaggingDto;
import cc.eduven.com.chefchili.utils.AppUtils;
import cc.eduven.com.chefchili.utils.CommunityApi;
import cc.eduven.com.chefchili.utils.CommunityPrefs;

import com.eduven.cc.ketogenic.R;

import java.util.ArrayList;

import model.CommunityMessage;

/**
 * A community's chat: its messages from the community back end, oldest first, shown with the
 * signed-in user's state (logged in or not, joined or not).
 */
public class ActivityCommunityMessages extends FragmentActivity {
    public static final String EXTRA_COMMUNITY_ID = "community_id";
    public static final String EXTRA_COMMUNITY_NAME = "community_name";

    private final ArrayList<CommunityMessage> messages = new ArrayList<>();
    private String communityId;
    private boolean isMember;
    private RecyclerView messageList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_community_messages);
        communityId = getIntent().getStringExtra(EXTRA_COMMUNITY_ID);
        setTitle(getIntent().getStringExtra(EXTRA_COMMUNITY_NAME));
        messageList = findViewById(R.id.message_list);
        messageList.setLayoutManager(new LinearLayoutManager(this));
        if (AppUtils.isNetworkAvailable(this, true)) {
            CommunityApi.getCommunityMembers(communityId, new CommunityApi.ListCallback<CommunityUserTaggingDto>() {
                @Override
                public void onSuccess(ArrayList<CommunityUserTaggingDto> members) {
                    for (CommunityUserTaggingDto member : members) {
                        isMember |= member.getUserId().equalsIgnoreCase(CommunityApi.getUserId());
                    }
                    loadMessages();
                }

                @Override
                public void onFailure(Exception e) {
                    AppUtils.showToast(ActivityCommunityMessages.this, R.string.report_fail);
                }
            });
        }
    }

    private void loadMessages() {
        CommunityApi.getMessages(communityId, CommunityApi.getUserId(), new CommunityApi.ListCallback<CommunityMessage>() {
            @Override
            public void onSuccess(ArrayList<CommunityMessage> items) {
                messages.addAll(items);
                messageList.setAdapter(new CommunityMessageAdapter(ActivityCommunityMessages.this, isMember, messages, communityId,
                        getIntent().getStringExtra(EXTRA_COMMUNITY_NAME),
                        GlobalApplication.getCommunityPrefs().getString(CommunityPrefs.KEY_ACCESS_TOKEN),
                        !CommunityApi.getUserId().isEmpty(), new ProgressDialog(ActivityCommunityMessages.this),
                        getSupportFragmentManager()));
            }

            @Override
            public void onFailure(Exception e) {
                AppUtils.showToast(ActivityCommunityMessages.this, R.string.report_fail);
            }
        });
    }

    public void showBlockedMessage(String communityId) {
        AppUtils.showToast(this, R.string.msg_blocked_in_community);
    }

    /**
     * Joined as the join-request screens recorded it, or as the back end says.
     */
    public boolean isCommunityJoined() {
        return isMember || GlobalApplication.getDatabaseHelper().containsCommunity(communityId);
    }

    /**
     * Sign-in is a service outside this code: the prompt says that it is needed.
     */
    public void showLoginPrompt() {
        new AlertDialog.Builder(this).setTitle(R.string.sign_in_title).setMessage(R.string.msg_sign_in_to_take_part)
                .setPositiveButton(android.R.string.ok, null).show();
    }

    public void removeMessage(int position) {
        messages.remove(position);
        messageList.getAdapter().notifyDataSetChanged();
    }

    /**
     * The rows show nothing of downloads, so there is nothing to redraw.
     */
    public void onMessageDownloaded(String messageId) {
    }

    /**
     * Plays the video at mediaPath (a name in the community's media folder) in the device's player.
     */
    public void playVideo(String mediaPath) {
        GlobalApplication.getInstance().getStorageReference().child(CommunityMessageAdapter.getMediaPath(false) + mediaPath)
                .getDownloadUrl()
                .addOnSuccessListener(uri -> {
                    Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "video/mp4");
                    if (intent.resolveActivity(getPackageManager()) != null) {
                        startActivity(intent);
                    }
                });
    }

    public void onUserTagSelected(String userName, String userId) {
    }
}
