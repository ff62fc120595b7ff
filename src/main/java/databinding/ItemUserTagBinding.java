/*
 * Casts the inflated root of item_user_tag to LinearLayout and finds the avatar, name and badge
 * under it. The private constructor leaves inflate() as the only way to build one.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.eduven.cc.ketogenic.R;

/**
 * View binding of layout item_user_tag: one member who can be tagged.
 */
public final class ItemUserTagBinding {
    private final LinearLayout root;
    public final LinearLayout userContainer;
    public final ImageView userAvatar;
    public final TextView userName;
    public final TextView selfBadge;

    private ItemUserTagBinding(LinearLayout root) {
        this.root = root;
        // The container is the root itself, not a child, so userContainer and root hold the same
        // LinearLayout.
        userContainer = root;
        userAvatar = root.findViewById(R.id.userAvatar);
        userName = root.findViewById(R.id.userName);
        selfBadge = root.findViewById(R.id.selfBadge);
    }

    public static ItemUserTagBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // The cast throws ClassCastException if the inflated view is not a LinearLayout.
        return new ItemUserTagBinding((LinearLayout) inflater.inflate(R.layout.item_user_tag, parent, attachToParent));
    }

    public View getRoot() {
        return root;
    }
}
