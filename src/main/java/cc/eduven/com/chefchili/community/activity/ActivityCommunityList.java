/*
 * Loads the signed-in user's join requests once, when the screen is created, then shows either the
 * adapter from createAdapter or the empty message. Subclasses change the rows by overriding
 * createAdapter. Both adapters get the requests list and the progress dialog, and
 * onRequestAccepted dismisses that dialog once the joined community is saved. With no network
 * nothing is loaded, and the list stays blank without the empty message.
 */
package cc.eduven.com.chefchili.community.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.community.adapter.CommunityListAdapter;
import cc.eduven.com.chefchili.application.GlobalApplication;
import cc.eduven.com.chefchili.utils.AppUtils;
import cc.eduven.com.chefchili.utils.CommunityApi;

import com.eduven.cc.ketogenic.R;

import java.util.ArrayList;

import model.FollowRequest;

/**
 * The signed-in user's join requests, loaded from the community back end, to accept or reject.
 */
public class ActivityCommunityList extends Activity {
    /**
     * Filled only by the load callback; the adapters and onRequestOptionSelected index into it by
     * row position.
     */
    protected final ArrayList<FollowRequest> requests = new ArrayList<>();
    protected ProgressDialog progressDialog;
    private RecyclerView requestList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_community_list);
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.msg_updating_please_wait));
        requestList = findViewById(R.id.request_list);
        requestList.setLayoutManager(new LinearLayoutManager(this));
        if (AppUtils.isNetworkAvailable(this, true)) {
            CommunityApi.getJoinRequests(CommunityApi.getUserId(), new CommunityApi.ListCallback<FollowRequest>() {
                @Override
                public void onSuccess(ArrayList<FollowRequest> items) {
                    requests.addAll(items);
                    // An empty answer shows the no-requests text instead of an empty list.
                    if (requests.isEmpty()) {
                        showNoRequests();
                    } else {
                        requestList.setAdapter(createAdapter());
                    }
                }

                @Override
                public void onFailure(Exception e) {
                    AppUtils.showToast(ActivityCommunityList.this, getString(R.string.report_fail));
                    // A failed load shows the toast and is then treated the same as having no
                    // requests.
                    showNoRequests();
                }
            });
        }
    }

    /**
     * Overridden by subclasses to change how rows look and act; it is called only after a load
     * that returned at least one request.
     */
    protected RecyclerView.Adapter<?> createAdapter() {
        return new CommunityListAdapter(this, requests, progressDialog);
    }

    public void showNoRequests() {
        requestList.setVisibility(View.GONE);
        findViewById(R.id.no_requests_text).setVisibility(View.VISIBLE);
    }

    /**
     * Records the community as joined, for the messages screen.
     */
    public void onRequestAccepted(String communityId) {
        // insertCommunity ignores duplicates, so accepting the same community twice still keeps
        // one row.
        GlobalApplication.getDatabaseHelper().insertCommunity(communityId);
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Opens the request's community.
     */
    public void onRequestOptionSelected(int position) {
        // position must be a current index into requests, or get throws.
        startActivity(new Intent(this, ActivityCommunityMessages.class)
                .putExtra(ActivityCommunityMessages.EXTRA_COMMUNITY_ID, requests.get(position).getCommunityId())
                .putExtra(ActivityCommunityMessages.EXTRA_COMMUNITY_NAME, requests.get(position).getCommunityName()));
    }
}
