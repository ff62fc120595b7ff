/*
 * Reuses the parent screen's request loading but shows the rows through FollowRequestAdapter, and
 * gathers the ids of removed communities into the activity result.
 */
package cc.eduven.com.chefchili.community.activity;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import app.community.adapter.FollowRequestAdapter;

import java.util.ArrayList;

/**
 * The join requests screen that hands the communities whose requests were rejected back to its caller.
 */
public class ActivityCommunityFollowRequests extends ActivityCommunityList {
    public static final String EXTRA_REMOVED_COMMUNITY_IDS = "removed_community_ids";
    private final ArrayList<String> removedCommunityIds = new ArrayList<>();

    @Override
    protected RecyclerView.Adapter<?> createAdapter() {
        return new FollowRequestAdapter(this, this, requests, progressDialog);
    }

    public void onRequestRemoved(String communityId) {
        removedCommunityIds.add(communityId);
        // The whole list is set as the result again on each removal, so the caller gets every id
        // removed so far, whenever the user leaves.
        setResult(RESULT_OK, new Intent().putStringArrayListExtra(EXTRA_REMOVED_COMMUNITY_IDS, removedCommunityIds));
    }
}
