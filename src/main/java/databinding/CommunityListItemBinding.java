/*
 * Looks up the row's views once, at construction, and keeps them as public final fields so callers
 * skip repeated findViewById. inflate() is the way in, and FollowRequestItemBinding reuses the
 * constructor for a second layout.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.eduven.cc.ketogenic.R;

/**
 * View binding of layout community_list_item: one join request.
 */
public class CommunityListItemBinding {
    private final View root;
    public final TextView nameText;
    public final TextView descriptionText;
    public final ImageView profileImage;
    public final Button acceptButton;
    public final Button rejectButton;
    public final ImageView menuButton;

    /**
     * Package-private so the subclass can pass its own inflated root. Any id the layout lacks
     * leaves that field null.
     */
    CommunityListItemBinding(View root) {
        this.root = root;
        nameText = root.findViewById(R.id.name_text);
        descriptionText = root.findViewById(R.id.description_text);
        profileImage = root.findViewById(R.id.profile_image);
        acceptButton = root.findViewById(R.id.accept_button);
        rejectButton = root.findViewById(R.id.reject_button);
        menuButton = root.findViewById(R.id.menu_button);
    }

    public static CommunityListItemBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // parent supplies the layout params for the row's root view.
        return new CommunityListItemBinding(inflater.inflate(R.layout.community_list_item, parent, attachToParent));
    }

    public View getRoot() {
        return root;
    }
}
