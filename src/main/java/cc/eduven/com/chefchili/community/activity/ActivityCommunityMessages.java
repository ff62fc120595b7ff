/*
 * Loads a community chat in two steps, members first and then messages, because the message
 * adapter is built with isMember, which comes from the member list. The member list also backs the
 * tag list, which shows while the word at the cursor starts with "@" and is filled in by
 * onUserTagSelected. The public methods give other code a membership check, a sign-in prompt,
 * removal of a row by position and video playback. With no network, or when the members call
 * fails, messages are not loaded at all.
 */
package cc.eduven.com.chefchili.community.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.community.adapter.CommunityMessageAdapter;
import app.community.adapter.TaggedUserAdapter;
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
 * signed-in user's state (logged in or not, joined or not), and the message box, where a word
 * starting with "@" offers the community's members to tag.
 */
public class ActivityCommunityMessages extends FragmentActivity {
    public static final String EXTRA_COMMUNITY_ID = "community_id";
    public static final String EXTRA_COMMUNITY_NAME = "community_name";

    /**
     * Appended to once per load; removeMessage takes rows out of it by position.
     */
    private final ArrayList<CommunityMessage> messages = new ArrayList<>();
    /**
     * Filled once by the members call. While it is empty the tag list stays hidden, even when an
     * "@" word is being written.
     */
    private final ArrayList<CommunityUserTaggingDto> members = new ArrayList<>();
    private String communityId;
    private boolean isMember;
    private RecyclerView messageList;
    private RecyclerView tagList;
    private EditText messageBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_community_messages);
        communityId = getIntent().getStringExtra(EXTRA_COMMUNITY_ID);
        setTitle(getIntent().getStringExtra(EXTRA_COMMUNITY_NAME));
        messageList = findViewById(R.id.message_list);
        messageList.setLayoutManager(new LinearLayoutManager(this));
        tagList = findViewById(R.id.tag_list);
        tagList.setLayoutManager(new LinearLayoutManager(this));
        // The tag adapter is set up front with the empty member list and is refreshed with
        // notifyDataSetChanged once members arrive.
        tagList.setAdapter(new TaggedUserAdapter(this, members, CommunityApi.getUserId()));
        messageBox = findViewById(R.id.message_box);
        messageBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable text) {
                // Runs after every edit, so the list appears as soon as "@" starts a word and
                // hides again once a space ends that word.
                tagList.setVisibility(tagStart() >= 0 && !members.isEmpty() ? View.VISIBLE : View.GONE);
            }
        });
        if (AppUtils.isNetworkAvailable(this, true)) {
            CommunityApi.getCommunityMembers(communityId, new CommunityApi.ListCallback<CommunityUserTaggingDto>() {
                @Override
                public void onSuccess(ArrayList<CommunityUserTaggingDto> items) {
                    members.addAll(items);
                    tagList.getAdapter().notifyDataSetChanged();
                    for (CommunityUserTaggingDto member : members) {
                        // Compares each member id with the signed-in id, ignoring case; the |=
                        // keeps isMember true once any member has matched.
                        isMember |= member.getUserId().equalsIgnoreCase(CommunityApi.getUserId());
                    }
                    // Messages load only after the members, so isMember is settled by the time the
                    // adapter is built.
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
                // The signed-in flag is true whenever the user id is not empty.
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
        // position must index messages; notifyDataSetChanged redraws the whole list, not only the
        // removed row.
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
        // The storage path is the media folder prefix from getMediaPath(false) followed by the
        // given name. Nothing visible happens if the URL lookup fails or no installed app can play
        // the video.
        GlobalApplication.getInstance().getStorageReference().child(CommunityMessageAdapter.getMediaPath(false) + mediaPath)
                .getDownloadUrl()
                .addOnSuccessListener(uri -> {
                    Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "video/mp4");
                    if (intent.resolveActivity(getPackageManager()) != null) {
                        startActivity(intent);
                    }
                });
    }

    /**
     * Where the word being written starts with "@", or -1.
     */
    private int tagStart() {
        String text = messageBox.getText().toString();
        // Example: with text "hi @an" and the cursor at 6, the last space before index 5 is at 2,
        // so the word starts at 3. That index holds '@', so the method returns 3.
        int cursor = messageBox.getSelectionEnd();
        int wordStart = Math.max(text.lastIndexOf(' ', cursor - 1), text.lastIndexOf('\n', cursor - 1)) + 1;
        // The check wordStart < cursor keeps charAt in range when the cursor sits at 0 or right
        // after a space, and those cases return -1.
        return wordStart < cursor && text.charAt(wordStart) == '@' ? wordStart : -1;
    }

    /**
     * Puts the member's tag in place of the "@" word being written and closes the list.
     */
    public void onUserTagSelected(String userName, String userId) {
        int start = tagStart();
        if (start >= 0) {
            // Example: "hi @an" with the cursor at 6 and user Ann becomes "hi @Ann ". The trailing
            // space ends the word, so tagStart returns -1 afterwards.
            messageBox.getText().replace(start, messageBox.getSelectionEnd(), "@" + userName + " ");
        }
        // The list is hidden even when no tag word was found, for example after the cursor has
        // moved.
        tagList.setVisibility(View.GONE);
    }
}
