/*
 * Binds a community chat thread into a RecyclerView, one row per CommunityMessage. Every row
 * inflates both an own-message layout and an other-user layout, and bindMessage shows one of them
 * by comparing the sender id with the current user. Inside the chosen layout it reveals text,
 * image, audio, video and PDF sections from the first path in each media list, resolving download
 * URLs from Firebase Storage under a fixed folder. One MediaPlayer serves the whole list, tracked
 * by playingHolder, playingPosition, progressTimer and progressTask, and a new player is created
 * only after the previous one has been released. Long presses open a bottom sheet whose result
 * comes back through onBottomSheetDismissed to like, report or delete, and each of those checks
 * network, the block list and login first.
 */
package app.community.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import cc.eduven.com.chefchili.application.GlobalApplication;
import cc.eduven.com.chefchili.community.activity.ActivityCommunityMessages;
import cc.eduven.com.chefchili.notifications.fcmNotification.FcmIntentService;
import cc.eduven.com.chefchili.utils.CustomVideoView;
import cc.eduven.com.chefchili.utils.CommunityApi;
import cc.eduven.com.chefchili.utils.AppUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.eduven.cc.ketogenic.R;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.StorageReference;
import com.squareup.picasso.Picasso;

import model.MessageLike;
import model.CommunityMessage;

import bottomsheet.LikeReportSheet;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import callback.LikeCallback;
import callback.DeleteCallback;

import databinding.MessageItemBinding;

import listener.BottomSheetListener;
import android.media.AudioManager;
import android.widget.SeekBar;
import model.DownloadRequest;
import java.io.IOException;

/**
 * Extends the raw RecyclerView.Adapter, so onBindViewHolder casts each holder back to
 * MessageViewHolder. It also registers itself as the LikeReportSheet listener, so the sheet's
 * choice returns here.
 */
public class CommunityMessageAdapter extends RecyclerView.Adapter implements BottomSheetListener {
    /**
     * Cast to Activity by getActivity and to ActivityCommunityMessages by the tap handlers
     * (blocked message, login prompt, video playback, row removal), so it has to be that activity
     * for those paths to work.
     */
    final Context context;
    final String communityId;
    final ProgressDialog progressDialog;
    /**
     * Raw list of CommunityMessage shared by reference with the caller. Every access casts the
     * element, and positions index it directly, so any outside change needs a matching notify call
     * before the next bind or tap.
     */
    public ArrayList messages;
    /**
     * Passed through to the like and report API calls, and it also picks the member-type string
     * sent with like notifications.
     */
    private final boolean isMember;
    /**
     * Row whose audio controls the shared player is driving, or null when idle. It is compared by
     * identity to tell a second tap on the playing row from a tap on a different row.
     */
    MessageViewHolder playingHolder;
    /**
     * Message index captured together with playingHolder. It is used to clear that message's
     * isPlaying flag and reset its icon when another row takes over.
     */
    int playingPosition;
    /**
     * Periodic seek-bar updater for the current player. It is cancelled together with
     * progressTimer on every release path.
     */
    TimerTask progressTask;
    /**
     * The single audio player for the list. Null means idle. Both playAudio implementations create
     * a new instance only when this is null, and every stop path releases it and sets it back to
     * null.
     */
    MediaPlayer mediaPlayer;
    private final LayoutInflater inflater;
    private MediaController mediaController;
    /**
     * Background thread that runs progressTask once a second. A fresh Timer is made for each
     * playback because a cancelled java.util.Timer cannot schedule new tasks.
     */
    Timer progressTimer;
    /**
     * Formats the header shown above the first message of each day. It is built by the same helper
     * as dayFormat.
     */
    private final SimpleDateFormat dateHeaderFormat;
    /**
     * Used only to compare the formatted days of two adjacent timestamps. Equal strings mean the
     * same day, and then no header is shown.
     */
    private final SimpleDateFormat dayFormat;
    /**
     * Formats the small time label on each bubble in setDateText.
     */
    private final SimpleDateFormat timeFormat;
    /**
     * Root Storage reference. getMediaRef appends the media folder and the message's stored path
     * to it.
     */
    private final StorageReference storageRef;
    /**
     * Read once at construction. A message is drawn as the user's own when its sender id equals
     * this, ignoring case.
     */
    private final String currentUserId;
    private final String senderName;
    private final String accessToken;
    /**
     * Last row whose options button was tapped. Its option panels are hidden when another row's
     * button is tapped or when hideOptions or hideCurrentOptions runs.
     */
    private MessageViewHolder selectedHolder;
    /**
     * Screen width in pixels, the base for bubble widths: 63% for own bubbles and 58% for other
     * users' bubbles.
     */
    private final int screenWidth;
    private final boolean isTablet;
    /**
     * Used to show LikeReportSheet from long presses.
     */
    private FragmentManager fragmentManager;
    /**
     * Read on every bind and every tap. Guest mode changes styling and sends actions to the login
     * prompt. Rows already bound keep their look until they are bound again, for example through
     * refreshMessages.
     */
    private boolean isLoggedIn;

    /**
     * Keeps the caller's list rather than a copy. The context must be an Activity, because the
     * screen width is read through getActivity's cast and a different context would throw
     * ClassCastException right here.
     */
    public CommunityMessageAdapter(Context context, boolean isMember, ArrayList messages, String communityId,
                                   String senderName, String accessToken, boolean isLoggedIn,
                                   ProgressDialog progressDialog, FragmentManager fragmentManager) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.isMember = isMember;
        this.messages = messages;
        this.communityId = communityId;
        this.progressDialog = progressDialog;
        this.fragmentManager = fragmentManager;
        dateHeaderFormat = AppUtils.getDayFormat(context);
        dayFormat = AppUtils.getDayFormat(context);
        timeFormat = AppUtils.getTimeFormat(context);
        storageRef = GlobalApplication.getInstance().getStorageReference();
        // The user id comes from CommunityApi at construction, so which rows count as own is fixed
        // for the adapter's lifetime.
        currentUserId = CommunityApi.getUserId();
        this.senderName = senderName;
        this.accessToken = accessToken;
        this.isLoggedIn = isLoggedIn;
        // Screen width is measured once. Rotation or resizing does not change the bubble widths of
        // this adapter.
        screenWidth = AppUtils.getScreenWidth(getActivity());
        isTablet = AppUtils.isTablet(GlobalApplication.getDeviceType(context));
    }

    /**
     * Sets the own text bubble's layout width and caps the text 10 px narrower so it fits inside.
     * For example, a width of 680 gives a 680 px bubble with text at most 670 px wide.
     */
    private static void setBubbleWidth(MessageViewHolder holder, int width) {
        ViewGroup.LayoutParams params = holder.binding.layoutMyText.getLayoutParams();
        params.width = width;
        holder.binding.layoutMyText.setLayoutParams(params);
        holder.binding.tvMyText.setMaxWidth(width - 10);
    }

    private void blurOwnDeleted(MessageViewHolder viewHolder) {
        // Snapshots the own text bubble, which has to be laid out by then. bindOwnMessage reaches
        // this through View.post rather than calling it during the bind.
        Bitmap bitmap = captureBitmap(viewHolder.binding.layoutMyText);
        applyBlur(bitmap, viewHolder.binding.tvMyDeleted);
    }

    private void blurOwnText(MessageViewHolder viewHolder) {
        Bitmap bitmap = captureBitmap(viewHolder.binding.layoutMyText);
        applyBlur(bitmap, viewHolder.binding.tvMyText);
    }

    /**
     * Closes any open option panel on the previously selected row (both layouts, since a holder
     * carries both), collapses this row's own panel if it is open, and records this row as
     * selected. Guests get the login prompt, and the selection stays as it was.
     */
    private void toggleOwnOptions(MessageViewHolder itemHolder, View v) {
        if (isLoggedIn) {
            if (selectedHolder != null && itemHolder != selectedHolder) {
                if (selectedHolder.binding.layoutOtherOptions.getVisibility() == View.VISIBLE) {
                    selectedHolder.binding.layoutOtherOptions.setVisibility(View.GONE);
                }

                if (selectedHolder.binding.layoutMyOptions.getVisibility() == View.VISIBLE) {
                    selectedHolder.binding.layoutMyOptions.setVisibility(View.GONE);
                }
            }

            if (itemHolder.binding.layoutMyOptions.getVisibility() == View.VISIBLE) {
                itemHolder.binding.layoutMyOptions.setVisibility(View.GONE);
            }

            selectedHolder = itemHolder;
        } else {
            onNotLoggedIn();
        }
    }

    /**
     * Same steps as toggleOwnOptions, except that the panel collapsed on this row is the
     * other-user one.
     */
    private void toggleOtherOptions(MessageViewHolder itemHolder, View v) {
        if (isLoggedIn) {
            if (selectedHolder != null && itemHolder != selectedHolder) {
                if (selectedHolder.binding.layoutOtherOptions.getVisibility() == View.VISIBLE) {
                    selectedHolder.binding.layoutOtherOptions.setVisibility(View.GONE);
                }

                if (selectedHolder.binding.layoutMyOptions.getVisibility() == View.VISIBLE) {
                    selectedHolder.binding.layoutMyOptions.setVisibility(View.GONE);
                }
            }

            if (itemHolder.binding.layoutOtherOptions.getVisibility() == View.VISIBLE) {
                itemHolder.binding.layoutOtherOptions.setVisibility(View.GONE);
            }

            selectedHolder = itemHolder;
        } else {
            onNotLoggedIn();
        }
    }

    private void blurOtherDeleted(MessageViewHolder viewHolder) {
        hideText(viewHolder.binding.tvOtherDeleted);
    }

    private void blurOtherUserName(MessageViewHolder viewHolder) {
        hideText(viewHolder.binding.tvOtherUserName);
    }

    /**
     * Picasso loads the resolved download URI straight into the other-user image view. It is
     * called from the Storage success listener on the logged-in path.
     */
    private static void loadOtherImage(MessageViewHolder viewHolder, Uri uri) {
        Picasso.get().load(uri).into(viewHolder.binding.ivOtherImage);
    }

    private void blurOtherAudioName(MessageViewHolder viewHolder) {
        hideText(viewHolder.binding.tvOtherAudioName);
    }

    private void blurOtherAudioIcon(MessageViewHolder viewHolder) {
        hideImage(viewHolder.binding.ivOtherAudioPlay);
    }

    private void blurOtherPdfLabel(MessageViewHolder viewHolder) {
        hideImage(viewHolder.binding.ivOtherPdf);
        hideText(viewHolder.binding.tvOtherPdfName);
    }

    /**
     * Draws the view at its current size into a new ARGB_8888 bitmap. createBitmap rejects a zero
     * width or height, so the view must already be measured and laid out. The bind code therefore
     * queues the callers with View.post instead of calling them mid-bind.
     */
    private Bitmap captureBitmap(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);

        return bitmap;
    }

    /**
     * Unlike the audio and video taps, the block check runs before the network check. With no
     * network nothing happens beyond what isNetworkAvailable shows. Audio is stopped first, and
     * the PDF opens only if the Storage URL resolves. A failed lookup has no listener.
     */
    private void onOtherPdfTap(String mediaUrl, View view1) {
        if (!isUserBlocked()) {
            if (isLoggedIn) {
                stopPlayback();

                if (AppUtils.isNetworkAvailable(context, true)) {
                    getMediaRef(mediaUrl).getDownloadUrl().addOnSuccessListener(uri -> {
                        openPdf(uri);
                    });
                }
            } else {
                onNotLoggedIn();
            }
        } else {
            ((ActivityCommunityMessages) context).showBlockedMessage(communityId);
        }
    }

    /**
     * Start or stop for other users' audio. The gates run in the order network, block list, login.
     * A tap on the row that already owns playingHolder stops playback. A tap on any other row
     * resets the old row's controls, shows this row's spinner and fetches the audio URL, which
     * PlayerPrepareListener then plays.
     */
    private void onOtherAudioTap(MessageViewHolder viewHolder, int adapterPosition, View view) {
        if (AppUtils.isNetworkAvailable(context, true)) {
            if (!isUserBlocked()) {
                if (isLoggedIn) {
                    // Second tap on the playing row: clear the message's flag, restore the play or
                    // microphone icon, zero the seek bar, hide the spinner, release the shared
                    // player and cancel the progress timer.
                    if (playingHolder != null && viewHolder == playingHolder) {
                        if (mediaPlayer != null) {
                            ((CommunityMessage) messages.get(adapterPosition)).setPlaying(false);
                            setPlayIcon(viewHolder.binding.ivOtherAudioPlay, getMediaName(adapterPosition), false);
                            viewHolder.binding.seekBarOtherAudio.setProgress(0);
                            viewHolder.binding.progressOtherAudio.setVisibility(View.GONE);

                            // isPlaying throws IllegalStateException when the player is in an
                            // invalid state. The catch lets release still run, so the player is
                            // not left allocated.
                            try {
                                if (mediaPlayer.isPlaying()) {
                                    mediaPlayer.pause();
                                    mediaPlayer.stop();
                                }
                            } catch (IllegalStateException e) {
                                e.printStackTrace();
                            }

                            mediaPlayer.release();
                            mediaPlayer = null;

                            if (progressTimer != null) {
                                progressTimer.cancel();
                            }

                            if (progressTask != null) {
                                progressTask.cancel();
                            }

                            playingHolder = null;
                        } else {
                            // playingHolder points at this row but there is no player, so the row
                            // is forgotten and the play area is clicked again. The repeat call
                            // finds playingHolder null and takes the start branch below.
                            playingHolder = null;
                            viewHolder.binding.layoutOtherAudioPlay.performClick();
                        }
                    } else {
                        // Stop playing existing player
                        if (playingHolder != null && playingHolder != viewHolder) {
                            ((CommunityMessage) messages.get(playingPosition)).setPlaying(false);
                            // Both own and other controls of the old row are reset, because one
                            // holder contains both layouts. The old player itself is not released
                            // here. PlayerPrepareListener.playAudio does that when the URL
                            // arrives.
                            setPlayIcon(playingHolder.binding.ivMyAudioPlay, getMediaName(playingPosition), false);
                            playingHolder.binding.seekBarMyAudio.setProgress(0);
                            playingHolder.binding.progressMyAudio.setVisibility(View.GONE);

                            setPlayIcon(playingHolder.binding.ivOtherAudioPlay, getMediaName(playingPosition), false);
                            playingHolder.binding.seekBarOtherAudio.setProgress(0);
                            playingHolder.binding.progressOtherAudio.setVisibility(View.GONE);
                        }

                        // Start playing new Player
                        viewHolder.binding.progressOtherAudio.setVisibility(View.VISIBLE);

                        // Only the first audio path of the message is fetched and played.
                        String path = ((CommunityMessage) messages.get(adapterPosition)).getAudios().get(0).toString();

                        // If a player is still alive when the URL arrives, playAudio releases it
                        // and clicks this row again. That second pass finds no player and creates
                        // the new one, so two players never coexist.
                        getMediaRef(path)
                                .getDownloadUrl()
                                .addOnSuccessListener(new PlayerPrepareListener(CommunityMessageAdapter.this, viewHolder, adapterPosition))
                                .addOnFailureListener(new NoOpFailureListener(CommunityMessageAdapter.this));
                    }
                } else {
                    onNotLoggedIn();
                }
            } else {
                ((ActivityCommunityMessages) context).showBlockedMessage(communityId);
            }
        }
    }

    /**
     * Positive button of the delete dialog. The network is checked again when the button is
     * pressed, then deleteMessage runs for the position captured when the dialog was built.
     */
    private void onDeleteConfirmed(int pos, DialogInterface dialogInterface, int which) {
        if (AppUtils.isNetworkAvailable(context, true)) {
            deleteMessage(pos);
        }
    }

    private static void onDialogCancel(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Identifies the message by its author's id and its timestamp, with the current user as
     * reporter. ReportCallback turns the outcome into a toast.
     */
    private void onReportConfirmed(int pos, DialogInterface dialogInterface, int which) {
        if (AppUtils.isNetworkAvailable(context, true)) {
            CommunityApi.reportMessage(isMember, communityId,
                    CommunityApi.getUserId(), ((CommunityMessage) messages.get(pos)).getUserId(),
                    ((CommunityMessage) messages.get(pos)).getTimestamp(),
                    accessToken,
                    new ReportCallback(this, pos));
        }
    }

    private static void onReportCancel(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private void blurOtherText(MessageViewHolder viewHolder) {
        Bitmap bitmap = captureBitmap(viewHolder.binding.layoutOtherText);
        applyBlur(bitmap, viewHolder.binding.tvOtherText);
    }

    /**
     * Resolves the Storage path to a download URL, then Picasso loads it. This is the guest path.
     * Logged-in binds run the same chain through loadOwnImage or loadOtherImage.
     */
    private void loadImageAsync(String mediaUrl, ImageView imageView) {
        StorageReference storageReference = getMediaRef(mediaUrl);
        storageReference.getDownloadUrl().addOnSuccessListener(uri -> {
            loadImage(imageView, uri);
        });
    }

    /**
     * Plain cast of context. It throws ClassCastException if the adapter was given a non-Activity
     * context.
     */
    final Activity getActivity() {
        return (Activity) context;
    }

    /**
     * Gives every listed section the same long-press handler. Nothing is attached unless the
     * context is ActivityCommunityMessages. isLiked is captured at bind time, so the sheet shows
     * the state from the last bind.
     */
    private void attachLongClick(View[] views, int itemPosition, boolean isLiked, int messageType) {
        if (context instanceof ActivityCommunityMessages) {
            for (View view : views) {
                view.setOnLongClickListener(v -> {
                    return showLikeReportSheet(itemPosition, messageType, isLiked, v);
                });
            }
        }
    }

    /**
     * Derives a display name from the first stored file name. It splits the name on underscores
     * and rejoins the fourth part onward, so a_b_c_my_song.mp3 gives my_song.mp3, while a name
     * with three or fewer parts gives an empty string. A null list or a message with no audio also
     * gives the empty string.
     */
    final String getMediaName(int adapterPosition) {
        String mediaName = "";

        // The audio list decides whether to look at all, but the name itself comes from
        // getFileNames, which is read at the same index 0.
        if (messages != null && !((CommunityMessage) messages.get(adapterPosition)).getAudios().isEmpty()) {
            ArrayList paths = ((CommunityMessage) messages.get(adapterPosition)).getFileNames();
            String audioPath = (String) paths.get(0);

            if (audioPath != null && !audioPath.equalsIgnoreCase("")) {
                String[] values = audioPath.split("_");
                try {
                    int counter = 0;

                    for (String value : values) {
                        if (counter > 2) {
                            if (counter == 3) {
                                mediaName = values[counter];
                            } else {
                                mediaName = mediaName.concat("_").concat(values[counter]);
                            }
                        }

                        counter++;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return mediaName;
    }

    private void bindOwnMessage(MessageViewHolder viewHolder, int position) {
        viewHolder.binding.layoutOtherMessage.setVisibility(View.GONE);
        viewHolder.binding.layoutMyMessage.setVisibility(View.VISIBLE);
        viewHolder.binding.tvOtherUserName.setVisibility(View.GONE);
        viewHolder.binding.layoutMyText.setVisibility(View.GONE);
        viewHolder.binding.layoutMyImage.setVisibility(View.GONE);
        viewHolder.binding.layoutMyAudio.setVisibility(View.GONE);
        viewHolder.binding.layoutMyVideo.setVisibility(View.GONE);
        viewHolder.binding.layoutMyPdf.setVisibility(View.GONE);

        // 63% of screen width, truncated toward zero. On a 1080 px screen this is 680 px, since
        // 1080 × 0.63 = 680.4.
        int bubbleWidth = (int) (screenWidth * 0.63);

        // On tablets the bubble's layout width itself is set, after a 20 ms delay through
        // setBubbleWidth. On phones only the text's maximum width is capped and the bubble wraps
        // its content.
        if (isTablet) {
            new Handler().postDelayed(() -> setBubbleWidth(viewHolder, bubbleWidth), 20);
        } else {
            viewHolder.binding.tvMyText.setMaxWidth(bubbleWidth);
        }

        viewHolder.binding.tvMyDeleted.setMaxWidth(bubbleWidth);
        setIconDrawable(viewHolder.binding.ivMyOptions, R.drawable.icn_option_item);

        // While the upload is pending, the row shows only the uploading text, its time and the
        // avatar. The options button and likes stay hidden, and no media section is revealed.
        if (((CommunityMessage) messages.get(position)).getUploadStatus() == 0) { // Uploading
            viewHolder.binding.btnMyOptions.setVisibility(View.GONE);
            viewHolder.binding.layoutMyLikes.setVisibility(View.GONE);
            viewHolder.binding.tvMyDeleted.setVisibility(View.GONE);
            viewHolder.binding.layoutMyText.setVisibility(View.VISIBLE);
            viewHolder.binding.tvMyText.setVisibility(View.VISIBLE);
            viewHolder.binding.tvMyText.setTextColor(androidx.core.content.ContextCompat.getColor(context, R.color.text_color_black_white));
            viewHolder.binding.tvMyText.setBackgroundColor(androidx.core.content.ContextCompat.getColor(context, R.color.community_post_card_bg_color_my));
            viewHolder.binding.tvMyText.setText(context.getResources().getString(R.string.msg_media_is_uploading));
            loadUserAvatar((CommunityMessage) messages.get(position), viewHolder.binding.ivMyAvatar);
            setDateText(viewHolder.binding.tvMyTextTime, position, true);
        } else if (((CommunityMessage) messages.get(position)).getDeleted() == 1) { // Deleted
            viewHolder.binding.btnMyOptions.setVisibility(View.GONE);
            viewHolder.binding.layoutMyLikes.setVisibility(View.GONE);
            viewHolder.binding.layoutMyText.setVisibility(View.VISIBLE);
            viewHolder.binding.tvMyText.setVisibility(View.GONE);
            setDateText(viewHolder.binding.tvMyTextTime, position, false);
            viewHolder.binding.tvMyDeleted.setVisibility(View.VISIBLE);
            viewHolder.binding.tvMyDeleted.setText(context.getResources().getString(R.string.msg_community_msg_deleted_by_you));

            if (isLoggedIn) {
                viewHolder.binding.tvMyDeleted.setTextColor(androidx.core.content.ContextCompat.getColor(context, R.color.text_color_black_white));
                viewHolder.binding.tvMyDeleted.setBackgroundColor(androidx.core.content.ContextCompat.getColor(context, R.color.community_post_card_bg_color_my));
                viewHolder.binding.tvMyDeleted.setAlpha(1f);
            } else {
                viewHolder.binding.tvMyDeleted.post(() -> blurOwnDeleted(viewHolder));
            }

            loadUserAvatar((CommunityMessage) messages.get(position), viewHolder.binding.ivMyAvatar);
        } else {
            viewHolder.binding.tvMyDeleted.setVisibility(View.GONE);

            // The text section appears only for non-null, non-empty text. setHtmlText renders it
            // as HTML, so markup in the stored text shows as formatting.
            if (((CommunityMessage) messages.get(position)).getText() != null &&
                    !((CommunityMessage) messages.get(position)).getText().equalsIgnoreCase("")) {
                if (isLoggedIn) {
                    viewHolder.binding.tvMyText.setTextColor(androidx.core.content.ContextCompat.getColor(context, R.color.text_color_black_white));
                    viewHolder.binding.tvMyText.setBackgroundColor(androidx.core.content.ContextCompat.getColor(context, R.color.community_post_card_bg_color_my));
                    viewHolder.binding.tvMyText.setAlpha(1f);
                } else {
                    viewHolder.binding.tvMyText.post(() -> blurOwnText(viewHolder));
                }

                setDateText(viewHolder.binding.tvMyTextTime, position, true);
                viewHolder.binding.layoutMyText.setVisibility(View.VISIBLE);
                viewHolder.binding.tvMyText.setVisibility(View.VISIBLE);
                setHtmlText(viewHolder.binding.tvMyText, position);
            } else {
                viewHolder.binding.layoutMyText.setVisibility(View.GONE);
            }


            // The sender line is shown only when the previous message came from a different user
            // id (ignoring case), so a run from one sender shares one header. The avatar is loaded
            // only when the header is shown. The first row always shows the header.
            if (position > 0) {
                if (((CommunityMessage) messages.get(position)).getUserId().equalsIgnoreCase(((CommunityMessage) messages.get(position - 1)).getUserId())) {
                    viewHolder.binding.layoutMyUser.setVisibility(View.GONE);
                    viewHolder.binding.tvMyUserName.setVisibility(View.GONE);
                } else {
                    viewHolder.binding.layoutMyUser.setVisibility(View.VISIBLE);
                    viewHolder.binding.tvMyUserName.setVisibility(View.VISIBLE);
                    String displayName = getDisplayName(((CommunityMessage) messages.get(position)).getUserName());
                    viewHolder.binding.tvMyUserName.setText(displayName);

                    if (isLoggedIn) {
                        viewHolder.binding.tvMyUserName.setTextColor(androidx.core.content.ContextCompat.getColor(context, R.color.text_color_black_white));
                        viewHolder.binding.tvMyUserName.setBackgroundColor(androidx.core.content.ContextCompat.getColor(context, R.color.transparent));
                        viewHolder.binding.tvMyUserName.setAlpha(1f);
                    } else {
                        viewHolder.binding.tvMyUserName.post(() -> blurOwnUserName(viewHolder));
                    }

                    loadUserAvatar((CommunityMessage) messages.get(position), viewHolder.binding.ivMyAvatar);
                }
            } else {
                // Row 0 has no previous message to compare with, so the header and avatar are
                // always shown.
                viewHolder.binding.layoutMyUser.setVisibility(View.VISIBLE);
                viewHolder.binding.tvMyUserName.setVisibility(View.VISIBLE);
                String displayName = getDisplayName(((CommunityMessage) messages.get(position)).getUserName());
                viewHolder.binding.tvMyUserName.setText(displayName);

                if (isLoggedIn) {
                    viewHolder.binding.tvMyUserName.setTextColor(androidx.core.content.ContextCompat.getColor(context, R.color.text_color_black_white));
                    viewHolder.binding.tvMyUserName.setBackgroundColor(androidx.core.content.ContextCompat.getColor(context, R.color.transparent));
                    viewHolder.binding.tvMyUserName.setAlpha(1f);
                } else {
                    viewHolder.binding.tvMyUserName.post(() -> blurOwnUserName(viewHolder));
                }

                loadUserAvatar((CommunityMessage) messages.get(position), viewHolder.binding.ivMyAvatar);
            }

            // Only the first image path is used, and an empty path hides the image section. The
            // video section and its overlays are hidden first. If the message also has a video,
            // bindOwnVideoCard runs later and shows the video again.
            if (!((CommunityMessage) messages.get(position)).getImages().isEmpty()) {
                String path = (String) ((CommunityMessage) messages.get(position)).getImages().get(0);

                if (path != null && !path.equalsIgnoreCase("")) {
                    viewHolder.binding.layoutMyImage.setVisibility(View.VISIBLE);
                    viewHolder.binding.layoutMyVideo.setVisibility(View.GONE);
                    viewHolder.binding.progressMyVideo.setVisibility(View.GONE);
                    viewHolder.binding.ivMyVideoThumb.setVisibility(View.GONE);
                    viewHolder.binding.ivMyVideoPlay.setVisibility(View.GONE);
                    setDateText(viewHolder.binding.tvMyImageTime, position, true);

                    // Both branches resolve the Storage URL and load it with Picasso. They differ
                    // only in which helper performs the load.
                    if (!isLoggedIn) {
                        loadImageAsync(path, viewHolder.binding.ivMyImage);
                    } else {
                        getMediaRef(path).getDownloadUrl().addOnSuccessListener(uri -> loadOwnImage(viewHolder, uri));
                    }
                } else {
                    viewHolder.binding.layoutMyImage.setVisibility(View.GONE);
                }
            }

            // The like row appears only when the count is above zero, with AppUtils.formatCount
            // producing the text. Own messages get the unfilled icon here, consistent with
            // likeMessage refusing likes on one's own post.
            if (((CommunityMessage) messages.get(position)).getLikeCount() > 0) {
                viewHolder.binding.layoutMyLikes.setVisibility(View.VISIBLE);
                String likeCount = AppUtils.formatCount(((CommunityMessage) messages.get(position)).getLikeCount());
                viewHolder.binding.tvMyLikeCount.setText(likeCount);

                setIconDrawable(viewHolder.binding.ivLike, R.drawable.ic_like_unfill);
            } else {
                viewHolder.binding.tvLike.setText(context.getResources().getString(R.string.text_like));
                viewHolder.binding.layoutMyLikes.setVisibility(View.GONE);
            }

            // The audio name uses the same underscore rule as getMediaName, inlined here. A name
            // that is blank after trimming falls back to the recorded-audio label.
            if (!((CommunityMessage) messages.get(position)).getAudios().isEmpty()) {
                String path = (String) ((CommunityMessage) messages.get(position)).getFileNames().get(0);

                if (path != null && !path.equalsIgnoreCase("")) {
                    String[] values = path.split("_");
                    String audioName = "";

                    try {
                        int counter = 0;

                        for (String value : values) {
                            if (counter > 2) {
                                if (counter == 3) {
                                    audioName = values[counter];
                                } else {
                                    audioName = audioName.concat("_").concat(values[counter]);
                                }
                            }

                            counter++;
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    viewHolder.binding.tvMyAudioName.setVisibility(View.VISIBLE);

                    if (audioName.trim().isEmpty()) {
                        viewHolder.binding.tvMyAudioName.setText(R.string.recorded_audio_text);
                    } else {
                        viewHolder.binding.tvMyAudioName.setText(audioName);
                    }

                    if (!isLoggedIn) {
                        viewHolder.binding.tvMyAudioName.post(() -> blurOwnAudioName(viewHolder));
                    } else {
                        viewHolder.binding.tvMyAudioName.setTextColor(androidx.core.content.ContextCompat.getColor(context, R.color.text_color_black_white));
                        viewHolder.binding.tvMyAudioName.setBackgroundColor(androidx.core.content.ContextCompat.getColor(context, R.color.community_post_card_bg_color_my));
                        viewHolder.binding.tvMyAudioName.setAlpha(1f);
                    }
                } else {
                    viewHolder.binding.tvMyAudioName.setVisibility(View.GONE);
                }

                // The audio section depends on the first audio path, separately from the name
                // check above. setPlayIcon shows stop while the message is flagged as playing, and
                // play or microphone otherwise.
                String path2 = ((CommunityMessage) messages.get(position)).getAudios().get(0).toString();

                if (path2 != null && !path2.equalsIgnoreCase("")) {
                    setPlayIcon(viewHolder.binding.ivMyAudioPlay, getMediaName(position), ((CommunityMessage) messages.get(position)).isPlaying());
                    viewHolder.binding.layoutMyAudio.setVisibility(View.VISIBLE);
                    setDateText(viewHolder.binding.tvMyAudioTime, position, true);

                    if (!isLoggedIn) {
                        viewHolder.binding.ivMyAudioPlay.post(() -> blurOwnAudioIcon(viewHolder));
                    } else {
                        setPlayIcon(viewHolder.binding.ivMyAudioPlay, getMediaName(position), ((CommunityMessage) messages.get(position)).isPlaying());
                    }

                } else {
                    viewHolder.binding.layoutMyAudio.setVisibility(View.GONE);
                }
            }

            // bindOwnVideoCard returns without changes when the message has no videos, so no guard
            // is needed here.
            bindOwnVideoCard(viewHolder, position);

            // The section becomes visible for any non-empty document path. The name, icon and tap
            // handler are set only when the first file name contains .pdf.
            if (((CommunityMessage) messages.get(position)).getDocuments().size() > 0) {
                String path = ((CommunityMessage) messages.get(position)).getDocuments().get(0).toString();

                if (path != null && !path.equalsIgnoreCase("")) {
                    viewHolder.binding.layoutMyPdf.setVisibility(View.VISIBLE);
                    setDateText(viewHolder.binding.tvMyPdfTime, position, true);
                    String name = (String) ((CommunityMessage) messages.get(position)).getFileNames().get(0);

                    if (name.contains(".pdf")) {
                        // For example, x_y_z_report_v2.pdf gives report_v2.pdf.
                        String fileName = getFileName(name);

                        viewHolder.binding.tvMyPdfName.setText(fileName);
                        setIconDrawable(viewHolder.binding.ivMyPdf, R.drawable.icon_pdf);

                        if (!isLoggedIn) {
                            viewHolder.binding.ivMyPdf.post(() -> blurOwnPdfLabel(viewHolder));
                        } else {
                            setIconDrawable(viewHolder.binding.ivMyPdf, R.drawable.icon_pdf);
                            viewHolder.binding.tvMyPdfName.setTextColor(androidx.core.content.ContextCompat.getColor(context, R.color.text_color_black_white));
                            viewHolder.binding.tvMyPdfName.setBackgroundColor(androidx.core.content.ContextCompat.getColor(context, R.color.community_post_card_bg_color_my));
                            viewHolder.binding.tvMyPdfName.setAlpha(1f);
                        }

                        // The tap opens the document's Storage path as captured at bind time.
                        viewHolder.binding.layoutMyPdf.setOnClickListener(v -> onPdfTap(path, v));
                    }
                } else {
                    viewHolder.binding.layoutMyPdf.setVisibility(View.GONE);
                }
            }

            // onPlayTap receives the bind-time position, and the handler uses it to index messages
            // when the tap arrives.
            viewHolder.binding.layoutMyAudioPlay.setOnClickListener(v -> {
                onPlayTap(viewHolder, position, v);
            });
        }
    }

    /**
     * Drops the first three underscore-separated parts and rejoins the rest with underscores. For
     * example, x_y_z_report_v2.pdf becomes report_v2.pdf. A name with fewer than four parts gives
     * an empty string.
     */
    private String getFileName(String name) {
        String[] values = name.split("_");
        String fileName = "";
        int count = 0;

        for (String value : values) {
            if (count > 2) {
                if (count == 3) {
                    fileName = values[count];
                } else {
                    fileName = fileName.concat("_").concat(values[count]);
                }
            }

            count++;
        }

        return fileName;
    }

    /**
     * Full Storage reference for a stored media path: the root, then the community media folder,
     * then the path exactly as stored in the message.
     */
    private StorageReference getMediaRef(String mediaUrl) {
        return storageRef.child(getMediaPath(true) + mediaUrl);
    }

    /**
     * Returns the same folder prefix for either flag value. deleteMessage prefixes it as well when
     * building the path of the file to remove.
     */
    public static String getMediaPath(boolean isOwnItem) {
        return "user_contribution/community_media/";
    }

    /**
     * Lays out a message from another user, mirroring bindOwnMessage without the upload state.
     * Every section is hidden first, because notifyItemChanged rebinds the same holder. Then
     * either the deleted notice or the text, sender header, image, audio, likes, video and PDF are
     * revealed in that order.
     */
    private void bindOtherMessage(MessageViewHolder viewHolder, int position) {
        viewHolder.binding.layoutMyMessage.setVisibility(View.GONE);
        viewHolder.binding.layoutOtherMessage.setVisibility(View.VISIBLE);

        viewHolder.binding.tvOtherUserName.setVisibility(View.GONE);
        viewHolder.binding.tvMyUserName.setVisibility(View.GONE);

        viewHolder.binding.layoutOtherText.setVisibility(View.GONE);
        viewHolder.binding.layoutOtherImage.setVisibility(View.GONE);
        viewHolder.binding.layoutOtherAudio.setVisibility(View.GONE);
        viewHolder.binding.layoutOtherVideo.setVisibility(View.GONE);
        viewHolder.binding.layoutOtherPdf.setVisibility(View.GONE);

        setIconDrawable(viewHolder.binding.ivOtherOptions, R.drawable.icn_option_item);

        // 58% of screen width, truncated. On a 1080 px screen this is 626 px.
        int maxWidth = (int) (screenWidth * 0.58);

        viewHolder.binding.tvOtherText.setMaxWidth(maxWidth);
        viewHolder.binding.tvOtherDeleted.setMaxWidth(maxWidth);

        // A deleted message from someone else hides options, likes, text and time and shows only
        // the deleted-by-other notice. Unlike the own case, no avatar is loaded.
        if (((CommunityMessage) messages.get(position)).getDeleted() == 1) {
            viewHolder.binding.btnOtherOptions.setVisibility(View.GONE);
            viewHolder.binding.layoutOtherLikes.setVisibility(View.GONE);
            viewHolder.binding.layoutOtherText.setVisibility(View.VISIBLE);
            viewHolder.binding.tvOtherText.setVisibility(View.GONE);
            viewHolder.binding.tvOtherTextTime.setVisibility(View.GONE);
            viewHolder.binding.tvOtherDeleted.setVisibility(View.VISIBLE);
            viewHolder.binding.tvOtherDeleted.setText(context.getResources().getString(R.string.msg_community_msg_deleted_by_other));
            viewHolder.binding.tvOtherDeleted.setAlpha(1f);

            if (isLoggedIn) {
                viewHolder.binding.tvOtherDeleted.setTextColor(androidx.core.content.ContextCompat.getColor(context, R.color.text_color_black_white));
                viewHolder.binding.tvOtherDeleted.setBackgroundColor(androidx.core.content.ContextCompat.getColor(context, R.color.community_post_card_bg_color));
                viewHolder.binding.tvOtherDeleted.setAlpha(1f);
            } else {
                viewHolder.binding.tvOtherDeleted.post(() -> this.blurOtherDeleted(viewHolder));
            }

        } else {
            viewHolder.binding.tvOtherDeleted.setVisibility(View.GONE);
            // setTextMessage handles both login states, including the guest snapshot pass.
            setTextMessage(viewHolder, position);

            if (position > 0) {
                if (((CommunityMessage) messages.get(position)).getUserId().equalsIgnoreCase(((CommunityMessage) messages.get(position - 1)).getUserId())) {
                    viewHolder.binding.layoutOtherUser.setVisibility(View.GONE);
                    viewHolder.binding.tvOtherUserName.setVisibility(View.GONE);
                } else {
                    viewHolder.binding.layoutOtherUser.setVisibility(View.VISIBLE);
                    viewHolder.binding.tvOtherUserName.setVisibility(View.VISIBLE);
                    viewHolder.binding.tvOtherUserName.setText(getDisplayName(((CommunityMessage) messages.get(position)).getUserName()));

                    if (isLoggedIn) {
                        viewHolder.binding.tvOtherUserName.setTextColor(androidx.core.content.ContextCompat.getColor(context, R.color.text_color_black_white));
                        viewHolder.binding.tvOtherUserName.setBackgroundColor(androidx.core.content.ContextCompat.getColor(context, R.color.transparent));
                        viewHolder.binding.tvOtherUserName.setAlpha(1f);
                    } else {
                        viewHolder.binding.tvOtherUserName.post(() -> blurOtherUserName(viewHolder));
                    }
                    loadUserAvatar((CommunityMessage) messages.get(position), viewHolder.binding.ivOtherAvatar);
                }
            } else {
                viewHolder.binding.layoutOtherUser.setVisibility(View.VISIBLE);
                viewHolder.binding.tvOtherUserName.setVisibility(View.VISIBLE);
                String displayName = getDisplayName(((CommunityMessage) messages.get(position)).getUserName());
                viewHolder.binding.tvOtherUserName.setText(displayName);

                if (isLoggedIn) {
                    viewHolder.binding.tvOtherUserName.setTextColor(androidx.core.content.ContextCompat.getColor(context, R.color.text_color_black_white));
                    viewHolder.binding.tvOtherUserName.setBackgroundColor(androidx.core.content.ContextCompat.getColor(context, R.color.transparent));
                    viewHolder.binding.tvOtherUserName.setAlpha(1f);
                } else {
                    viewHolder.binding.tvOtherUserName.post(() -> blurOtherUserName(viewHolder));
                }
                loadUserAvatar((CommunityMessage) messages.get(position), viewHolder.binding.ivOtherAvatar);
            }

            // Only the first image path is used, and an empty path hides the section. Both
            // branches resolve the Storage URL before Picasso loads it.
            if (((CommunityMessage) messages.get(position)).getImages().size() > 0) {
                String path = ((CommunityMessage) messages.get(position)).getImages().get(0).toString();

                if (path != null && !path.equalsIgnoreCase("")) {
                    viewHolder.binding.layoutOtherImage.setVisibility(View.VISIBLE);
                    setDateText(viewHolder.binding.tvOtherImageTime, position, true);

                    if (isLoggedIn) {
                        getMediaRef(path).getDownloadUrl()
                                .addOnSuccessListener(uri -> loadOtherImage(viewHolder, uri));
                    } else {
                        loadImageAsync(path, viewHolder.binding.ivOtherImage);
                    }
                } else {
                    viewHolder.binding.layoutOtherImage.setVisibility(View.GONE);
                }
            }

            if (!((CommunityMessage) messages.get(position)).getAudios().isEmpty()) {
                String path1 = (String) ((CommunityMessage) messages.get(position)).getFileNames().get(0);

                if (path1 != null && !path1.equalsIgnoreCase("")) {
                    // getMediaName applies the underscore rule to the same first file name. A
                    // blank result falls back to the recorded-audio label.
                    String audioName = getMediaName(position);

                    viewHolder.binding.tvOtherAudioName.setVisibility(View.VISIBLE);

                    if (audioName.trim().isEmpty()) {
                        viewHolder.binding.tvOtherAudioName.setText(R.string.recorded_audio_text);
                    } else {
                        viewHolder.binding.tvOtherAudioName.setText(audioName);
                    }

                    if (!isLoggedIn) {
                        viewHolder.binding.tvOtherAudioName.post(() -> blurOtherAudioName(viewHolder));
                    } else {
                        viewHolder.binding.tvOtherAudioName.setTextColor(androidx.core.content.ContextCompat.getColor(context, R.color.text_color_black_white));
                        viewHolder.binding.tvOtherAudioName.setBackgroundColor(androidx.core.content.ContextCompat.getColor(context, R.color.community_post_card_bg_color));
                        viewHolder.binding.tvOtherAudioName.setAlpha(1f);
                    }
                } else {
                    viewHolder.binding.tvOtherAudioName.setVisibility(View.GONE);
                }

                String path2 = ((CommunityMessage) messages.get(position)).getAudios().get(0).toString();

                if (path2 != null && !path2.equalsIgnoreCase("")) {
                    viewHolder.binding.layoutOtherAudio.setVisibility(View.VISIBLE);
                    setDateText(viewHolder.binding.tvOtherAudioTime, position, true);

                    // Logged-in users get only the card background on the play icon. The drawable
                    // itself was already chosen in bindMessage from the message's isPlaying flag.
                    if (!isLoggedIn) {
                        viewHolder.binding.ivOtherAudioPlay.post(() -> blurOtherAudioIcon(viewHolder));
                    } else {
                        viewHolder.binding.ivOtherAudioPlay.setBackgroundColor(androidx.core.content.ContextCompat.getColor(context, R.color.community_post_card_bg_color));
                    }
                } else {
                    viewHolder.binding.layoutOtherAudio.setVisibility(View.GONE);
                }
            }

            // The label and icon follow isLiked. Liked shows the dislike label with a filled icon;
            // not liked shows the like label with an unfilled icon. A zero count hides the row and
            // resets the label.
            if (((CommunityMessage) messages.get(position)).getLikeCount() > 0) {
                viewHolder.binding.layoutOtherLikes.setVisibility(View.VISIBLE);
                String likeCount = AppUtils.formatCount(((CommunityMessage) messages.get(position)).getLikeCount());
                viewHolder.binding.tvOtherLikeCount.setText(likeCount);

                if (((CommunityMessage) messages.get(position)).isLiked()) {
                    viewHolder.binding.tvLike.setText(context.getResources().getString(R.string.text_dislike));
                    setIconDrawable(viewHolder.binding.ivLike, R.drawable.ic_like_fill);
                } else {
                    viewHolder.binding.tvLike.setText(context.getResources().getString(R.string.text_like));
                    setIconDrawable(viewHolder.binding.ivLike, R.drawable.ic_like_unfill);
                }
            } else {
                viewHolder.binding.tvLike.setText(context.getResources().getString(R.string.text_like));
                viewHolder.binding.layoutOtherLikes.setVisibility(View.GONE);
            }

            // bindOtherVideoCard reads the first video path without its own size check, so this
            // guard keeps it from indexing an empty list.
            if (((CommunityMessage) messages.get(position)).getVideos().size() > 0) {
                bindOtherVideoCard(viewHolder, position);
            }

            // As in the own case, the section shows for any non-empty document path, but the
            // label, icon and tap handler need a .pdf file name.
            if (((CommunityMessage) messages.get(position)).getDocuments().size() > 0) {
                String path2 = ((CommunityMessage) messages.get(position)).getDocuments().get(0).toString();

                if (path2 != null && !path2.equalsIgnoreCase("")) {
                    viewHolder.binding.layoutOtherPdf.setVisibility(View.VISIBLE);
                    setDateText(viewHolder.binding.tvOtherPdfTime, position, true);
                    String name = ((CommunityMessage) messages.get(position)).getFileNames().get(0).toString();

                    if (name.contains(".pdf")) {
                        String fileName = getFileName(name);
                        viewHolder.binding.tvOtherPdfName.setText(fileName);
                        setIconDrawable(viewHolder.binding.ivOtherPdf, R.drawable.icon_pdf);

                        if (!isLoggedIn) {
                            viewHolder.binding.ivOtherPdf.post(() -> blurOtherPdfLabel(viewHolder));
                        } else {
                            setIconDrawable(viewHolder.binding.ivOtherPdf, R.drawable.icon_pdf);
                            viewHolder.binding.tvOtherPdfName.setTextColor(androidx.core.content.ContextCompat.getColor(context, R.color.text_color_black_white));
                            viewHolder.binding.tvOtherPdfName.setBackgroundColor(androidx.core.content.ContextCompat.getColor(context, R.color.community_post_card_bg_color));
                            viewHolder.binding.tvOtherPdfName.setAlpha(1f);
                        }

                        viewHolder.binding.layoutOtherPdf.setOnClickListener(v -> onOtherPdfTap(path2, v));
                    }
                } else {
                    viewHolder.binding.layoutOtherPdf.setVisibility(View.GONE);
                }
            }

            // Tapping the other-user audio card runs onOtherAudioTap, which starts or stops this
            // row's audio.
            viewHolder.binding.layoutOtherAudioPlay.setOnClickListener(v -> {
                onOtherAudioTap(viewHolder, position, v);
            });
        }
    }

    /**
     * Shows a confirmation that cannot be dismissed by tapping outside. It is gated by network,
     * block list and login, and the network is checked once more when Delete is pressed.
     */
    private void confirmDelete(int pos) {
        if (AppUtils.isNetworkAvailable(context, true)) {
            if (!isUserBlocked()) {
                if (isLoggedIn) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                    alertDialog.setMessage(context.getResources().getString(R.string.media_delete_dialog));
                    alertDialog.setTitle(context.getResources().getString(R.string.alert_title));
                    alertDialog.setCancelable(false);
                    alertDialog.setPositiveButton(context.getResources().getString(R.string.delete_text), (dialogInterface, which) -> onDeleteConfirmed(pos, dialogInterface, which));
                    alertDialog.setNegativeButton(context.getResources().getString(R.string.cancel_title_case), (dialogInterface, which) -> onDialogCancel(dialogInterface, which));
                    alertDialog.create().show();
                } else {
                    onNotLoggedIn();
                }

            } else {
                ((ActivityCommunityMessages) context).showBlockedMessage(communityId);
            }
        }
    }

    /**
     * Sets up an own message's video card: spinner, thumbnail and play button visible, the video
     * view itself hidden. It does nothing when the message has no videos, and hides the whole card
     * when the first path is empty.
     */
    private void bindOwnVideoCard(MessageViewHolder viewHolder, int position) {
        if (((CommunityMessage) messages.get(position)).getVideos().size() > 0) {
            String path = ((CommunityMessage) messages.get(position)).getVideos().get(0).toString();

            if (path != null && !path.equalsIgnoreCase("")) {
                viewHolder.binding.layoutMyVideo.setVisibility(View.VISIBLE);
                viewHolder.binding.progressMyVideo.setVisibility(View.VISIBLE);
                viewHolder.binding.videoViewMy.setVisibility(View.GONE);
                viewHolder.binding.ivMyVideoThumb.setVisibility(View.VISIBLE);
                viewHolder.binding.ivMyVideoPlay.setVisibility(View.VISIBLE);
                setDateText(viewHolder.binding.tvMyVideoTime, position, true);
                mediaController = new MediaController(context);
                // .mp4 is appended when the stored path lacks it, so abc becomes abc.mp4 and
                // abc.mp4 stays as it is. The logged-in thumbnail loader still receives the
                // unmodified path.
                String mVidPath = !path.contains(".mp4") ? (path + ".mp4") : path;

                // Logged in: AppUtils builds the thumbnail and reports success as a boolean to
                // setupVideoPlayback. Guest: the video's download URL is fetched, and Glide
                // decodes a bitmap from it into the thumbnail through createImageTarget.
                if (isLoggedIn) {
                    AppUtils.loadVideoThumbnail(getActivity(), context, path, viewHolder.binding.ivMyVideoThumb, false, true, message -> setupVideoPlayback(viewHolder, mVidPath, message));
                } else {
                    getMediaRef(mVidPath).getDownloadUrl().addOnSuccessListener(new OnSuccessListener() {
                        @Override
                        public void onSuccess(Object obj) {
                            loadVideo((Uri) obj);
                        }

                        public void loadVideo(Uri uri) {
                            // The Storage callback can arrive after the screen has closed, so
                            // nothing is loaded or wired once the activity is destroyed.
                            if (!getActivity().isDestroyed()) {
                                Glide.with(context).asBitmap().load(uri).diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).skipMemoryCache(false)
                                        .into(createImageTarget(viewHolder, viewHolder.binding.ivMyVideoThumb));

                                // The play button goes through onVideoTap, which rechecks login at
                                // tap time.
                                viewHolder.binding.ivMyVideoPlay.setOnClickListener(view1 -> onVideoTap(mVidPath, view1));

                                // Buffering start and end show and hide the spinner. Returning
                                // true marks those two events as handled, and every other info
                                // code returns false.
                                viewHolder.binding.videoViewMy.setOnInfoListener((mp, what, extra) -> {
                                    if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                                        viewHolder.binding.progressMyVideo.setVisibility(View.GONE);
                                        System.out.println("setOnInfoListener video end");
                                        return true;
                                    } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                                        viewHolder.binding.progressMyVideo.setVisibility(View.VISIBLE);
                                        System.out.println("setOnInfoListener video start");
                                        return true;
                                    }

                                    return false;
                                });

                                // Starting playback hides the overlay play button. Pausing leaves
                                // it hidden, and the completion listener below shows it again.
                                viewHolder.binding.videoViewMy.setPlayPauseListener(new CustomVideoView.PlayPauseListener() {
                                    @Override
                                    public void onPlay() {
                                        viewHolder.binding.ivMyVideoPlay.setVisibility(View.GONE);
                                    }

                                    @Override
                                    public void onPause() {

                                    }
                                });

                                viewHolder.binding.videoViewMy.setOnCompletionListener(mp -> viewHolder.binding.ivMyVideoPlay.setVisibility(View.VISIBLE));
                            }
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {

                        }
                    });
                }
            } else {
                viewHolder.binding.layoutMyVideo.setVisibility(View.GONE);
                viewHolder.binding.progressMyVideo.setVisibility(View.GONE);
                viewHolder.binding.ivMyVideoThumb.setVisibility(View.GONE);
                viewHolder.binding.ivMyVideoPlay.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Toggles the current user's like on another user's message. The gates run in order: network,
     * block list, login, joined community, and not the user's own message. Each failed gate ends
     * in a prompt or toast. A progress dialog covers the request, and both callbacks dismiss it.
     */
    private void likeMessage(int pos) {
        if (AppUtils.isNetworkAvailable(context, true)) {
            if (!isUserBlocked()) {
                if (isLoggedIn) {
                    String uId = CommunityApi.getUserId();

                    if (((ActivityCommunityMessages) context).isCommunityJoined()) {
                        if (!((CommunityMessage) messages.get(pos)).getUserId().equalsIgnoreCase(uId)) {
                            progressDialog.setMessage(context.getResources().getString(R.string.msg_updating_please_wait));
                            progressDialog.show();
                            // The request asks for the opposite of the current state. The server's
                            // resulting like count comes back as cnt and replaces the local count.
                            boolean isLiked = !((CommunityMessage) messages.get(pos)).isLiked();

                            CommunityApi.likeMessage(isMember, isLiked, communityId, uId,
                                    ((CommunityMessage) messages.get(pos)).getUserId(),
                                    ((CommunityMessage) messages.get(pos)).getTimestamp(),
                                    accessToken,
                                    new LikeCallback() {
                                        @Override
                                        public void onFailure(Exception e) {
                                            progressDialog.dismiss();
                                            AppUtils.showToast(context, R.string.download_unsuccessful_msg);
                                        }

                                        @Override
                                        public void onSuccess(final int cnt) {
                                            // The local like table follows the result. A like
                                            // inserts a MessageLike row keyed by community id and
                                            // message timestamp, and an unlike deletes by
                                            // timestamp. The database work runs on the app's
                                            // one database thread to keep it off the main thread.
                                            if (isLiked) {
                                                MessageLike messageLike = new MessageLike();
                                                messageLike.setCommunityId(communityId);
                                                messageLike.setMessageId(((CommunityMessage) messages.get(pos)).getTimestamp());
                                                GlobalApplication.getDatabaseExecutor().execute(() -> GlobalApplication.getDatabase().insertMessageLike(messageLike));

                                                // Notification
                                                String userName = CommunityApi.getUserName(context);
                                                String topic = FcmIntentService.getTopic(((CommunityMessage) messages.get(pos)).getUserId(), false);
                                                System.out.println("Community Notification : Like Message : Topic/MsgUserId " + topic);
                                                String memberType = isMember ? "0" : String.valueOf(519);
                                                // The like notification is sent only when a like is
                                                // added, not when one is removed.
                                                FcmIntentService.sendNotification(context, "community_liked_message", userName,
                                                        memberType, senderName, communityId, null, "", topic);
                                            } else {
                                                GlobalApplication.getDatabaseExecutor().execute(() -> GlobalApplication.getDatabase().deleteMessageLike(((CommunityMessage) messages.get(pos)).getTimestamp()));
                                            }

                                            ((CommunityMessage) messages.get(pos)).setLiked(isLiked);
                                            ((CommunityMessage) messages.get(pos)).setLikeCount(cnt);
                                            // Rebinding the row makes the like count, label and
                                            // icon follow the new state.
                                            notifyItemChanged(pos);
                                            progressDialog.dismiss();
                                        }
                                    });
                        } else {
                            AppUtils.showToast(context, R.string.cannot_like_your_own_post);
                        }
                    } else {
                        AppUtils.showToast(context, R.string.msg_join_community_to_like_post);
                    }
                } else {
                    onNotLoggedIn();
                }

            } else {
                ((ActivityCommunityMessages) context).showBlockedMessage(communityId);
            }
        }
    }

    /**
     * Other-user counterpart of bindOwnVideoCard, with the same two loading paths and .mp4 rule.
     * Callers must ensure at least one video path exists, because the first one is read unchecked.
     */
    private void bindOtherVideoCard(MessageViewHolder viewHolder, int position) {
        String path = ((CommunityMessage) messages.get(position)).getVideos().get(0).toString();

        if (path != null && !path.equalsIgnoreCase("")) {
            viewHolder.binding.layoutOtherVideo.setVisibility(View.VISIBLE);
            viewHolder.binding.progressOtherVideo.setVisibility(View.VISIBLE);
            viewHolder.binding.videoViewOther.setVisibility(View.GONE);
            viewHolder.binding.ivOtherVideoThumb.setVisibility(View.VISIBLE);
            viewHolder.binding.ivOtherVideoPlay.setVisibility(View.VISIBLE);
            setDateText(viewHolder.binding.tvOtherVideoTime, position, true);
            mediaController = new MediaController(context);
            // For example, clip becomes clip.mp4, and clip.mp4 is left unchanged.
            String mVidPath = !path.contains(".mp4") ? path + ".mp4" : path;

            if (isLoggedIn) {
                AppUtils.loadVideoThumbnail(getActivity(), context, path, viewHolder.binding.ivOtherVideoThumb, false, true,
                        message -> setupOtherVideoPlayback(viewHolder, mVidPath, message));
            } else {
                getMediaRef(mVidPath).getDownloadUrl().addOnSuccessListener(new OnSuccessListener() {
                    @Override
                    public void onSuccess(Object obj) {
                        loadVideo((Uri) obj);
                    }

                    public void loadVideo(Uri uri) {
                        // Skipped once the activity is destroyed, because the URL callback can
                        // outlive the screen.
                        if (!getActivity().isDestroyed()) {
                            Glide.with(context).asBitmap().load(uri).diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).skipMemoryCache(false)
                                    .into(createImageTarget(viewHolder, viewHolder.binding.ivOtherVideoThumb));

                            viewHolder.binding.ivOtherVideoPlay.setOnClickListener(view1 -> onOtherVideoTap(mVidPath, view1));

                            // Same buffering handling as the own card, but it drives the
                            // other-user spinner.
                            viewHolder.binding.videoViewOther.setOnInfoListener((mp, what, extra) -> {
                                if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                                    viewHolder.binding.progressOtherVideo.setVisibility(View.GONE);
                                    System.out.println("setOnInfoListener video end");
                                    return true;
                                } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                                    viewHolder.binding.progressOtherVideo.setVisibility(View.VISIBLE);
                                    System.out.println("setOnInfoListener video start");
                                    return true;
                                }
                                return false;
                            });

                            viewHolder.binding.videoViewOther.setPlayPauseListener(new CustomVideoView.PlayPauseListener() {
                                @Override
                                public void onPlay() {
                                    viewHolder.binding.ivOtherVideoPlay.setVisibility(View.GONE);
                                }

                                @Override
                                public void onPause() {

                                }
                            });

                            viewHolder.binding.videoViewOther.setOnCompletionListener(mp -> viewHolder.binding.ivOtherVideoPlay.setVisibility(View.VISIBLE));
                        }
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {

                    }
                });
            }
        } else {
            viewHolder.binding.layoutOtherVideo.setVisibility(View.GONE);
            viewHolder.binding.progressOtherVideo.setVisibility(View.GONE);
            viewHolder.binding.ivOtherVideoThumb.setVisibility(View.GONE);
            viewHolder.binding.ivOtherVideoPlay.setVisibility(View.GONE);
        }
    }

    /**
     * Reporting needs the same gates as liking, including a joined community. Users who have not
     * joined get a toast instead of the dialog. The dialog cannot be dismissed by tapping outside.
     */
    private void showReportDialog(int pos) {
        if (AppUtils.isNetworkAvailable(context, true)) {
            if (!isUserBlocked()) {
                if (isLoggedIn) {
                    if (((ActivityCommunityMessages) context).isCommunityJoined()) {
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                        alertDialog.setMessage(context.getResources().getString(R.string.msg_report_community_post));
                        alertDialog.setTitle(context.getResources().getString(R.string.alert_title));
                        alertDialog.setCancelable(false);
                        alertDialog.setPositiveButton(context.getResources().getString(R.string.text_report), (dialogInterface, which) -> onReportConfirmed(pos, dialogInterface, which));
                        alertDialog.setNegativeButton(context.getResources().getString(R.string.cancel_title_case), (dialogInterface, which) -> onReportCancel(dialogInterface, which));
                        alertDialog.create().show();
                    } else {
                        AppUtils.showToast(context, R.string.msg_join_community_to_report_post);
                    }
                } else {
                    onNotLoggedIn();
                }
            } else {
                ((ActivityCommunityMessages) context).showBlockedMessage(communityId);
            }
        }
    }

    /**
     * True only when the stored blocked list is non-null, non-empty, and contains this community
     * id according to AppUtils.containsId. A missing or empty list means not blocked.
     */
    private boolean isUserBlocked() {
        ArrayList blockedIds = GlobalApplication.getCommunityPrefs().getBlockedCommunityIds();
        return blockedIds != null && !blockedIds.isEmpty() && AppUtils.containsId(communityId, blockedIds);
    }

    private void hideImage(ImageView imageView) {
        // Currently a no-op.
    }

    /**
     * Passes the stored path, not the resolved URI, to the activity's playVideo, so the URL lookup
     * before it only decides whether playback is attempted.
     */
    private void openDownloadedVideo(String mUrl, Uri uri) {
        ((ActivityCommunityMessages) context).playVideo(mUrl);
    }

    private void applyBlur(Bitmap inputBitmap, TextView view) {
        // Currently a no-op.
    }

    /**
     * Failure listener for the video URL lookups. The error is printed and no UI changes.
     */
    private static void logVideoDownloadError(Exception exception) {
        System.out.println("Video Download Fail : Exception : " + exception);
    }

    private void hideText(TextView textView) {
        // Currently a no-op.
    }

    /**
     * Stops any audio first so that audio and video do not play together, then resolves the video
     * URL. On success the activity plays the path. A lookup failure is only logged.
     */
    private void onVideoTap(String mUrl, View view) {
        if (AppUtils.isNetworkAvailable(context, true)) {
            if (!isUserBlocked()) {
                if (isLoggedIn) {
                    stopPlayback();
                    getMediaRef(mUrl).getDownloadUrl().addOnSuccessListener(uri -> {
                        openDownloadedVideo(mUrl, uri);
                    }).addOnFailureListener(exception -> {
                        logVideoDownloadError(exception);
                    });
                } else {
                    onNotLoggedIn();
                }
            } else {
                ((ActivityCommunityMessages) context).showBlockedMessage(communityId);
            }
        }
    }

    /**
     * The stored timestamp string is parsed as a long, and format treats it as milliseconds since
     * the epoch. A non-numeric timestamp hides the label instead of throwing. Passing isVisible
     * false just hides it.
     */
    private void setDateText(TextView view, int position, boolean isVisible) {
        if (isVisible) {
            try {
                long time = Long.parseLong(((CommunityMessage) messages.get(position)).getTimestamp());
                view.setText(timeFormat.format(time));
                view.setVisibility(View.VISIBLE);
            } catch (NumberFormatException e) {
                e.printStackTrace();
                view.setVisibility(View.GONE);
            }
        } else {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Named form of the buffering handler for own videos. setupVideoPlayback wires it after the
     * logged-in thumbnail load.
     */
    private static boolean onVideoInfo(MessageViewHolder viewHolder, MediaPlayer mp, int what, int extra) {
        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
            viewHolder.binding.progressMyVideo.setVisibility(View.GONE);
            System.out.println("setOnInfoListener video end");
            return true;
        } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
            viewHolder.binding.progressMyVideo.setVisibility(View.VISIBLE);
            System.out.println("setOnInfoListener video start");
            return true;
        }

        return false;
    }

    /**
     * Other-user text bubble. Both login states show the HTML text and its time. Guests also get
     * the snapshot pass through blurOtherText after layout. Null or empty text hides the bubble.
     */
    private void setTextMessage(MessageViewHolder viewHolder, int position) {
        if (((CommunityMessage) messages.get(position)).getText() != null && !((CommunityMessage) messages.get(position)).getText().equalsIgnoreCase("")) {
            viewHolder.binding.tvOtherText.setTextColor(androidx.core.content.ContextCompat.getColor(context, R.color.text_color_black_white));
            viewHolder.binding.tvOtherText.setAlpha(1f);

            if (isLoggedIn) {
                viewHolder.binding.layoutOtherText.setVisibility(View.VISIBLE);
                viewHolder.binding.tvOtherText.setVisibility(View.VISIBLE);
                viewHolder.binding.tvOtherText.setTextColor(androidx.core.content.ContextCompat.getColor(context, R.color.text_color_black_white));
                viewHolder.binding.tvOtherText.setBackgroundColor(androidx.core.content.ContextCompat.getColor(context, R.color.community_post_card_bg_color));
                setHtmlText(viewHolder.binding.tvOtherText, position);
                setDateText(viewHolder.binding.tvOtherTextTime, position, true);
                viewHolder.binding.tvOtherText.setAlpha(1f);
            } else {
                setDateText(viewHolder.binding.tvOtherTextTime, position, true);
                viewHolder.binding.layoutOtherText.setVisibility(View.VISIBLE);
                viewHolder.binding.tvOtherText.setVisibility(View.VISIBLE);
                setHtmlText(viewHolder.binding.tvOtherText, position);
                viewHolder.binding.tvOtherText.setAlpha(1f);
                viewHolder.binding.tvOtherText.post(() -> blurOtherText(viewHolder));
            }
        } else {
            viewHolder.binding.layoutOtherText.setVisibility(View.GONE);
        }
    }

    /**
     * Brings the own video's play button back when playback finishes.
     */
    private static void onVideoCompletion(MessageViewHolder viewHolder, MediaPlayer mp) {
        viewHolder.binding.ivMyVideoPlay.setVisibility(View.VISIBLE);
    }

    /**
     * Html.fromHtml interprets tags in the stored text, so the bubble shows formatted text rather
     * than raw markup.
     */
    private void setHtmlText(TextView view, int position) {
        view.setText(Html.fromHtml(((CommunityMessage) messages.get(position)).getText()));
    }

    /**
     * Callback from AppUtils.loadVideoThumbnail. The spinner is hidden either way. The play button
     * and the video listeners are wired only when the thumbnail load reports success.
     */
    private void setupVideoPlayback(MessageViewHolder viewHolder, String mVidPath, boolean isSuccess) {
        viewHolder.binding.progressMyVideo.setVisibility(View.GONE);

        if (isSuccess) {
            viewHolder.binding.ivMyVideoPlay.setVisibility(View.VISIBLE);
            viewHolder.binding.ivMyVideoPlay.setOnClickListener(view1 -> onVideoTap(mVidPath, view1));
            viewHolder.binding.videoViewMy.setOnInfoListener((mp, what, extra) -> onVideoInfo(viewHolder, mp, what, extra));
            viewHolder.binding.videoViewMy.setPlayPauseListener(new PrimaryVideoHider(this, viewHolder));
            viewHolder.binding.videoViewMy.setOnCompletionListener(mp -> onVideoCompletion(viewHolder, mp));
        }
    }

    private void setIconDrawable(ImageView view, int resourceId) {
        view.setImageDrawable(androidx.core.content.ContextCompat.getDrawable(context, resourceId));
    }

    /**
     * Stop while playing. Otherwise play when the audio has a derived name, or microphone when the
     * name is blank, as with a recording. For example, isPlaying false with a blank name gives the
     * microphone icon.
     */
    final void setPlayIcon(ImageView imageView, String audioName, boolean isPlaying) {
        setIconDrawable(imageView, isPlaying ? R.drawable.icn_stop : audioName != null && !audioName.trim().isEmpty() ? R.drawable.play_icon_blue : R.drawable.icn_mic_blue);
    }

    /**
     * The avatar helper gets the same display name as the header, so anonymous senders use the
     * anonymous label.
     */
    private void loadUserAvatar(CommunityMessage communityMessage, ImageView imageView) {
        AppUtils.loadUserImage(context, false, getDisplayName(communityMessage.getUserName()), communityMessage.getUserImage(), imageView, R.drawable.user, true, true);
    }

    /**
     * Other-user counterpart of onVideoTap, with the same gates, audio stop and hand-off of the
     * path to the activity.
     */
    private void onOtherVideoTap(String mUrl, View v) {
        if(AppUtils.isNetworkAvailable(context, true)) {
            if(!isUserBlocked()) {
                if (isLoggedIn) {
                    stopPlayback();
                    getMediaRef(mUrl).getDownloadUrl()
                            .addOnSuccessListener(uri -> openDownloadedVideo(mUrl, uri))
                            .addOnFailureListener(exception -> logVideoDownloadError(exception));
                } else {
                    onNotLoggedIn();
                }
            } else {
                ((ActivityCommunityMessages) context).showBlockedMessage(communityId);
            }
        }
    }

    /**
     * Only ActivityCommunityMessages can show the prompt. From any other context a guest's tap
     * does nothing.
     */
    private void onNotLoggedIn() {
        if (context instanceof ActivityCommunityMessages) {
            ((ActivityCommunityMessages) context).showLoginPrompt();
        }
    }

    /**
     * Buffering handler for other-user videos, wired by setupOtherVideoPlayback.
     */
    private static boolean onOtherVideoInfo(MessageViewHolder viewHolder, MediaPlayer mp, int what, int extra) {
        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
            viewHolder.binding.progressOtherVideo.setVisibility(View.GONE);
            System.out.println("setOnInfoListener video end");
            return true;
        } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
            viewHolder.binding.progressOtherVideo.setVisibility(View.VISIBLE);
            System.out.println("setOnInfoListener video start");
            return true;
        }
        return false;
    }

    private static void onOtherVideoCompletion(MessageViewHolder viewHolder, MediaPlayer mp) {
        viewHolder.binding.ivOtherVideoPlay.setVisibility(View.VISIBLE);
    }

    /**
     * Callback from the other-user thumbnail load. The spinner is hidden either way, and the play
     * button and listeners are wired only on success.
     */
    private void setupOtherVideoPlayback(MessageViewHolder viewHolder, String mVidPath, boolean isSuccess) {
        viewHolder.binding.progressOtherVideo.setVisibility(View.GONE);

        if (isSuccess) {
            viewHolder.binding.ivOtherVideoPlay.setVisibility(View.VISIBLE);
            viewHolder.binding.ivOtherVideoPlay.setOnClickListener(view1 -> onOtherVideoTap(mVidPath, view1));
            viewHolder.binding.videoViewOther.setOnInfoListener((mp, what, extra) -> onOtherVideoInfo(viewHolder, mp, what, extra));
            viewHolder.binding.videoViewOther.setPlayPauseListener(new SecondaryVideoHider(this, viewHolder));
            viewHolder.binding.videoViewOther.setOnCompletionListener(mp -> onOtherVideoCompletion(viewHolder, mp));
        }
    }

    /**
     * Null gives an empty string. A name that is blank after trimming, or that equals "null : "
     * ignoring case (checked untrimmed), is replaced by the anonymous label with its <i> tags
     * removed. Any other name is returned unchanged.
     */
    private String getDisplayName(String displayUsername) {
        if (displayUsername == null)
            return "";

        String displayName = displayUsername.trim().equalsIgnoreCase("") ||
                displayUsername.equalsIgnoreCase("null : ") ?
                context.getResources().getString(R.string.contribute_anonymous_text)
                        .replaceAll("<i>", "").replaceAll("</i>", "")
                : displayUsername;
        return displayName;
    }

    private static void loadImage(ImageView imageView, Uri uri) {
        Picasso.get().load(uri).into(imageView);
    }

    /**
     * Packs position, message type and liked state into the sheet's arguments and registers this
     * adapter as listener, so the choice returns through onBottomSheetDismissed. Returning false
     * leaves the long press unconsumed.
     */
    private boolean showLikeReportSheet(int pos, int messageType, boolean isLiked, View v) {
        if (isLoggedIn) {
            LikeReportSheet likeReportSheet = new LikeReportSheet();
            Bundle bundle = new Bundle();
            bundle.putInt("bk_message_position", pos);
            bundle.putInt("bk_message_type", messageType);
            bundle.putBoolean("bk_message_liked", isLiked);
            likeReportSheet.setArguments(bundle);
            likeReportSheet.setListener(this);
            likeReportSheet.show(fragmentManager, "BottomSheetCommunityPostLikeReport");
        } else {
            onNotLoggedIn();
        }
        return false;
    }

    private void blurOwnUserName(MessageViewHolder viewHolder) {
        hideText(viewHolder.binding.tvMyUserName);
    }

    private static void loadOwnImage(MessageViewHolder viewHolder, Uri uri) {
        Picasso.get().load(uri).into(viewHolder.binding.ivMyImage);
    }

    private void blurOwnAudioName(MessageViewHolder viewHolder) {
        hideText(viewHolder.binding.tvMyAudioName);
    }

    private void blurOwnAudioIcon(MessageViewHolder viewHolder) {
        hideImage(viewHolder.binding.ivMyAudioPlay);
    }

    private void blurOwnPdfLabel(MessageViewHolder viewHolder) {
        hideImage(viewHolder.binding.ivMyPdf);
        hideText(viewHolder.binding.tvMyPdfName);
    }

    /**
     * Views the URL as application/pdf with read permission granted. The chooser is started only
     * when some app can handle the intent, so devices without a PDF viewer get nothing. NEW_TASK
     * lets it start from any context.
     */
    private void openPdf(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setDataAndType(uri, "application/pdf");

        if (intent.resolveActivity(context.getPackageManager()) != null) {
            Intent chooser = Intent.createChooser(intent, "open file");
            chooser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(chooser);
        }
    }

    /**
     * Own-message counterpart of onOtherPdfTap: block check, then login, stop audio, network, and
     * open on a successful URL lookup.
     */
    private void onPdfTap(String path, View v) {
        if (!isUserBlocked()) {
            if (isLoggedIn) {
                stopPlayback();

                if (AppUtils.isNetworkAvailable(context, true)) {
                    getMediaRef(path).getDownloadUrl().addOnSuccessListener(uri -> {
                        openPdf(uri);
                    });
                }
            } else {
                onNotLoggedIn();
            }
        } else {
            ((ActivityCommunityMessages) context).showBlockedMessage(communityId);
        }
    }

    /**
     * Start or stop for an own message's audio, mirroring onOtherAudioTap on the own controls. A
     * tap on the playing row stops and releases the player. A tap on another row resets the old
     * row, shows this row's spinner and fetches the URL for AudioPrepareListener.
     */
    private void onPlayTap(MessageViewHolder viewHolder, int position, View view) {
        if (AppUtils.isNetworkAvailable(context, true)) {
            if (!isUserBlocked()) {
                if (isLoggedIn) {
                    if (playingHolder != null && viewHolder == playingHolder) {
                        if (mediaPlayer != null) {
                            ((CommunityMessage) messages.get(position)).setPlaying(false);
                            setIconDrawable(viewHolder.binding.ivMyAudioPlay, R.drawable.play_icon_blue);
                            setPlayIcon(viewHolder.binding.ivMyAudioPlay, getMediaName(position), false);
                            viewHolder.binding.seekBarMyAudio.setProgress(0);
                            viewHolder.binding.progressMyAudio.setVisibility(View.GONE);

                            try {
                                if (mediaPlayer.isPlaying()) {
                                    mediaPlayer.pause();
                                    mediaPlayer.stop();
                                }
                            } catch (IllegalStateException e) {
                                e.printStackTrace();
                            }

                            mediaPlayer.release();
                            mediaPlayer = null;

                            if (progressTimer != null) {
                                progressTimer.cancel();
                            }

                            if (progressTask != null) {
                                progressTask.cancel();
                            }

                            playingHolder = null;
                        } else {
                            // playingHolder matches but there is no player, so it is cleared and
                            // the play area is clicked again, which now takes the start branch.
                            playingHolder = null;
                            viewHolder.binding.layoutMyAudioPlay.performClick();
                        }
                    } else {
                        // The old row's own and other controls are both reset, because one holder
                        // contains both layouts. Its player is released later by
                        // AudioPrepareListener.playAudio.
                        if (playingHolder != null && playingHolder != viewHolder) {
                            ((CommunityMessage) messages.get(playingPosition)).setPlaying(false);
                            setPlayIcon(playingHolder.binding.ivMyAudioPlay, getMediaName(playingPosition), false);
                            playingHolder.binding.seekBarMyAudio.setProgress(0);
                            playingHolder.binding.progressMyAudio.setVisibility(View.GONE);
                            setPlayIcon(playingHolder.binding.ivOtherAudioPlay, getMediaName(playingPosition), false);
                            playingHolder.binding.seekBarOtherAudio.setProgress(0);
                            playingHolder.binding.progressOtherAudio.setVisibility(View.GONE);
                        }

                        viewHolder.binding.progressMyAudio.setVisibility(View.VISIBLE);
                        String path = ((CommunityMessage) messages.get(position)).getAudios().get(0).toString();

                        // On success AudioPrepareListener creates the player, or releases a live
                        // one and clicks this row again. Failures go to MediaLoadFailureListener.
                        getMediaRef(path)
                                .getDownloadUrl()
                                .addOnSuccessListener(new AudioPrepareListener(this, viewHolder, position))
                                .addOnFailureListener(new MediaLoadFailureListener(this));
                    }
                } else {
                    onNotLoggedIn();
                }
            } else {
                ((ActivityCommunityMessages) context).showBlockedMessage(communityId);
            }
        }
    }

    /**
     * Hides the selected row's option panels unless that row's adapter position is at or past the
     * last index. hideOptions below does the same without the position check.
     */
    public void hideCurrentOptions() {
        if (selectedHolder != null && selectedHolder.getAbsoluteAdapterPosition() < messages.size() - 1) {
            System.out.println("Holder Position : " + selectedHolder.getAbsoluteAdapterPosition());

            if (selectedHolder.binding.layoutMyOptions.getVisibility() == View.VISIBLE) {
                selectedHolder.binding.layoutMyOptions.setVisibility(View.GONE);
            }

            if (selectedHolder.binding.layoutOtherOptions.getVisibility() == View.VISIBLE) {
                selectedHolder.binding.layoutOtherOptions.setVisibility(View.GONE);
            }
        }
    }

    public void hideOptions() {
        if (selectedHolder != null) {
            System.out.println("Holder Position : " + selectedHolder.getAbsoluteAdapterPosition());

            if (selectedHolder.binding.layoutMyOptions.getVisibility() == View.VISIBLE) {
                selectedHolder.binding.layoutMyOptions.setVisibility(View.GONE);
            }

            if (selectedHolder.binding.layoutOtherOptions.getVisibility() == View.VISIBLE) {
                selectedHolder.binding.layoutOtherOptions.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Full audio reset, used before opening videos and PDFs and before deleting media. It resets
     * the playing row's controls, clears the isPlaying flag at the holder's current position,
     * releases the player and cancels the timer. It does nothing when no player exists.
     */
    public void stopPlayback() {
        if (mediaPlayer != null) {
            if (playingHolder != null) {
                try {
                    setPlayIcon(playingHolder.binding.ivMyAudioPlay, getMediaName(playingPosition), false);
                    playingHolder.binding.seekBarMyAudio.setProgress(0);
                    playingHolder.binding.progressMyAudio.setVisibility(View.GONE);
                    setPlayIcon(playingHolder.binding.ivOtherAudioPlay, getMediaName(playingPosition), false);
                    playingHolder.binding.seekBarOtherAudio.setProgress(0);
                    playingHolder.binding.progressOtherAudio.setVisibility(View.GONE);

                    // The holder's current position can be -1 or past the end after removals, so
                    // the flag is cleared only for a valid index.
                    if (messages != null && !messages.isEmpty() && playingHolder.getAbsoluteAdapterPosition() >= 0
                            && playingHolder.getAbsoluteAdapterPosition() < messages.size()) {
                        ((CommunityMessage) messages.get(playingHolder.getAbsoluteAdapterPosition())).setPlaying(false);
                    }
                } catch (IndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
            }

            try {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    mediaPlayer.stop();
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }

            mediaPlayer.release();
            mediaPlayer = null;

            if (progressTimer != null) {
                progressTimer.cancel();
            }

            if (progressTask != null) {
                progressTask.cancel();
            }

            playingHolder = null;
        }
    }

    /**
     * Stops playback only when the playing row is currently bound to this position. Any other
     * position, or no player, changes nothing.
     */
    public void stopPlaybackAt(int adapterPosition) {
        if (mediaPlayer != null) {
            if (playingHolder != null && playingHolder.getBindingAdapterPosition() == adapterPosition) {
                ((CommunityMessage) messages.get(adapterPosition)).setPlaying(false);
                setPlayIcon(playingHolder.binding.ivMyAudioPlay, getMediaName(adapterPosition), false);
                playingHolder.binding.seekBarMyAudio.setProgress(0);
                playingHolder.binding.progressMyAudio.setVisibility(View.GONE);
                setPlayIcon(playingHolder.binding.ivOtherAudioPlay, getMediaName(adapterPosition), false);
                playingHolder.binding.seekBarOtherAudio.setProgress(0);
                playingHolder.binding.progressOtherAudio.setVisibility(View.GONE);

                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    mediaPlayer.stop();
                }

                mediaPlayer.release();
                mediaPlayer = null;

                if (progressTimer != null) {
                    progressTimer.cancel();
                }

                if (progressTask != null) {
                    progressTask.cancel();
                }

                playingHolder = null;
            }
        }
    }

    /**
     * Copies the list, clears it and adds the same items back in the same order, so the contents
     * are unchanged. The effect is that notifyDataSetChanged rebinds every row with the current
     * isLoggedIn and flags. An empty list is left alone.
     */
    public void refreshMessages() {
        if (!messages.isEmpty()) {
            ArrayList msgClone = new ArrayList();
            msgClone.addAll(messages);
            messages.clear();
            messages.addAll(msgClone);
            msgClone.clear();
            notifyDataSetChanged();
        }
    }

    /**
     * Shows the deleting dialog, then picks a route. Messages with any media go through the media
     * delete chain. Plain messages go straight to deleteMessageDirect. Every route ends by
     * dismissing the dialog.
     */
    public void deleteMessage(int position) {
        progressDialog.setMessage(context.getResources().getString(R.string.msg_deleting_community_post));
        progressDialog.show();

        if ((((CommunityMessage) messages.get(position)).getAudios() != null && !((CommunityMessage) messages.get(position)).getAudios().isEmpty())
                || (((CommunityMessage) messages.get(position)).getImages() != null && !((CommunityMessage) messages.get(position)).getImages().isEmpty())
                || (((CommunityMessage) messages.get(position)).getVideos() != null && !((CommunityMessage) messages.get(position)).getVideos().isEmpty())
                || (((CommunityMessage) messages.get(position)).getDocuments() != null && !((CommunityMessage) messages.get(position)).getDocuments().isEmpty())) {
            // Audio is stopped first, because the message being deleted may be the one playing.
            stopPlayback();
            String path = "";

            // Only one file path is chosen, from the first non-empty list in the order audio,
            // image, video, document. Videos get .mp4 appended as in the binders, for example clip
            // becomes clip.mp4.
            if (((CommunityMessage) messages.get(position)).getAudios() != null && !((CommunityMessage) messages.get(position)).getAudios().isEmpty()) {
                path = getMediaPath(true) + (String) ((CommunityMessage) messages.get(position)).getAudios().get(0);
            } else if (((CommunityMessage) messages.get(position)).getImages() != null && !((CommunityMessage) messages.get(position)).getImages().isEmpty()) {
                path = getMediaPath(true) + (String) ((CommunityMessage) messages.get(position)).getImages().get(0);
            } else if (((CommunityMessage) messages.get(position)).getVideos() != null && !((CommunityMessage) messages.get(position)).getVideos().isEmpty()) {
                String mVidPath = getMediaPath(true) + (String) ((CommunityMessage) messages.get(position)).getVideos().get(0);
                path = !mVidPath.contains(".mp4") ? (mVidPath + ".mp4") : mVidPath;
            } else if (((CommunityMessage) messages.get(position)).getDocuments() != null && !((CommunityMessage) messages.get(position)).getDocuments().isEmpty()) {
                path = getMediaPath(true) + (String) ((CommunityMessage) messages.get(position)).getDocuments().get(0);
            }

            // DeleteMediaCallback removes the stored file and then the message record. If this
            // first call fails, it deletes the record directly.
            CommunityApi.deleteMessageWithMedia(
                    communityId,
                    ((CommunityMessage) messages.get(position)).getTimestamp(), ((CommunityMessage) messages.get(position)).getUserId(),
                    accessToken,
                    new DeleteMediaCallback(this, path, position));
        } else {
            deleteMessageDirect(position);
        }
    }

    /**
     * Deletes the message record. On success the activity removes the row at this position and the
     * dialog closes. On failure the dialog closes and a toast appears.
     */
    public void deleteMessageDirect(int position) {
        CommunityApi.deleteMessage(communityId,
                ((CommunityMessage) messages.get(position)).getTimestamp(), ((CommunityMessage) messages.get(position)).getUserId(),
                accessToken,
                new DeleteCallback() {
                    @Override
                    public void onFailure(Exception e) {
                        progressDialog.dismiss();
                        AppUtils.showToast(context, R.string.download_unsuccessful_msg);
                    }

                    @Override
                    public void onSuccess() {
                        ((ActivityCommunityMessages) context).removeMessage(position);
                        progressDialog.dismiss();
                    }
                });
    }

    @Override
    public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every row inflates the same layout holding both the own and the other bubbles.
        // bindMessage decides which one is visible.
        MessageItemBinding binding = MessageItemBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false);
        return new MessageViewHolder(binding);
    }

    public void bindMessage(MessageViewHolder viewHolder, int position) {
        viewHolder.setIsRecyclable(true);
        // Both stay 0 when a timestamp is not numeric, so such a row formats as the epoch start in
        // the day comparison.
        long timestamp = 0;
        long startTime = 0;

        try {
            startTime = Long.parseLong(((CommunityMessage) messages.get(position)).getTimestamp());
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        // Both option buttons start hidden on every bind.
        viewHolder.binding.btnOtherOptions.setVisibility(View.GONE);
        viewHolder.binding.btnMyOptions.setVisibility(View.GONE);

        // Play icons in both layouts come from the message's isPlaying flag, so a row rebound
        // while its audio plays shows stop.
        if (((CommunityMessage) messages.get(position)).isPlaying()) {
            setPlayIcon(viewHolder.binding.ivMyAudioPlay, getMediaName(position), true);
            setPlayIcon(viewHolder.binding.ivOtherAudioPlay, getMediaName(position), true);
        } else {
            setPlayIcon(viewHolder.binding.ivMyAudioPlay, getMediaName(position), false);
            setPlayIcon(viewHolder.binding.ivOtherAudioPlay, getMediaName(position), false);
        }

        // A header appears above row 0 and above any row whose formatted day differs from the
        // previous row's. For example, a previous message at 23:50 and this one at 00:10 the next
        // day give different day strings, so a header is shown.
        if (position == 0) {
            viewHolder.binding.layoutDateHeader.setVisibility(View.VISIBLE);
            viewHolder.binding.tvDateHeader.setText(dateHeaderFormat.format(startTime));
        } else if (position > 0) {
            try {
                timestamp = Long.parseLong(((CommunityMessage) messages.get(position - 1)).getTimestamp());
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }

            String firstDay = dayFormat.format(startTime);
            String prevDay = dayFormat.format(timestamp);

            if (prevDay.equalsIgnoreCase(firstDay)) {
                viewHolder.binding.layoutDateHeader.setVisibility(View.GONE);
            } else {
                viewHolder.binding.layoutDateHeader.setVisibility(View.VISIBLE);
                viewHolder.binding.tvDateHeader.setText(dateHeaderFormat.format(startTime));
            }
        }

        // The sender id compared with currentUserId, ignoring case, chooses the own or the other
        // layout.
        if (((CommunityMessage) messages.get(position)).getUserId().equalsIgnoreCase(currentUserId)) {
            bindOwnMessage(viewHolder, position);
        } else {
            bindOtherMessage(viewHolder, position);
        }

        // Option handlers are set on every bind, because a rebound holder needs its current
        // position.
        viewHolder.binding.btnMyOptions.setOnClickListener(v -> {
            toggleOwnOptions(viewHolder, v);
        });

        viewHolder.binding.btnOtherOptions.setOnClickListener(v -> {
            toggleOtherOptions(viewHolder, v);
        });

        // Long-press actions exist only for messages that are not deleted. Own sections send type
        // 10 to the sheet and other-user sections send type 11. Hidden sections get the handler
        // too, but cannot be pressed.
        if (((CommunityMessage) messages.get(position)).getDeleted() == 0) {
            int messageType = 10;
            boolean isLiked = ((CommunityMessage) messages.get(position)).isLiked();

            View[] ownViews = {viewHolder.binding.layoutMyText, viewHolder.binding.layoutMyImage, viewHolder.binding.layoutMyVideo,
                    viewHolder.binding.layoutMyAudio, viewHolder.binding.layoutMyPdf};
            attachLongClick(ownViews, position, isLiked, messageType);

            messageType = 11;

            View[] otherViews = {viewHolder.binding.layoutOtherText, viewHolder.binding.layoutOtherImage, viewHolder.binding.layoutOtherVideo, viewHolder.binding.layoutOtherAudio,
                    viewHolder.binding.layoutOtherPdf};

            attachLongClick(otherViews, position, isLiked, messageType);
        }
    }

    /**
     * Glide target for video thumbnails. It sets the bitmap and hides both video spinners,
     * whichever card the image is for. Clearing the load leaves the last image in place.
     */
    public CustomTarget<Bitmap> createImageTarget(MessageViewHolder viewHolder, ImageView imageView) {
        return new CustomTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                showBitmap(resource, transition);
            }

            @Override
            public void onLoadCleared(Drawable errorDrawable) {

            }

            public void showBitmap(Bitmap bitmap, Transition<? super Bitmap> transition) {
                if (imageView != null) {
                    imageView.setImageBitmap(bitmap);
                }

                viewHolder.binding.progressOtherVideo.setVisibility(View.GONE);
                viewHolder.binding.progressMyVideo.setVisibility(View.GONE);
            }
        };
    }

    /**
     * Maps the sheet's request type to an action: 1 toggles the like, 2 opens the report dialog, 3
     * asks to confirm deletion. Any other value does nothing. Each action repeats its own network,
     * block and login checks.
     */
    @Override
    public void onBottomSheetDismissed(int adapterPosition, int requestType) {
        System.out.println("onBottomSheetDismissed:" + requestType);
        if (requestType == 1) {
            likeMessage(adapterPosition);
        } else if (requestType == 2) {
            showReportDialog(adapterPosition);
        } else if (requestType == 3) {
            confirmDelete(adapterPosition);
        }
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    /**
     * Ids equal positions, so an id does not follow its message when items shift.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Each position is its own view type, so RecyclerView reuses a holder only for the same
     * position, and one message's leftover views are not bound into another position.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }

    /**
     * When audio is playing and the playing row sits below currentPosition, the playing flag moves
     * up one index. For example, with the playing row at 5, currentPosition 3 and ten messages,
     * message 4 is flagged as playing, message 5 is cleared, and row 4 is rebound.
     */
    public void updatePlaybackPosition(int currentPosition) {
        if (mediaPlayer != null && playingHolder != null && mediaPlayer.isPlaying() &&
                playingHolder.getLayoutPosition() > currentPosition) {
            ((CommunityMessage) messages.get(playingHolder.getBindingAdapterPosition() - 1)).setPlaying(true);

            if (messages.size() >= playingHolder.getLayoutPosition()) {
                ((CommunityMessage) messages.get(playingHolder.getBindingAdapterPosition())).setPlaying(false);
            }

            notifyItemChanged(playingHolder.getBindingAdapterPosition() - 1);
        }
    }

    /**
     * Only the flag changes. Rows show the new state after their next bind, for example after
     * refreshMessages.
     */
    public void setLoggedIn(boolean loggedIn) {
        isLoggedIn = loggedIn;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindMessage((MessageViewHolder) viewHolder, position);
    }

    public class MessageViewHolder extends RecyclerView.ViewHolder {
        /**
         * One binding holds both the own and the other layouts of the row. The bind methods toggle
         * visibility between them.
         */
        final MessageItemBinding binding;

        public MessageViewHolder(MessageItemBinding messageItemBinding) {
            super(messageItemBinding.getRoot());
            this.binding = messageItemBinding;
        }
    }

    /**
     * Failure listener for other-user audio URL lookups. It ignores the error.
     */
    private final class NoOpFailureListener
            implements OnFailureListener
    {
        private NoOpFailureListener(CommunityMessageAdapter adapter) {
            this.adapter = adapter;
        }
        private final CommunityMessageAdapter adapter;

        @Override
        public void onFailure(Exception e) {
        }
    }

    /**
     * Seek-bar listener for own audio. Only drags by the user seek. Timer updates pass fromUser as
     * false and are ignored. Seeking also calls start, so dragging resumes a paused player.
     */
    private final class AudioSeekBarListener
            implements SeekBar.OnSeekBarChangeListener
    {
        private AudioSeekBarListener(AudioPrepareListener listener) {
            this.listener = listener;
        }

        @Override
        public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser)
        {
            if (listener.adapter.mediaPlayer != null && fromUser) {
                listener.adapter.mediaPlayer.seekTo(progress);
                listener.adapter.mediaPlayer.start();
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekbar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekbar) {
        }
        private final AudioPrepareListener listener;
    }

    /**
     * When own audio finishes, the seek bar is zeroed, the message flag is cleared, the icon
     * returns to play or microphone, the player is released, and the progress timer is cancelled.
     */
    private final class AudioCompletionListener
            implements MediaPlayer.OnCompletionListener
    {
        private AudioCompletionListener(AudioPrepareListener listener) {
            this.listener = listener;
        }
        private final AudioPrepareListener listener;

        @Override
        public void onCompletion(MediaPlayer mp) {
            listener.holder.binding.seekBarMyAudio.setProgress(0);
            ((CommunityMessage)listener.adapter.messages.get(listener.position)).setPlaying(false);
            listener.adapter.setPlayIcon(listener.holder.binding.ivMyAudioPlay, listener.adapter.getMediaName(listener.position), false);
            listener.adapter.mediaPlayer.pause();
            listener.adapter.mediaPlayer.stop();
            listener.adapter.mediaPlayer.release();
            listener.adapter.mediaPlayer = null;
            if (listener.adapter.progressTimer != null) {
                listener.adapter.progressTimer.cancel();
            }
            if(listener.adapter.progressTask != null) {
                listener.adapter.progressTask.cancel();
            }
        }

    }

    /**
     * Runs on the Timer thread every second and copies the player's position in milliseconds to
     * the own seek bar, whose maximum is the track duration.
     */
    private final class AudioProgressTask
            extends TimerTask
    {
        @Override
        public void run() {
            if (listener.adapter.mediaPlayer != null && listener.adapter.mediaPlayer.isPlaying()) {
                holder.binding.seekBarMyAudio.setProgress(listener.adapter.mediaPlayer.getCurrentPosition());
            }

        }

        private AudioProgressTask(AudioPrepareListener listener, MessageViewHolder holder) {
            super();
            this.listener = listener;
            this.holder = holder;
        }
        private final MessageViewHolder holder;
        private final AudioPrepareListener listener;
    }

    /**
     * Receives the resolved URL of an own message's audio and drives the shared player for that
     * row. adapter, holder and position are fixed when it is created in onPlayTap.
     */
    private final class AudioPrepareListener
            implements OnSuccessListener<Uri>
    {
        @Override
        public void onSuccess(Uri uri) {
            playAudio(uri);
        }

        /**
         * Prepared callback. The seek bar's maximum becomes the duration in milliseconds. Playback
         * starts only while the activity window's root view is shown; then the row is marked as
         * playing, the spinner hidden, the stop icon set, and a new Timer polls progress every
         * 1000 ms starting now.
         */
        private void startPlayback(MessageViewHolder holder, int position, MediaPlayer mediaPlayer) {
            holder.binding.seekBarMyAudio.setMax(adapter.mediaPlayer.getDuration());
            adapter.mediaPlayer = mediaPlayer;

            if (adapter.getActivity().getWindow().getDecorView().getRootView().isShown()) {
                adapter.mediaPlayer.start();

                // playingHolder was already claimed in playAudio, so this assignment applies only
                // if something cleared it during preparation.
                if (adapter.playingHolder == null) {
                    adapter.playingHolder = holder;
                    adapter.playingPosition = position;
                }

                adapter.playingHolder.binding.progressMyAudio.setVisibility(View.GONE);
                ((CommunityMessage)adapter.messages.get(position)).setPlaying(true);
                adapter.setPlayIcon(adapter.playingHolder.binding.ivMyAudioPlay, adapter.getMediaName(position), true);

                adapter.progressTask = new AudioProgressTask(this, holder);
                adapter.progressTimer = new Timer();
                adapter.progressTimer.schedule(adapter.progressTask, 0L, 1000L);
            }
        }

        /**
         * With no player: create one, claim playingHolder and playingPosition, set the URL and
         * prepare asynchronously, and preparation ends in startPlayback. With a player already
         * alive: reset this row, release the player, cancel the timer, reset the previously
         * playing row, then click this row again so onPlayTap starts from a clean state.
         */
        public void playAudio(Uri uri) {
            if (adapter.mediaPlayer == null) {
                adapter.mediaPlayer = new MediaPlayer();
                adapter.playingHolder = holder;
                adapter.playingPosition = position;
                adapter.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                try {
                    adapter.mediaPlayer.setDataSource(uri.toString());
                    adapter.mediaPlayer.prepareAsync();
                    adapter.mediaPlayer.setOnPreparedListener(mediaPlayer -> {
                        startPlayback(holder, position, mediaPlayer);
                    } );

                    adapter.mediaPlayer.setOnCompletionListener(new AudioCompletionListener(this));
                    // Attached per playback so that seeking acts on whichever player is current.
                    holder.binding.seekBarMyAudio.setOnSeekBarChangeListener(new AudioSeekBarListener(this));
                } catch (IOException | NullPointerException e) {
                    e.printStackTrace();
                }
            } else {
                // A player already exists: stop and release it, then restart through the play button
                try {
                    holder.binding.seekBarMyAudio.setProgress(0);
                    ((CommunityMessage)adapter.messages.get(position)).setPlaying(false);
                    adapter.setPlayIcon(holder.binding.ivMyAudioPlay, adapter.getMediaName(position), false);

                    try
                    {
                        if (adapter.mediaPlayer != null && adapter.mediaPlayer.isPlaying()) {
                            adapter.mediaPlayer.pause();
                            adapter.mediaPlayer.stop();
                        }
                    }
                    catch (IllegalStateException e)
                    {
                        e.printStackTrace();
                    }

                    adapter.mediaPlayer.release();
                    adapter.mediaPlayer = null;

                    if (adapter.progressTimer != null) {
                        adapter.progressTimer.cancel();
                    }

                    if(adapter.progressTask != null) {
                        adapter.progressTask.cancel();
                    }

                    // The previous row is reset only when it is a different holder. Its flag is
                    // found through playingPosition.
                    if (adapter.playingHolder != null && adapter.playingHolder != holder) {
                        adapter.playingHolder.binding.seekBarMyAudio.setProgress(0);
                        ((CommunityMessage)adapter.messages.get(adapter.playingPosition)).setPlaying(false);
                        adapter.setPlayIcon(adapter.playingHolder.binding.ivMyAudioPlay, adapter.getMediaName(adapter.playingPosition), false);
                    }

                    holder.binding.layoutMyAudioPlay.performClick();
                    return;
                }
                catch (NullPointerException e)
                {
                    e.printStackTrace();
                }
                catch (IllegalStateException e)
                {
                    e.printStackTrace();
                }
            }
        }

        private AudioPrepareListener(CommunityMessageAdapter adapter, MessageViewHolder holder, int position) {
            this.adapter = adapter;
            this.holder = holder;
            this.position = position;
        }
        private final CommunityMessageAdapter adapter;
        private final MessageViewHolder holder;
        private final int position;
    }

    /**
     * Opens a Storage download URL as a PDF, the same way as the adapter's openPdf, in the form of
     * an OnSuccessListener.
     */
    private final class PdfOpenListener
            implements OnSuccessListener<Uri>
    {
        @Override
        public void onSuccess(Uri uri) {
            openPdf(uri);
        }

        public void openPdf(Uri uri) {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(uri, "application/pdf");
            if (intent.resolveActivity(adapter.context.getPackageManager()) != null) {
                Intent intentChooser = Intent.createChooser(intent, "open file");
                intentChooser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                adapter.context.startActivity(intentChooser);
            }
        }

        private PdfOpenListener(CommunityMessageAdapter adapter) {
            this.adapter = adapter;
        }
        private final CommunityMessageAdapter adapter;
    }

    /**
     * Other users' audio counterpart of AudioSeekBarListener; only user drags seek and resume.
     */
    private final class ProgressSeekBarListener
            implements SeekBar.OnSeekBarChangeListener
    {
        @Override
        public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser)
        {
            if (listener.adapter.mediaPlayer != null && fromUser) {
                listener.adapter.mediaPlayer.seekTo(progress);
                listener.adapter.mediaPlayer.start();
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekbar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekbar) {
        }

        private ProgressSeekBarListener(PlayerPrepareListener listener) {
            this.listener = listener;
        }
        private final PlayerPrepareListener listener;
    }

    /**
     * Polls the player once a second on the Timer thread and moves the other-audio seek bar.
     */
    private final class ProgressUpdateTask
            extends TimerTask
    {
        @Override
        public void run() {
            if (listener.adapter.mediaPlayer != null && listener.adapter.mediaPlayer.isPlaying()) {
                // Position and maximum are both in milliseconds. The maximum was set from
                // getDuration when the player was prepared.
                holder.binding.seekBarOtherAudio.setProgress(listener.adapter.mediaPlayer.getCurrentPosition());
            }

        }

        private ProgressUpdateTask(PlayerPrepareListener listener, MessageViewHolder holder) {
            super();
            this.listener = listener;
            this.holder = holder;
        }
        private final MessageViewHolder holder;
        private final PlayerPrepareListener listener;
    }

    /**
     * Other users' audio counterpart of AudioPrepareListener (onOtherAudioTap plays through it). It
     * drives seekBarOtherAudio, ivOtherAudioPlay and the progressOtherAudio spinner.
     */
    private final class PlayerPrepareListener
            implements OnSuccessListener<Uri>
    {
        @Override
        public void onSuccess(Uri uri) {
            playAudio(uri);
        }

        /**
         * Unlike the own-audio path, the player starts before the visibility check. Only the row
         * update and the progress timer depend on the window being shown.
         */
        private void onPlayerPrepared(MessageViewHolder holder, int position, MediaPlayer mediaPlayer) {
            holder.binding.seekBarOtherAudio.setMax(adapter.mediaPlayer.getDuration());
            adapter.mediaPlayer = mediaPlayer;
            adapter.mediaPlayer.start();

            if (adapter.getActivity().getWindow().getDecorView().getRootView().isShown()) {
                if (adapter.playingHolder == null) {
                    adapter.playingHolder = holder;
                    adapter.playingPosition = position;
                }

                adapter.playingHolder.binding.progressOtherAudio.setVisibility(View.GONE);
                ((CommunityMessage)adapter.messages.get(position)).setPlaying(true);
                adapter.setPlayIcon(adapter.playingHolder.binding.ivOtherAudioPlay, adapter.getMediaName(position), true);

                adapter.progressTask = new ProgressUpdateTask(this, holder);
                adapter.progressTimer = new Timer();
                adapter.progressTimer.schedule(adapter.progressTask, 0L, 1000L);
            }
        }

        /**
         * Zeroes the captured row's seek bar and restores its icon, hides the spinner on
         * playingHolder, clears the message flag, releases the player and cancels the timer.
         */
        private void onPlayerCompleted(MessageViewHolder holder, int position, MediaPlayer mediaPlayer) {
            holder.binding.seekBarOtherAudio.setProgress(0);
            ((CommunityMessage)adapter.messages.get(position)).setPlaying(false);
            adapter.playingHolder.binding.progressOtherAudio.setVisibility(View.GONE);
            adapter.setPlayIcon(holder.binding.ivOtherAudioPlay, adapter.getMediaName(position), false);
            adapter.mediaPlayer.pause();
            adapter.mediaPlayer.stop();
            adapter.mediaPlayer.release();
            adapter.mediaPlayer = null;

            if (adapter.progressTimer != null) {
                adapter.progressTimer.cancel();
            }

            if(adapter.progressTask != null) {
                adapter.progressTask.cancel();
            }
        }

        /**
         * Same two branches as AudioPrepareListener.playAudio, working on the other-user controls.
         * Errors in either branch also hide the playing row's spinner.
         */
        public void playAudio(Uri uri) {
            if (adapter.mediaPlayer == null) {
                adapter.mediaPlayer = new MediaPlayer();
                adapter.playingHolder = holder;
                adapter.playingPosition = position;
                adapter.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

                try {
                    adapter.mediaPlayer.setDataSource(uri.toString());
                    adapter.mediaPlayer.prepareAsync();
                    adapter.mediaPlayer.setOnPreparedListener(mediaPlayer -> {
                        onPlayerPrepared(holder, position, mediaPlayer);
                    });

                    adapter.mediaPlayer.setOnCompletionListener(mediaPlayer -> {
                        onPlayerCompleted(holder, position, mediaPlayer);
                    });

                    holder.binding.seekBarOtherAudio.setOnSeekBarChangeListener(new ProgressSeekBarListener(this));
                } catch (IOException | NullPointerException e) {
                    e.printStackTrace();
                    adapter.playingHolder.binding.progressOtherAudio.setVisibility(View.GONE);
                }
            } else {
                // A player already exists: stop and release it, then restart through the play button
                try {
                    holder.binding.seekBarOtherAudio.setProgress(0);
                    ((CommunityMessage)adapter.messages.get(position)).setPlaying(false);
                    adapter.setPlayIcon(holder.binding.ivOtherAudioPlay, adapter.getMediaName(position), false);

                    try
                    {
                        if (adapter.mediaPlayer != null && adapter.mediaPlayer.isPlaying()) {
                            adapter.mediaPlayer.pause();
                            adapter.mediaPlayer.stop();
                        }
                    }
                    catch (IllegalStateException e)
                    {
                        e.printStackTrace();
                        adapter.playingHolder.binding.progressOtherAudio.setVisibility(View.GONE);
                    }

                    adapter.mediaPlayer.release();
                    adapter.mediaPlayer = null;

                    if (adapter.progressTimer != null) {
                        adapter.progressTimer.cancel();
                    }

                    if(adapter.progressTask != null) {
                        adapter.progressTask.cancel();
                    }

                    // The previous row gets both icons reset, because its holder may be showing
                    // either layout.
                    if (adapter.playingHolder != null && adapter.playingHolder != holder) {
                        adapter.playingHolder.binding.seekBarOtherAudio.setProgress(0);
                        ((CommunityMessage)adapter.messages.get(adapter.playingPosition)).setPlaying(false);
                        adapter.setPlayIcon(adapter.playingHolder.binding.ivOtherAudioPlay, adapter.getMediaName(adapter.playingPosition), false);
                        adapter.setPlayIcon(adapter.playingHolder.binding.ivMyAudioPlay, adapter.getMediaName(adapter.playingPosition), false);
                    }

                    // Clicking again re-enters onOtherAudioTap. With the player now null, the next
                    // URL callback creates a fresh one.
                    holder.binding.layoutOtherAudioPlay.performClick();
                    return;
                }
                catch (NullPointerException e)
                {
                    e.printStackTrace();
                    adapter.playingHolder.binding.progressOtherAudio.setVisibility(View.GONE);
                }
                catch (IllegalStateException e)
                {
                    e.printStackTrace();
                    adapter.playingHolder.binding.progressOtherAudio.setVisibility(View.GONE);
                }
            }
        }

        private PlayerPrepareListener(CommunityMessageAdapter adapter, MessageViewHolder holder, int position) {
            this.adapter = adapter;
            this.holder = holder;
            this.position = position;
        }
        private final CommunityMessageAdapter adapter;
        private final MessageViewHolder holder;
        private final int position;
    }

    /**
     * Hides the playing row's other-audio spinner when fetching the media fails. It dereferences
     * playingHolder, so that must be set before a failure arrives.
     */
    private final class MediaLoadFailureListener
            implements OnFailureListener
    {
        @Override
        public void onFailure(Exception e) {
            adapter.playingHolder.binding.progressOtherAudio.setVisibility(View.GONE);
        }

        private MediaLoadFailureListener(CommunityMessageAdapter adapter) {
            this.adapter = adapter;
        }
        private final CommunityMessageAdapter adapter;
    }

    /**
     * First step of a media delete, keyed by community, message timestamp and author. On success
     * the stored file at mediaName, a full path under the media folder, is removed next. On
     * failure the message record is deleted directly.
     */
    private final class DeleteMediaCallback
            implements DeleteCallback {

        @Override
        public void onSuccess() {
            System.out.println("Delete Media Community : Success ");
            CommunityApi.deleteCommunityMessage(GlobalApplication.getAppContext(), mediaName, new DeleteMediaFinishCallback(this));
        }

        @Override
        public void onFailure(Exception e)
        {
            System.out.println("Delete Media Community : Fail ");
            adapter.deleteMessageDirect(position);
        }

        private DeleteMediaCallback(CommunityMessageAdapter adapter, String mediaName, int position) {
            this.adapter = adapter;
            this.mediaName = mediaName;
            this.position = position;
        }
        private final CommunityMessageAdapter adapter;
        private final String mediaName;
        private final int position;

        /**
         * After the file removal succeeds, the record is deleted through deleteMessageDirect. If
         * the file removal fails, only the dialog is closed and the record stays.
         */
        private final class DeleteMediaFinishCallback
                implements DeleteCallback {

            @Override
            public void onSuccess() {
                callback.adapter.deleteMessageDirect(callback.position);
            }

            @Override
            public void onFailure(Exception e)
            {
                callback.adapter.progressDialog.dismiss();
            }

            private DeleteMediaFinishCallback(DeleteMediaCallback deleteMediaCallback) {
                callback = deleteMediaCallback;
            }

            private final DeleteMediaCallback callback;
        }
    }

    /**
     * On success it records a DownloadRequest keyed by message id and community, tells the
     * activity which message finished, and closes the dialog. On failure it closes the dialog and
     * shows the unsuccessful message.
     */
    private final class DownloadCallback
            implements DeleteCallback
    {
        @Override
        public void onSuccess() {
            DownloadRequest entity = new DownloadRequest();
            // The message is looked up at the position captured when the callback was made, so the
            // list must not have shifted in the meantime.
            entity.setMessageId(((CommunityMessage)adapter.messages.get(position)).getId());
            entity.setCommunityId(adapter.communityId);

            // The database insert runs off the calling thread, on the app's one database
            // thread.
            GlobalApplication.getDatabaseExecutor().execute(() -> registerDownload(entity));

            ((ActivityCommunityMessages)adapter.context).onMessageDownloaded(((CommunityMessage)adapter.messages.get(position)).getId());
            adapter.progressDialog.dismiss();
        }

        @Override
        public void onFailure(Exception e)
        {
            adapter.progressDialog.dismiss();
            AppUtils.showMessage(adapter.context, R.string.download_unsuccessful_msg);
        }

        private void registerDownload(DownloadRequest requestEntity) {
            GlobalApplication.getDatabase().insertDownload(requestEntity);
        }

        private DownloadCallback(CommunityMessageAdapter adapter, int position) {
            this.adapter = adapter;
            this.position = position;
        }
        private final CommunityMessageAdapter adapter;
        private final int position;
    }

    /**
     * Hides the other-user video's play button once playback starts; pausing does not bring it back.
     */
    private final class SecondaryVideoHider
            implements CustomVideoView.PlayPauseListener
    {
        @Override
        public void onPlay() {
            holder.binding.ivOtherVideoPlay.setVisibility(View.GONE);
        }

        @Override
        public void onPause()
        {
        }

        private SecondaryVideoHider(CommunityMessageAdapter adapter, MessageViewHolder holder) {
            this.adapter = adapter;
            this.holder = holder;
        }
        private final CommunityMessageAdapter adapter;
        private final MessageViewHolder holder;
    }

    /**
     * Hides the own video's play button once playback starts; pausing does not bring it back.
     */
    private final class PrimaryVideoHider
            implements CustomVideoView.PlayPauseListener
    {
        @Override
        public void onPlay() {
            holder.binding.ivMyVideoPlay.setVisibility(View.GONE);
        }

        @Override
        public void onPause()
        {
        }

        private PrimaryVideoHider(CommunityMessageAdapter adapter, MessageViewHolder holder) {
            this.adapter = adapter;
            this.holder = holder;
        }
        private final CommunityMessageAdapter adapter;
        private final MessageViewHolder holder;
    }

    /**
     * Result of CommunityApi.reportMessage: tells the user whether the report reached the back end.
     */
    private final class ReportCallback
            implements DeleteCallback
    {
        @Override
        public void onSuccess() {
            AppUtils.showToast(adapter.context, R.string.msg_post_reported);
        }

        @Override
        public void onFailure(Exception e)
        {
            AppUtils.showToast(adapter.context, R.string.report_fail);
        }

        private ReportCallback(CommunityMessageAdapter adapter, int position) {
            this.adapter = adapter;
            this.position = position;
        }
        private final CommunityMessageAdapter adapter;
        private final int position;
    }
}
