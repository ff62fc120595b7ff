package app.community.adapter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cc.eduven.com.chefchili.application.GlobalApplication;
import cc.eduven.com.chefchili.community.activity.ActivityCommunityList;
import cc.eduven.com.chefchili.notifications.fcmNotification.FcmIntentService;
import cc.eduven.com.chefchili.utils.AnalyticsHelper;
import cc.eduven.com.chefchili.utils.AppUtils;
import cc.eduven.com.chefchili.utils.CommunityApi;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.eduven.cc.ketogenic.R;
import com.google.firebase.storage.StorageReference;

import model.LastViewedTimeStamp;
import model.FollowRequest;

import java.io.FileNotFoundException;
import java.util.ArrayList;

import callback.DeleteCallback;
import callback.LikeCallback;

import databinding.CommunityListItemBinding;

/**
 * Adapter class responsible for the join requests shown in the recycle view of activity ActivityCommunityList
 */
public class CommunityListAdapter extends RecyclerView.Adapter<CommunityListAdapter.CommunityListViewHolder> {

    /**
     * Adapter for the join requests shown in ActivityCommunityList. Every element of items must be
     * a FollowRequest. The context must be that activity: loadImage casts it to Activity, and the
     * callbacks cast it to ActivityCommunityList.
     */
    private final Context context;
    private final LayoutInflater inflater;
    /**
     * This is the caller's list, stored as given. Rows are removed from it in place.
     */
    private final ArrayList items;
    private final ProgressDialog progressDialog;
    private final StorageReference storage;


    /**
     * This constructor will initialize given class objects and instances
     */
    public CommunityListAdapter(Context context, ArrayList items, ProgressDialog pd) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.items = items;
        this.progressDialog = pd;
        // Image paths in bind are resolved relative to this root reference.
        storage = GlobalApplication.getFirebaseStorage().getReference();
    }

    /**
     * This method will accept the join request at the given position
     *
     * @param rejectButton The reject button of the item, clicked when the community is recorded locally as deleted
     * @param position This object will indicate the position of that item(user join request) whose click event will be call in this method
     */
    private void acceptRequest(TextView rejectButton, int position) {
        // When offline nothing happens and the row stays.
        if (AppUtils.isNetworkAvailable(context, true)) {
            ArrayList deletedCommunities = GlobalApplication.getDatabaseHelper().getDeletedCommunities();
            // Checks the communities already recorded locally as deleted before any network call.
            // A null or empty record goes straight to the remote check.
            if (deletedCommunities != null && !deletedCommunities.isEmpty() && AppUtils.containsCommunity(((FollowRequest) items.get(position)).getCommunityId(), deletedCommunities)) {
                String msg = ((FollowRequest) items.get(position)).getCommunityName() + " " +
                        context.getResources().getString(R.string.msg_abc_community_is_deleted);
                AppUtils.showToast(context, msg);
                GlobalApplication.getDatabaseHelper().removeCommunity(((FollowRequest) items.get(position)).getCommunityId());
                // Clicking the row's reject button runs rejectRequest for this
                // position, which deletes the request and drops the row.
                rejectButton.performClick();
            } else {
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
                            progressDialog.dismiss();
                            return;
                        }
                        String msg = request.getCommunityName() + " "
                                + context.getResources().getString(R.string.msg_abc_community_is_deleted);
                        AppUtils.showToast(context, msg);
                        GlobalApplication.getDatabaseHelper().removeCommunity(request.getCommunityId());
                        // Rejects the request at its present row, unless it is gone already.
                        if (items.contains(request)) {
                            rejectRequest(items.indexOf(request));
                        }
                        // rejectRequest never touches the dialog, so it is dismissed here.
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }

                    @Override
                    public void onSuccess(int count) {
                        // After the existence check, the join is accepted. Only after that
                        // succeeds are the timestamp written and the join request deleted.
                        CommunityApi.acceptJoinRequest(context, request.getUserName(),
                                CommunityApi.getUserName(context), CommunityApi.getUserImage(),
                                request.getCommunityId(), CommunityApi.getUserId(),
                                request.getUserImage(), new LikeCallback() {
                            @Override
                            public void onFailure(Exception e) {
                                System.out.println("PCOS : ROOMDB : update fail");
                                // The accept failed, so the row is kept in the list.
                                AppUtils.showToast(context, context.getResources().getString(R.string.report_fail));
                                progressDialog.dismiss();
                            }

                            @Override
                            public void onSuccess(int count) {
                                AnalyticsHelper.getInstance(context).logEvent("user_action",
                                        "Community Join", "Join request accepted");
                                System.out.println("PCOS : ROOMDB : update success");
                                // The timestamp write runs on the app's database thread and
                                // starts before the join request is deleted.
                                GlobalApplication.getDatabaseExecutor().execute(() -> updateLastViewed(request.getCommunityId()));
                                CommunityApi.deleteJoinRequest(CommunityApi.getUserId(), request.getCommunityId(), new DeleteCallback() {
                                    @Override
                                    public void onFailure(Exception e) {
                                        System.out.println("PCOS : ROOMDB : delete fail");
                                        // The accept already succeeded, so the row is removed even
                                        // though deleting the request failed. No notification is
                                        // sent on this path.
                                        items.remove(request);
                                        progressDialog.dismiss();
                                        // A full refresh rebinds every row, so the positions
                                        // captured by the listeners match the shortened list. When
                                        // the list is empty, the empty state is shown instead.
                                        if (items != null && items.size() > 0) {
                                            notifyDataSetChanged();
                                        } else {
                                            ((ActivityCommunityList) context).showNoRequests();
                                        }
                                    }

                                    @Override
                                    public void onSuccess() {
                                        System.out.println("PCOS : ROOMDB : delete success");
                                        FcmIntentService.sendNotification(context, "community_join_request_accepted", CommunityApi.getUserName(context),
                                                String.valueOf(519), request.getCommunityName(),
                                                request.getCommunityId(), null, "",
                                                FcmIntentService.getUserToken(request.getUserId(), false));
                                        FcmIntentService.updateCommunityTopic(request.getCommunityId(), "");
                                        ((ActivityCommunityList) context).onRequestAccepted(request.getCommunityId());

                                        items.remove(request);
                                        if (items != null && items.size() > 0) {
                                            notifyDataSetChanged();
                                        } else {
                                            ((ActivityCommunityList) context).showNoRequests();
                                        }
                                    }
                                });
                            }

                            /**
                             * This method will save the last viewed time stamp of the community in the local database
                             *
                             * @param communityId The community whose chat the time stamp belongs to
                             */
                            private void updateLastViewed(String communityId) {
                                // Stores the current time in epoch milliseconds, as a string, as
                                // the community's last viewed time.

                                /**
                                 * Below code will update the time stamp in local database which
                                 * we need for deleting the chat of community.
                                 */
                                /*PCOS Starts*/
                                String currentDateAndTime = String.valueOf(System.currentTimeMillis());
                                String time = GlobalApplication.getTimeStampDao().getLastViewedTimeStamp(communityId);
                                // A missing or empty stored value counts as no row and gets an
                                // insert. Any other value is overwritten.
                                if (time == null || time.equalsIgnoreCase("")) {
                                    LastViewedTimeStamp lastViewedTimeStamp = new LastViewedTimeStamp();
                                    lastViewedTimeStamp.setCommunityId(communityId);
                                    lastViewedTimeStamp.setTimeStamp(currentDateAndTime);
                                    GlobalApplication.getTimeStampDao().insertLastViewedTimeStamp(lastViewedTimeStamp);
                                    System.out.println("Clear chat timeStamp :" + "Insert : " + currentDateAndTime);
                                    System.out.println("PCOS : ROOMDB : insertLastViewedTimeStamp : adapter request allcomm page");
                                    System.out.println("PCOS : ROOMDB : insertLastViewedTimeStamp : commID : " + communityId);
                                    System.out.println("PCOS : ROOMDB : insertLastViewedTimeStamp : timeStamp : " + currentDateAndTime);
                                } else {
                                    GlobalApplication.getTimeStampDao().updateLastViewedTimeStamp(communityId, currentDateAndTime);
                                    System.out.println("PCOS adapter request all comm : Update");
                                    System.out.println("PCOS : ROOMDB : updateLastViewedTimeStamp : adapter request allcomm page");
                                    System.out.println("PCOS : ROOMDB : updateLastViewedTimeStamp : commID : " + communityId);
                                    System.out.println("PCOS : ROOMDB : updateLastViewedTimeStamp : timeStamp : " + currentDateAndTime);
                                }
                                /*PCOS ends*/
                            }
                        });
                    }
                });
            }
        }
    }


    /**
     * This method will load the downloaded community image into the image view of the item
     *
     * @param refHandler instance of view holder
     * @param it         The download url of the community image
     */
    private void loadImage(CommunityListViewHolder refHandler, Uri it) {

        // The download URL arrives asynchronously, possibly after the activity is gone. Glide
        // refuses to start a load for a destroyed activity, so the load is skipped.
        if (!((Activity) context).isDestroyed()) {
            Glide.with(context)
                    .load(it)
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .centerCrop()
                    .skipMemoryCache(false)
                    .into(refHandler.binding.profileImage);
        }
    }

    /**
     * This method will handle click event on accept button of the current item.
     *
     * @param refHandler instance of view holder
     * @param position   This object will determine the position of community item
     * @param it         The object representing which view(user item) is clicked in the recyclerview
     */
    private void onAcceptClick(CommunityListViewHolder refHandler, int position, View it) {
        // Passes the reject button so that acceptRequest can fall back to rejecting when the
        // community is gone.
        acceptRequest(refHandler.binding.rejectButton, position);
    }

    /**
     * This method will handle click event on reject button of the current item.
     *
     * @param position This object will determine the position of community item
     * @param it       The object representing which view(user item) is clicked in the recyclerview
     */
    private void onRejectClick(int position, View it) {
        rejectRequest(position);
    }

    /**
     * This method will show the options menu on the menu button of the current item.
     *
     * @param refHandler instance of view holder
     * @param position   This object will determine the position of community item
     * @param it         The object representing which view(user item) is clicked in the recyclerview
     */
    private void onMenuClick(CommunityListViewHolder refHandler, int position, View it) {
        showMenu(refHandler.binding.menuButton, position);
    }

    private static void onNameClick(CommunityListViewHolder refHandler, View it) {
        // Tapping the name acts like tapping the profile image, which opens the row menu.
        refHandler.binding.profileImage.performClick();
    }

    private static void onSubtitleClick(CommunityListViewHolder refHandler, View it) {
        refHandler.binding.profileImage.performClick();
    }

    private void onImageClick(int position, View it) {
        // The menu is anchored at the tapped image.
        showMenu(it, position);
    }

    private void onMenuOption(int position, int it) {
        // Only option 2 is handled, and only when the host is an ActivityCommunityList. Anything
        // else is ignored.
        if (it == 2) {
            if (context instanceof ActivityCommunityList) {
                ((ActivityCommunityList) context).onRequestOptionSelected(position);
            }
        }

    }

    /**
     * This method will be prepare click event on profile image or menu button of each user item of recycleView
     *
     * @param it       The object representing which view(user item) is clicked in the recyclerview
     * @param position This object will determine the position of community item
     */
    private void showMenu(View it, int position) {
        // When offline no menu is shown. No deleted-community check is made before the menu opens.
        if (AppUtils.isNetworkAvailable(context, true)) {
            AppUtils.showCommunityMenu(it, (option) -> onMenuOption(position, option));
        }
    }

    /**
     * This method will reject the join request at the given position
     *
     * @param position This object will determine the position of community item
     */
    private void rejectRequest(int position) {

        if (AppUtils.isNetworkAvailable(context, true)) {
            // The reject path shows no progress dialog. The callbacks act on this request
            // wherever it stands by then.
            FollowRequest request = (FollowRequest) items.get(position);
            CommunityApi.deleteJoinRequest(CommunityApi.getUserId(), request.getCommunityId(), new DeleteCallback() {
                @Override
                public void onFailure(Exception e) {
                    // A request the back end no longer has (a 404) drops its row, without the
                    // notification and the analytics event; any other failure keeps it.
                    if (!(e instanceof FileNotFoundException)) {
                        AppUtils.showToast(context, context.getResources().getString(R.string.report_fail));
                        return;
                    }
                    items.remove(request);
                    if (items != null && items.size() > 0) {
                        notifyDataSetChanged();
                    } else {
                        ((ActivityCommunityList) context).showNoRequests();
                    }
                }

                @Override
                public void onSuccess() {
                    AnalyticsHelper.getInstance(context).logEvent("user_action", "Community Join", "Join request rejected");
                    FcmIntentService.sendNotification(context, "community_join_request_declined", CommunityApi.getUserName(context),
                            String.valueOf(519), request.getCommunityName(), request.getCommunityId(),
                            null, "", FcmIntentService.getUserToken(request.getUserId(), false));
                    items.remove(request);
                    if (items != null && items.size() > 0) {
                        notifyDataSetChanged();
                    } else {
                        ((ActivityCommunityList) context).showNoRequests();
                    }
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
    public void bind(CommunityListViewHolder refViewHolder, int position) {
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
        refViewHolder.binding.profileImage.setOnClickListener(it -> onImageClick(position, it));

    }

    @Override
    public CommunityListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        CommunityListItemBinding communityListItemBinding = CommunityListItemBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false);
        return new CommunityListViewHolder(communityListItemBinding);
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
    public void onBindViewHolder(final CommunityListViewHolder holder, final int position) {
        bind(holder, position);
    }

    public class CommunityListViewHolder extends RecyclerView.ViewHolder {
        /**
         * Generated binding for one row. The adapter reads its buttons and views directly.
         */
        private final CommunityListItemBinding binding;

        public CommunityListViewHolder(CommunityListItemBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }
    }

}
