/*
 * Overrides start and pause to call VideoView first and then the one registered listener, so the
 * listener hears of each call after VideoView has handled it.
 */
package cc.eduven.com.chefchili.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * A VideoView that tells its listener when it starts and pauses.
 */
public class CustomVideoView extends VideoView {

    public interface PlayPauseListener {
        void onPlay();

        void onPause();
    }

    /**
     * Null until set, and with none set the overrides only play or pause. Setting it again
     * replaces the old listener, so only one listener ever hears.
     */
    private PlayPauseListener playPauseListener;

    /**
     * Only the two-argument constructor exists, so the view is built from layout XML.
     */
    public CustomVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPlayPauseListener(PlayPauseListener listener) {
        playPauseListener = listener;
    }

    @Override
    public void start() {
        super.start();
        if (playPauseListener != null) {
            playPauseListener.onPlay();
        }
    }

    @Override
    public void pause() {
        super.pause();
        if (playPauseListener != null) {
            playPauseListener.onPause();
        }
    }
}
