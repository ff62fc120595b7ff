/*
 * Holds every view of one chat row, found once in the constructor: a date header, then two
 * parallel view trees, one for messages of the signed-in user and one for others. Each tree has
 * text, image, audio, video, document, like and options sections. The binding only exposes them as
 * public final fields and never shows or hides any of them itself. The two trees mirror each
 * other, except that only the other-user tree has like controls beyond a count.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import cc.eduven.com.chefchili.utils.CustomVideoView;

import com.eduven.cc.ketogenic.R;

/**
 * View binding of layout message_item: one chat row with the own and the other-user variants.
 */
public final class MessageItemBinding {
    private final View root;
    /**
     * Date header row and its text.
     */
    public final LinearLayout layoutDateHeader;
    public final TextView tvDateHeader;
    /**
     * Root of the own-message tree; every My field below lives under it.
     */
    public final LinearLayout layoutMyMessage;
    /**
     * Sender row, with avatar and name.
     */
    public final LinearLayout layoutMyUser;
    public final ImageView ivMyAvatar;
    public final TextView tvMyUserName;
    /**
     * Text section, with separate views for the text, a deleted marker and the time.
     */
    public final LinearLayout layoutMyText;
    public final TextView tvMyText;
    public final TextView tvMyDeleted;
    public final TextView tvMyTextTime;
    /**
     * Image section, with its own time label.
     */
    public final LinearLayout layoutMyImage;
    public final ImageView ivMyImage;
    public final TextView tvMyImageTime;
    /**
     * Audio section. layoutMyAudioPlay wraps the play icon, and a progress bar, a seek bar, a name
     * and a time complete it.
     */
    public final LinearLayout layoutMyAudio;
    public final LinearLayout layoutMyAudioPlay;
    public final ImageView ivMyAudioPlay;
    public final ProgressBar progressMyAudio;
    public final SeekBar seekBarMyAudio;
    public final TextView tvMyAudioName;
    public final TextView tvMyAudioTime;
    /**
     * Video section. As a FrameLayout it can stack the thumbnail, play icon and progress bar over
     * the CustomVideoView, whose listener reports start and pause.
     */
    public final FrameLayout layoutMyVideo;
    public final CustomVideoView videoViewMy;
    public final ImageView ivMyVideoThumb;
    public final ImageView ivMyVideoPlay;
    public final ProgressBar progressMyVideo;
    public final TextView tvMyVideoTime;
    /**
     * Document section, named Pdf: an icon, the file name and the time.
     */
    public final LinearLayout layoutMyPdf;
    public final ImageView ivMyPdf;
    public final TextView tvMyPdfName;
    public final TextView tvMyPdfTime;
    /**
     * Own likes show only a count; this tree has no like icon or label.
     */
    public final LinearLayout layoutMyLikes;
    public final TextView tvMyLikeCount;
    /**
     * The options button is a FrameLayout holding ivMyOptions, and layoutMyOptions is a separate
     * container.
     */
    public final FrameLayout btnMyOptions;
    public final ImageView ivMyOptions;
    public final LinearLayout layoutMyOptions;
    /**
     * Root of the other-user tree, which mirrors the My fields under Other names.
     */
    public final LinearLayout layoutOtherMessage;
    public final LinearLayout layoutOtherUser;
    public final ImageView ivOtherAvatar;
    public final TextView tvOtherUserName;
    public final LinearLayout layoutOtherText;
    public final TextView tvOtherText;
    public final TextView tvOtherDeleted;
    public final TextView tvOtherTextTime;
    public final LinearLayout layoutOtherImage;
    public final ImageView ivOtherImage;
    public final TextView tvOtherImageTime;
    /**
     * Other-user audio section, laid out like layoutMyAudio.
     */
    public final LinearLayout layoutOtherAudio;
    public final LinearLayout layoutOtherAudioPlay;
    public final ImageView ivOtherAudioPlay;
    public final ProgressBar progressOtherAudio;
    public final SeekBar seekBarOtherAudio;
    public final TextView tvOtherAudioName;
    public final TextView tvOtherAudioTime;
    /**
     * Other-user video section, with the same stacking as layoutMyVideo.
     */
    public final FrameLayout layoutOtherVideo;
    public final CustomVideoView videoViewOther;
    public final ImageView ivOtherVideoThumb;
    public final ImageView ivOtherVideoPlay;
    public final ProgressBar progressOtherVideo;
    public final TextView tvOtherVideoTime;
    public final LinearLayout layoutOtherPdf;
    public final ImageView ivOtherPdf;
    public final TextView tvOtherPdfName;
    public final TextView tvOtherPdfTime;
    public final LinearLayout layoutOtherLikes;
    /**
     * ivLike and tvLike have no Other prefix and no counterpart in the own tree. They are declared
     * with the other-user likes.
     */
    public final ImageView ivLike;
    public final TextView tvLike;
    public final TextView tvOtherLikeCount;
    public final FrameLayout btnOtherOptions;
    public final ImageView ivOtherOptions;
    public final LinearLayout layoutOtherOptions;

    /**
     * Any id missing from message_item leaves its field null. findViewById returns the first match
     * in the tree, so a repeated id binds only its first view.
     */
    private MessageItemBinding(View root) {
        this.root = root;
        layoutDateHeader = root.findViewById(R.id.layoutDateHeader);
        tvDateHeader = root.findViewById(R.id.tvDateHeader);
        layoutMyMessage = root.findViewById(R.id.layoutMyMessage);
        layoutMyUser = root.findViewById(R.id.layoutMyUser);
        ivMyAvatar = root.findViewById(R.id.ivMyAvatar);
        tvMyUserName = root.findViewById(R.id.tvMyUserName);
        layoutMyText = root.findViewById(R.id.layoutMyText);
        tvMyText = root.findViewById(R.id.tvMyText);
        tvMyDeleted = root.findViewById(R.id.tvMyDeleted);
        tvMyTextTime = root.findViewById(R.id.tvMyTextTime);
        layoutMyImage = root.findViewById(R.id.layoutMyImage);
        ivMyImage = root.findViewById(R.id.ivMyImage);
        tvMyImageTime = root.findViewById(R.id.tvMyImageTime);
        layoutMyAudio = root.findViewById(R.id.layoutMyAudio);
        layoutMyAudioPlay = root.findViewById(R.id.layoutMyAudioPlay);
        ivMyAudioPlay = root.findViewById(R.id.ivMyAudioPlay);
        progressMyAudio = root.findViewById(R.id.progressMyAudio);
        seekBarMyAudio = root.findViewById(R.id.seekBarMyAudio);
        tvMyAudioName = root.findViewById(R.id.tvMyAudioName);
        tvMyAudioTime = root.findViewById(R.id.tvMyAudioTime);
        layoutMyVideo = root.findViewById(R.id.layoutMyVideo);
        videoViewMy = root.findViewById(R.id.videoViewMy);
        ivMyVideoThumb = root.findViewById(R.id.ivMyVideoThumb);
        ivMyVideoPlay = root.findViewById(R.id.ivMyVideoPlay);
        progressMyVideo = root.findViewById(R.id.progressMyVideo);
        tvMyVideoTime = root.findViewById(R.id.tvMyVideoTime);
        layoutMyPdf = root.findViewById(R.id.layoutMyPdf);
        ivMyPdf = root.findViewById(R.id.ivMyPdf);
        tvMyPdfName = root.findViewById(R.id.tvMyPdfName);
        tvMyPdfTime = root.findViewById(R.id.tvMyPdfTime);
        layoutMyLikes = root.findViewById(R.id.layoutMyLikes);
        tvMyLikeCount = root.findViewById(R.id.tvMyLikeCount);
        btnMyOptions = root.findViewById(R.id.btnMyOptions);
        ivMyOptions = root.findViewById(R.id.ivMyOptions);
        layoutMyOptions = root.findViewById(R.id.layoutMyOptions);
        layoutOtherMessage = root.findViewById(R.id.layoutOtherMessage);
        layoutOtherUser = root.findViewById(R.id.layoutOtherUser);
        ivOtherAvatar = root.findViewById(R.id.ivOtherAvatar);
        tvOtherUserName = root.findViewById(R.id.tvOtherUserName);
        layoutOtherText = root.findViewById(R.id.layoutOtherText);
        tvOtherText = root.findViewById(R.id.tvOtherText);
        tvOtherDeleted = root.findViewById(R.id.tvOtherDeleted);
        tvOtherTextTime = root.findViewById(R.id.tvOtherTextTime);
        layoutOtherImage = root.findViewById(R.id.layoutOtherImage);
        ivOtherImage = root.findViewById(R.id.ivOtherImage);
        tvOtherImageTime = root.findViewById(R.id.tvOtherImageTime);
        layoutOtherAudio = root.findViewById(R.id.layoutOtherAudio);
        layoutOtherAudioPlay = root.findViewById(R.id.layoutOtherAudioPlay);
        ivOtherAudioPlay = root.findViewById(R.id.ivOtherAudioPlay);
        progressOtherAudio = root.findViewById(R.id.progressOtherAudio);
        seekBarOtherAudio = root.findViewById(R.id.seekBarOtherAudio);
        tvOtherAudioName = root.findViewById(R.id.tvOtherAudioName);
        tvOtherAudioTime = root.findViewById(R.id.tvOtherAudioTime);
        layoutOtherVideo = root.findViewById(R.id.layoutOtherVideo);
        videoViewOther = root.findViewById(R.id.videoViewOther);
        ivOtherVideoThumb = root.findViewById(R.id.ivOtherVideoThumb);
        ivOtherVideoPlay = root.findViewById(R.id.ivOtherVideoPlay);
        progressOtherVideo = root.findViewById(R.id.progressOtherVideo);
        tvOtherVideoTime = root.findViewById(R.id.tvOtherVideoTime);
        layoutOtherPdf = root.findViewById(R.id.layoutOtherPdf);
        ivOtherPdf = root.findViewById(R.id.ivOtherPdf);
        tvOtherPdfName = root.findViewById(R.id.tvOtherPdfName);
        tvOtherPdfTime = root.findViewById(R.id.tvOtherPdfTime);
        layoutOtherLikes = root.findViewById(R.id.layoutOtherLikes);
        ivLike = root.findViewById(R.id.ivLike);
        tvLike = root.findViewById(R.id.tvLike);
        tvOtherLikeCount = root.findViewById(R.id.tvOtherLikeCount);
        btnOtherOptions = root.findViewById(R.id.btnOtherOptions);
        ivOtherOptions = root.findViewById(R.id.ivOtherOptions);
        layoutOtherOptions = root.findViewById(R.id.layoutOtherOptions);
    }

    public static MessageItemBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // parent supplies the layout params for the row root.
        return new MessageItemBinding(inflater.inflate(R.layout.message_item, parent, attachToParent));
    }

    public View getRoot() {
        return root;
    }
}
