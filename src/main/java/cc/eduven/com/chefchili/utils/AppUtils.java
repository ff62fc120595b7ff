package cc.eduven.com.chefchili.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.eduven.cc.ketogenic.R;

import java.util.ArrayList;

/**
 * Small helpers shared by the community screens.
 */
public final class AppUtils {

    public interface MenuOptionListener {
        void onOptionSelected(int option);
    }

    private AppUtils() {
    }

    /**
     * Whether a network is connected; when not and showMessage is set, says so.
     */
    public static boolean isNetworkAvailable(Context context, boolean showMessage) {
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        boolean available = network != null && network.isConnected();
        if (!available && showMessage) {
            showToast(context, context.getString(R.string.msg_no_internet));
        }
        return available;
    }

    public static boolean containsCommunity(String communityId, ArrayList communityIds) {
        for (Object id : communityIds) {
            if (communityId.equalsIgnoreCase(String.valueOf(id))) {
                return true;
            }
        }
        return false;
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * The community's menu at the anchor; option 2 views the community.
     */
    public static void showCommunityMenu(View anchor, MenuOptionListener listener) {
        PopupMenu menu = new PopupMenu(anchor.getContext(), anchor);
        menu.getMenu().add(0, 2, 0, R.string.view_community);
        menu.setOnMenuItemClickListener(item -> {
            listener.onOptionSelected(item.getItemId());
            return true;
        });
        menu.show();
    }

    public static void showRequestMenu(View anchor, MenuOptionListener listener) {
        showCommunityMenu(anchor, listener);
    }
}
