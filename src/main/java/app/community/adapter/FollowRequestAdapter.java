package app.community.adapter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import cc.eduven.com.chefchili.application.GlobalApplication;
import cc.eduven.com.chefchili.community.activity.ActivityCommunityFollowRequests;
import cc.eduven.com.chefchili.notifications.fcmNotification.FcmIntentService;
import cc.eduven.com.chefchili.utils.AnalyticsHelper;
import cc.eduven.com.chefchili.utils.AppUtils;
import cc.eduven.com.chefchili.utils.CommunityApi;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.eduven.cc.ketogenic.R;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import model.LastViewedTimeStamp;
import model.FollowRequest;

import java.io.FileNotFoundException;
import java.util.ArrayList;

import callback.DeleteCallback;
import callback.LikeCallback;

import databinding.FollowRequestItemBinding;

/**
 * Adapter for the join requests shown in ActivityCommunityFollowRequests. Every element of items
 * must be a FollowRequest, because each read casts it. The context must be that activity, because
 * the callbacks cast it to call showNoRequests and the other hooks.
 */
public class FollowRequestAdapter extends RecyclerView.Adapter<FollowRequestAdapter.FollowRequestViewHolder> {

    private final Context context;
    private final Activity activity;
    private final FirebaseStorage firebaseStorage;
    private final StorageReference storage;
    private final LayoutInflater inflater;
    /**
     * This is the caller's list, stored as given. Rows are removed from it in place, so the caller
     * sees the same list shrink.
     */
    private final ArrayList items;
    /**
     * Shown before remote calls. It is dismissed only behind an isShowing check, so a path that
     * reaches dismissal twice does nothing the second time.
     */
    private final ProgressDialog progressDialog;


    /**
     * This constructor will initialize given class objects and instances
     */
    public FollowRequestAdapter(Activity activity, Context context, ArrayList items, ProgressDialog pd) {
        this.activity = activity;
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.items = items;
        this.progressDialog = pd;
        firebaseStorage = GlobalApplication.getFirebaseStorage();
        // Image paths in bind are resolved relative to this root reference.
        storage = firebaseStorage.getReference();
    }

    /**
     * This method will accept the join request of the user at the given position
     *
     * @param refViewHolder This instance will indicate view holder of each item view of recycle view
     * @param position      This object will indicate the position of that item(user join request) whose click event will be call in this method
     */
    private void acceptRequest(FollowRequestViewHolder refViewHolder, int position) {
        // When offline nothing happens: no dialog is shown and the row stays.
        if (AppUtils.isNetworkAvailable(context, true)) {
            /**
             * If the community has been deleted, the join request can not be accepted.
             * Rather than accepting it, the community entry is deleted from the local database
             * and the request is removed.
             */
            ArrayList deletedCommunities = GlobalApplication.getDatabaseHelper().getDeletedCommunities();
            // Checks the communities already recorded locally as deleted before any network call.
            // A null or empty record goes straight to the remote existence check.
            if (deletedCommunities != null && !deletedCommunities.isEmpty() && AppUtils.containsCommunity(((FollowRequest) items.get(position)).getCommunityId(), deletedCommunities)) {
                String msg = ((FollowRequest) items.get(position)).getCommunityName() + " " + context.getResources().getString(R.string.msg_abc_community_is_deleted);
                AppUtils.showToast(context, msg);
                GlobalApplication.getDatabaseHelper().removeCommunity(((FollowRequest) items.get(position)).getCommunityId());
                // Clicking the reject button runs rejectRequest for this same position, which
                // deletes the join request remotely and drops the row.
                refViewHolder.binding.rejectButton.performClick();
            } else {
                // The dialog stays up until a nested callback dismisses it. On the deleted path
                // that is the reject callback.
                progressDialog.show();
                // The callbacks act on this request wherever it stands by then, since other rows
                // may have been removed meanwhile.
                FollowRequest request = (FollowRequest) items.get(position);
                // Only a community the back end does not know (a 404) is handled as deleted; any
                // other failure of the existence check, such as a network error, keeps the row.
                CommunityApi.checkCommunityExists(request.getCommunityId(), new LikeCallback() {
                    @Override
                    public void onFailure(Exception e) {
                        if (!(e instanceof FileNotFoundException)) {
                            AppUtils.showToast(context, context.getResources().getString(R.string.report_fail));
                            if (progressDialog.isShowing())
                                progressDialog.dismiss();
                            return;
                        }
                        String msg = request.getCommunityName() + " " + context.getResources().getString(R.string.msg_abc_community_is_deleted);
                        AppUtils.showToast(context, msg);
                        GlobalApplication.getDatabaseHelper().removeCommunity(request.getCommunityId());
                        // Rejects the request at its present row, unless it is gone already.
                        if (items.contains(request)) {
                            rejectRequest(items.indexOf(request));
                        }
                    }

                    @Override
                    public void onSuccess(int count) {
                        // Accepting runs in three steps: check that the community exists, accept
                        // the join, then delete the join request. Each step starts only after the
                        // previous one succeeds.
                        CommunityApi.acceptJoinRequest(context, request.getUserName(), CommunityApi.getUserName(context),
                                CommunityApi.getUserImage(), request.getCommunityId(),
                                CommunityApi.getUserId(), request.getUserImage(), new LikeCallback() {
                                    @Override
                                    public void onFailure(Exception e) {
                                        // The accept failed, so the row is kept in the list and
                                        // the user can try again.
                                        AppUtils.showToast(context, context.getResources().getString(R.string.report_fail));
                                        if (progressDialog.isShowing())
                                            progressDialog.dismiss();
                                    }

                                    @Override
                                    public void onSuccess(int count) {
                                        CommunityApi.deleteJoinRequest(CommunityApi.getUserId(), request.getCommunityId(), new DeleteCallback() {
                                            @Override
                                            public void onFailure(Exception e) {
                                                // The accept already succeeded, so the row is
                                                // removed even though deleting the request failed.
                                                // No notification or analytics event is sent on this
                                                // path.
                                                items.remove(request);
                                                if (items != null && items.size() > 0) {
                                                    // A full refresh rebinds every row, so the positions
                                                    // captured by the click listeners match the
                                                    // shortened list. When the list is empty, the empty
                                                    // state is shown instead.
                                                    notifyDataSetChanged();
                                                } else {
                                                    ((ActivityCommunityFollowRequests) context).showNoRequests();
                                                }
                                                if (progressDialog.isShowing())
                                                    progressDialog.dismiss();
                                            }

                                            @Override
                                            public void onSuccess() {
                                                AnalyticsHelper.getInstance(context).logEvent("user_action", "Community Join", "Join request accepted");
                                                // The timestamp write runs on the app's
                                                // database thread so the local database is not
                                                // touched on the callback's thread.
                                                GlobalApplication.getDatabaseExecutor().execute(() -> updateLastViewed(request.getCommunityId()));

                                                FcmIntentService.sendNotification(context, "community_join_request_accepted",
                                                        CommunityApi.getUserName(context), String.valueOf(519), request.getCommunityName(), request.getCommunityId(), null, "", FcmIntentService.getUserToken(request.getUserId(), false));
                                                ((ActivityCommunityFollowRequests) context).onRequestAccepted(request.getCommunityId());
                                                FcmIntentService.updateCommunityTopic(request.getCommunityId(), "");
                                                items.remove(request);
                                                if (items != null && items.size() > 0) {
                                                    notifyDataSetChanged();
                                                } else {
                                                    ((ActivityCommunityFollowRequests) context).showNoRequests();
                                                }
                                                if (progressDialog.isShowing())
                                                    progressDialog.dismiss();
                                            }

                                            // Stores the current time as the community's last
                                            // viewed time, in epoch milliseconds written as a
                                            // string.
                                            private void updateLastViewed(String communityId) {
                                                /**
                                                 * Below code will update the time stamp in local database which
                                                 * we need for deleting the chat of community.
                                                 */
                                                /*PCOS Starts*/
                                                String currentDateAndTime = String.valueOf(System.currentTimeMillis());
                                                String time = GlobalApplication.getTimeStampDao().getLastViewedTimeStamp(communityId);
                                                // A missing or empty stored value counts as no row
                                                // and gets an insert. Any other value is overwritten
                                                // with the new time.
                                                if (time == null || time.equalsIgnoreCase("")) {
                                                    LastViewedTimeStamp lastViewedTimeStamp = new LastViewedTimeStamp();
                                                    lastViewedTimeStamp.setCommunityId(communityId);
                                                    lastViewedTimeStamp.setTimeStamp(currentDateAndTime);
                                                    GlobalApplication.getTimeStampDao().insertLastViewedTimeStamp(lastViewedTimeStamp);
                                                    System.out.println("Clear chat timeStamp :" + "Insert");
                                                    System.out.println("PCOS : ROOMDB : insertLastViewedTimeStamp : adapter request page");
                                                } else {
                                                    GlobalApplication.getTimeStampDao().updateLastViewedTimeStamp(communityId, currentDateAndTime);
                                                    System.out.println("Clear chat timeStamp :" + " Update");
                                                    System.out.println("PCOS : ROOMDB : updateLastViewedTimeStamp : adapter request page");
                                                }
                                                /*PCOS ends*/
                                            }
                                        });
                                    }
                                });
                    }
                });
            }

        }
    }

    private void loadImage(FollowRequestViewHolder refHandler, Uri it) {

        // The download URL arrives asynchronously, possibly after the activity is gone. Glide
        // refuses to start a load for a destroyed activity, so the load is skipped.
        if (!activity.isDestroyed()) {
            Glide.with(context)
                    .load(it)
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .centerCrop()
                    .skipMemoryCache(false)
                    .into(refHandler.binding.profileImage);
        }
    }

    private void onAcceptClick(FollowRequestViewHolder refHandler, int position, View it) {
        acceptRequest(refHandler, position);
    }

    private void onRejectClick(int position, View it) {
        rejectRequest(position);
    }

    private void onMenuClick(FollowRequestViewHolder refHandler, int position, View it) {
        showMenu(refHandler, position, it);
    }

    /**
     * Tapping the name acts like tapping the profile image, which opens the row menu.
     */
    private static void onNameClick(FollowRequestViewHolder refHandler, View it) {
        refHandler.binding.profileImage.performClick();
    }

    private static void onSubtitleClick(FollowRequestViewHolder refHandler, View it) {
        refHandler.binding.profileImage.performClick();
    }

    private void onImageClick(FollowRequestViewHolder refHandler, int position, View it) {
        // The menu is anchored at the tapped image.
        showMenu(refHandler, position, it);
    }

    private void onMenuOption(int position, int it) {
        // Only option 2 is handed to the host activity, together with the row position. Other
        // options are ignored.
        if (it == 2) {
            ((ActivityCommunityFollowRequests) context).onRequestOptionSelected(position);
        }

    }

    /**
     * This method will show the options menu for the user item at the given position
     *
     * @param refHandler Instance of view holder for each item of recycler view
     * @param position   This object will indicate the position of that item(user join request) whose click event will be call in this method
     */
    private void showMenu(FollowRequestViewHolder refHandler, int position, View it) {
        // Same deleted-community check as acceptRequest. A community recorded locally as deleted
        // is purged and its request rejected instead of showing the menu.
        if (AppUtils.isNetworkAvailable(context, true)) {
            ArrayList deletedCommunities = GlobalApplication.getDatabaseHelper().getDeletedCommunities();
            if (deletedCommunities != null && !deletedCommunities.isEmpty() && AppUtils.containsCommunity(((FollowRequest) items.get(position)).getCommunityId(), deletedCommunities)) {
                String msg = ((FollowRequest) items.get(position)).getCommunityName() + " " + context.getResources().getString(R.string.msg_abc_community_is_deleted);
                AppUtils.showToast(context, msg);
                GlobalApplication.getDatabaseHelper().removeCommunity(((FollowRequest) items.get(position)).getCommunityId());
                refHandler.binding.rejectButton.performClick();
            } else {
                AppUtils.showRequestMenu(it, (option) -> onMenuOption(position, option));
            }

        }
    }

    /**
     * This method will reject the join request of the user at the given position
     *
     * @param position This object will indicate the position of that item(user join request) whose click event will be call in this method
     */
    private void rejectRequest(int position) {

        // When offline nothing happens.
        if (AppUtils.isNetworkAvailable(context, true)) {
            progressDialog.show();
            // The callbacks act on this request wherever it stands by then.
            FollowRequest request = (FollowRequest) items.get(position);
            CommunityApi.deleteJoinRequest(CommunityApi.getUserId(), request.getCommunityId(), new DeleteCallback() {
                @Override
                public void onFailure(Exception e) {
                    // Only a request the back end no longer has (a 404) is removed; any other
                    // failure keeps the row and says so.
                    if (!(e instanceof FileNotFoundException)) {
                        AppUtils.showToast(context, context.getResources().getString(R.string.report_fail));
                        if (progressDialog.isShowing())
                            progressDialog.dismiss();
                        return;
                    }
                    ((ActivityCommunityFollowRequests) context).onRequestRemoved(request.getCommunityId());
                    items.remove(request);
                    if (items != null && items.size() > 0) {
                        notifyDataSetChanged();
                    } else {
                        ((ActivityCommunityFollowRequests) context).showNoRequests();
                    }
                    if (progressDialog.isShowing())
                        progressDialog.dismiss();
                }

                @Override
                public void onSuccess() {
                    AnalyticsHelper.getInstance(context).logEvent("user_action", "Community Join", "Join request rejected");
                    FcmIntentService.sendNotification(context, "community_join_request_declined", CommunityApi.getUserName(context),
                            String.valueOf(519), request.getCommunityName(),
                            request.getCommunityId(), null, "", FcmIntentService.getUserToken(request.getUserId(), false));
                    ((ActivityCommunityFollowRequests) context).onRequestRemoved(request.getCommunityId());
                    items.remove(request);
                    if (items != null && items.size() > 0) {
                        notifyDataSetChanged();
                    } else {
                        ((ActivityCommunityFollowRequests) context).showNoRequests();
                    }
                    if (progressDialog.isShowing())
                        progressDialog.dismiss();
                }
            });
        }
    }

    /**
     * This method will prepare the view of each item present in recycler view
     *
     * @param refViewHolder This instance of view holder will be manage each item in recycler view
     * @param position      This object will indicate the position of item in recycler view
     */
    public void bind(FollowRequestViewHolder refViewHolder, int position) {
        refViewHolder.binding.nameText.setText(((FollowRequest) items.get(position)).getCommunityName());
        refViewHolder.binding.descriptionText.setText(((FollowRequest) items.get(position)).getDescription());

        // The image path is appended to a fixed folder, and a null path becomes the text "null".
        // The image is loaded only when the URL lookup succeeds.
        storage.child("user_contribution/community_media/" + ((FollowRequest) items.get(position)).getImagePath())
                .getDownloadUrl()
                .addOnSuccessListener(it -> loadImage(refViewHolder, it));

        // Each listener captures position at bind time. They stay correct only because every
        // removal is followed by notifyDataSetChanged, which rebinds all rows.
        refViewHolder.binding.acceptButton.setOnClickListener(it -> onAcceptClick(refViewHolder, position, it));
        refViewHolder.binding.rejectButton.setOnClickListener(it -> onRejectClick(position, it));
        refViewHolder.binding.menuButton.setOnClickListener(it -> onMenuClick(refViewHolder, position, it));

        refViewHolder.binding.nameText.setOnClickListener(it -> onNameClick(refViewHolder, it));
        refViewHolder.binding.descriptionText.setOnClickListener(it -> onSubtitleClick(refViewHolder, it));


        refViewHolder.binding.profileImage.setOnClickListener(it -> onImageClick(refViewHolder, position, it));

    }


    @Override
    public FollowRequestViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        FollowRequestItemBinding followRequestItemBinding = FollowRequestItemBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false);
        return new FollowRequestViewHolder(followRequestItemBinding);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, so it changes when rows shift after a removal.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Each position is its own view type, so a holder is reused only for the row at the same
        // position.
        return position;
    }


    @Override
    public void onBindViewHolder(final FollowRequestViewHolder holder, final int position) {
        bind(holder, position);
    }


    public class FollowRequestViewHolder extends RecyclerView.ViewHolder {
        /**
         * Generated binding for one row. The adapter reads its buttons and views directly.
         */
        private final FollowRequestItemBinding binding;

        public FollowRequestViewHolder(FollowRequestItemBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }
    }

}
