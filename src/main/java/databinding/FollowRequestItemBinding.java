/*
 * Only the layout changes. The field lookups come from the superclass constructor, so
 * follow_request_item must use the same view ids or those fields stay null.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.eduven.cc.ketogenic.R;

/**
 * View binding of layout follow_request_item: one join request, with the same views as community_list_item.
 */
public class FollowRequestItemBinding extends CommunityListItemBinding {

    private FollowRequestItemBinding(android.view.View root) {
        super(root);
    }

    public static FollowRequestItemBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        return new FollowRequestItemBinding(inflater.inflate(R.layout.follow_request_item, parent, attachToParent));
    }
}
