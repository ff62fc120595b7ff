/*
 * Gathers static helpers that the community screens share; none of them keeps state between calls.
 * The image helpers go through Glide and fall back to a placeholder, or tell a listener, instead
 * of throwing. The thumbnail helper first asks Firebase Storage for a download URL and then loads
 * that URL as a bitmap. Id lookups ignore case, and the format helpers return a new object on
 * every call.
 */
package cc.eduven.com.chefchili.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.Toast;

import app.community.adapter.CommunityMessageAdapter;
import cc.eduven.com.chefchili.application.GlobalApplication;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.eduven.cc.ketogenic.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Small helpers shared by the community screens.
 */
public final class AppUtils {

    public interface MenuOptionListener {
        void onOptionSelected(int option);
    }

    public interface ThumbnailListener {
        void onThumbnailLoaded(boolean loaded);
    }

    private AppUtils() {
    }

    /**
     * Whether a network is connected; when not and showMessage is set, says so.
     */
    public static boolean isNetworkAvailable(Context context, boolean showMessage) {
        // getActiveNetworkInfo returns null when there is no default network, which counts as
        // offline.
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        boolean available = network != null && network.isConnected();
        if (!available && showMessage) {
            showToast(context, context.getString(R.string.msg_no_internet));
        }
        return available;
    }

    /**
     * Elements of any type are compared by their String.valueOf text, ignoring case, so an Integer
     * 7 in the list matches "7"; communityId itself must not be null.
     */
    public static boolean containsCommunity(String communityId, ArrayList communityIds) {
        for (Object id : communityIds) {
            if (communityId.equalsIgnoreCase(String.valueOf(id))) {
                return true;
            }
        }
        return false;
    }

    /**
     * The same lookup under another name.
     */
    public static boolean containsId(String id, ArrayList ids) {
        return containsCommunity(id, ids);
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void showToast(Context context, int messageId) {
        showToast(context, context.getString(messageId));
    }

    public static void showMessage(Context context, int messageId) {
        new AlertDialog.Builder(context).setMessage(messageId).setPositiveButton(android.R.string.ok, null).show();
    }

    /**
     * A user's picture from its URL (or file path), the placeholder while it loads or where there is none.
     */
    public static void loadUserImage(Context context, boolean isFile, String name, String image, ImageView imageView,
                                     int placeholder, boolean circle, boolean useCache) {
        imageView.setContentDescription(name);
        // A null or empty image skips Glide and shows the placeholder at once.
        if (image == null || image.isEmpty()) {
            imageView.setImageResource(placeholder);
            return;
        }
        // The placeholder doubles as the error image, and skipMemoryCache is the inverse of
        // useCache.
        RequestOptions options = new RequestOptions().placeholder(placeholder).error(placeholder).skipMemoryCache(!useCache);
        // isFile wraps the value in a File so Glide reads it from disk; otherwise the string is
        // loaded as a URL. circle adds a circular crop.
        Glide.with(context).load(isFile ? new File(image) : image).apply(circle ? options.circleCrop() : options).into(imageView);
    }

    /**
     * Loads the thumbnail stored under the video's name into the view, then tells the listener
     * whether it loaded.
     */
    public static void loadVideoThumbnail(Activity activity, Context context, String path, ImageView imageView,
                                          boolean circle, boolean useCache, ThumbnailListener listener) {
        GlobalApplication.getInstance().getStorageReference().child(CommunityMessageAdapter.getMediaPath(false) + path)
                .getDownloadUrl()
                .addOnSuccessListener(uri -> {
                    // The URL arrives asynchronously; if the activity has been destroyed by then,
                    // loading stops here and the listener is never called.
                    if (activity.isDestroyed()) {
                        return;
                    }
                    RequestOptions options = new RequestOptions().skipMemoryCache(!useCache);
                    Glide.with(context).asBitmap().load(uri).apply(circle ? options.circleCrop() : options)
                            .into(new CustomTarget<Bitmap>() {
                                @Override
                                public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                    imageView.setImageBitmap(resource);
                                    // The listener hears true only after the bitmap has been set
                                    // on the view.
                                    listener.onThumbnailLoaded(true);
                                }

                                @Override
                                public void onLoadFailed(Drawable errorDrawable) {
                                    listener.onThumbnailLoaded(false);
                                }

                                @Override
                                public void onLoadCleared(Drawable placeholder) {
                                }
                            });
                })
                .addOnFailureListener(e -> listener.onThumbnailLoaded(false));
    }

    /**
     * Day of a message, as the chat's date headers show it.
     */
    public static SimpleDateFormat getDayFormat(Context context) {
        // Returns a new formatter on each call because SimpleDateFormat instances are not
        // thread-safe; the month name follows the device locale.
        return new SimpleDateFormat("d MMM yyyy", Locale.getDefault());
    }

    /**
     * Time of day of a message.
     */
    public static SimpleDateFormat getTimeFormat(Context context) {
        // Twelve-hour clock with no leading zero on the hour, for example 9:05 PM in an English
        // locale.
        return new SimpleDateFormat("h:mm a", Locale.getDefault());
    }

    /**
     * Returns pixels, not dp.
     */
    public static int getScreenWidth(Activity activity) {
        return activity.getResources().getDisplayMetrics().widthPixels;
    }

    public static boolean isTablet(String deviceType) {
        return "tablet".equals(deviceType);
    }

    /**
     * A count as shown on a post: 999, 1.2K, 3.4M.
     */
    public static String formatCount(int count) {
        // Below 1000 the exact number is shown; negative counts also land here and print as they
        // are.
        if (count < 1000) {
            return String.valueOf(count);
        }
        // Example: 1234 gives 1.2K, 999999 gives 999.9K and 1500000 gives 1.5M.
        return count < 1000000 ? trim(count / 1000.0) + "K" : trim(count / 1000000.0) + "M";
    }

    private static String trim(double value) {
        // Rounds down to one decimal, so 1.99 shows as 1.9 and never rounds up to the next unit;
        // Locale.US keeps the decimal point a dot.
        String text = String.format(Locale.US, "%.1f", Math.floor(value * 10) / 10);
        // A whole value drops its .0, so 2000 shows as 2K.
        return text.endsWith(".0") ? text.substring(0, text.length() - 2) : text;
    }

    /**
     * The community's menu at the anchor; option 2 views the community.
     */
    public static void showCommunityMenu(View anchor, MenuOptionListener listener) {
        PopupMenu menu = new PopupMenu(anchor.getContext(), anchor);
        // Item id 2 is the option number the listener receives.
        menu.getMenu().add(0, 2, 0, R.string.view_community);
        menu.setOnMenuItemClickListener(item -> {
            // Every click is consumed, and the listener gets the id of whichever item the menu
            // holds.
            listener.onOptionSelected(item.getItemId());
            return true;
        });
        menu.show();
    }

    public static void showRequestMenu(View anchor, MenuOptionListener listener) {
        // The request menu is the same single-item community menu.
        showCommunityMenu(anchor, listener);
    }
}
