/*
 * Shows a list of users with name and avatar, and marks the row of the current user with a badge.
 * Tapping a row sends the shown display name and that user's id to ActivityCommunityMessages
 * through onUserTagSelected. From any other context the tap does nothing.
 */
package app.community.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import cc.eduven.com.chefchili.community.activity.ActivityCommunityMessages;
import cc.eduven.com.chefchili.community.dto.CommunityUserTaggingDto;
import cc.eduven.com.chefchili.utils.AppUtils;

import com.eduven.cc.ketogenic.R;

import java.util.ArrayList;

import databinding.ItemUserTagBinding;

public class TaggedUserAdapter extends RecyclerView.Adapter {

    private final Context context;
    private final ArrayList<CommunityUserTaggingDto> users;
    private final String currentUserId;

    public TaggedUserAdapter(Context context, ArrayList<CommunityUserTaggingDto> users, String currentUserId) {
        this.context = context;
        this.users = users;
        this.currentUserId = currentUserId;
    }

    @NonNull
    @Override
    public TaggedUserViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        ItemUserTagBinding itemUserTagBinding = ItemUserTagBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false);
        return new TaggedUserViewHolder(itemUserTagBinding);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Each position is its own view type, so a holder is reused only at the same position.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        return users.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        bindUser((TaggedUserViewHolder) viewHolder, position);
    }

    /**
     * A null or blank name is replaced by the someone label. That same label goes to the avatar
     * helper and to the tap callback, so a tap reports exactly what the row shows.
     */
    public void bindUser(TaggedUserViewHolder holder, int position) {
        String userDisplayName = users.get(position).getUserName();
        if (userDisplayName == null || userDisplayName.trim().isEmpty()) {
            userDisplayName = context.getResources().getString(R.string.text_someone);
        }

        holder.binding.userName.setText(userDisplayName);
        AppUtils.loadUserImage(context
                , false
                , userDisplayName
                , users.get(position).getUserImage()
                , holder.binding.userAvatar
                , R.drawable.user_default
                , true
                , true);

        String finalUserDisplayName = userDisplayName;
        holder.binding.userContainer.setOnClickListener(v -> onUserTagClicked(finalUserDisplayName, position, v));

        // Ids are compared ignoring case. A null currentUserId shows the badge on no row.
        boolean isCurrentUser = currentUserId != null && currentUserId.equalsIgnoreCase(users.get(position).getUserId());
        holder.binding.selfBadge.setVisibility(isCurrentUser ? View.VISIBLE : View.GONE);
    }

    private void onUserTagClicked(String displayName, int position, View v) {
        if (context instanceof ActivityCommunityMessages) {
            ((ActivityCommunityMessages) context).onUserTagSelected(displayName
                    , String.valueOf(users.get(position).getUserId()));
        }
    }

    public class TaggedUserViewHolder extends RecyclerView.ViewHolder {

        private final ItemUserTagBinding binding;

        public TaggedUserViewHolder(ItemUserTagBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }
    }
}
