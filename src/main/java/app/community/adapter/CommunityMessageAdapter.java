package app.community.adapter;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.widget.SeekBar;

import cc.eduven.com.chefchili.application.GlobalApplication;
import cc.eduven.com.chefchili.community.activity.ActivityCommunityMessages;
import cc.eduven.com.chefchili.utils.AppUtils;
import cc.eduven.com.chefchili.utils.CommunityApi;
import cc.eduven.com.chefchili.utils.CustomVideoView;

import com.eduven.cc.ketogenic.R;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import model.CommunityMessage;
import model.DownloadRequest;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import callback.DeleteCallback;

public class CommunityMessageAdapter {
    /**
     * Failure listener that drops the exception and changes no state or UI.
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
     * Seeks only on user drags. The timer's own setProgress calls arrive with fromUser false, so
     * they never feed back into seekTo.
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
                // start() after seeking means a drag also resumes a paused player.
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
     * Ends audio playback. It resets the row, releases the player and stops the progress timer.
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
            listener.holder.binding.audioSeekBar.setProgress(0);
            ((CommunityMessage)listener.adapter.messages.get(listener.position)).setPlaying(false);
            listener.adapter.setPlayIcon(listener.holder.binding.audioPlayIcon, listener.adapter.getMediaName(listener.position), false);
            listener.adapter.mediaPlayer.pause();
            listener.adapter.mediaPlayer.stop();
            listener.adapter.mediaPlayer.release();
            // Clearing the field is what makes the next playAudio call build a new player instead
            // of taking the teardown branch.
            listener.adapter.mediaPlayer = null;
            // Cancelling the timer stops AudioProgressTask from polling a player that is no longer
            // referenced.
            if (listener.adapter.progressTimer != null) {
                listener.adapter.progressTimer.cancel();
            }
            if(listener.adapter.progressTask != null) {
                listener.adapter.progressTask.cancel();
            }
        }

    }

    /**
     * Runs on the Timer's own thread once a second. Progress is in milliseconds, the same scale as
     * the seek bar max taken from getDuration.
     */
    private final class AudioProgressTask
            extends TimerTask
    {
        @Override
        public void run() {
            if (listener.adapter.mediaPlayer != null && listener.adapter.mediaPlayer.isPlaying()) {
                holder.binding.audioSeekBar.setProgress(listener.adapter.mediaPlayer.getCurrentPosition());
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
     * Receives the resolved audio Uri for one row and drives playback for the holder and position
     * it was built with.
     */
    private final class AudioPrepareListener
            implements OnSuccessListener<Uri>
    {
        @Override
        public void onSuccess(Uri uri) {
            playAudio(uri);
        }

        /**
         * Called from the prepared callback. Playback starts only if the activity's root view is
         * still shown; otherwise the player stays prepared but idle, with no timer.
         */
        private void startPlayback(MessageViewHolder holder, int position, MediaPlayer mediaPlayer) {
            // Max is the duration in milliseconds, so seekTo values and timer updates share one
            // scale.
            holder.binding.audioSeekBar.setMax(adapter.mediaPlayer.getDuration());
            adapter.mediaPlayer = mediaPlayer;

            if (adapter.getActivity().getWindow().getDecorView().getRootView().isShown()) {
                adapter.mediaPlayer.start();

                // playAudio normally sets playingHolder already, so this only fills it if it was
                // cleared meanwhile.
                if (adapter.playingHolder == null) {
                    adapter.playingHolder = holder;
                    adapter.playingPosition = position;
                }

                adapter.playingHolder.binding.audioProgress.setVisibility(View.GONE);
                ((CommunityMessage)adapter.messages.get(position)).setPlaying(true);
                adapter.setPlayIcon(adapter.playingHolder.binding.audioPlayIcon, adapter.getMediaName(position), true);

                adapter.progressTask = new AudioProgressTask(this, holder);
                adapter.progressTimer = new Timer();
                // Delay 0 and period 1000 ms: the first update runs at once, then one update per
                // second.
                adapter.progressTimer.schedule(adapter.progressTask, 0L, 1000L);
            }
        }

        /**
         * Toggles playback. With no player it creates and prepares one for this row. With an
         * existing player it tears that player down and re-taps this row's play button.
         */
        public void playAudio(Uri uri) {
            if (adapter.mediaPlayer == null) {
                adapter.mediaPlayer = new MediaPlayer();
                adapter.playingHolder = holder;
                adapter.playingPosition = position;
                adapter.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                try {
                    adapter.mediaPlayer.setDataSource(uri.toString());
                    // prepareAsync returns at once; start happens only in the prepared callback.
                    adapter.mediaPlayer.prepareAsync();
                    adapter.mediaPlayer.setOnPreparedListener(mediaPlayer -> {
                        startPlayback(holder, position, mediaPlayer);
                    } );

                    adapter.mediaPlayer.setOnCompletionListener(new AudioCompletionListener(this));
                    holder.binding.audioSeekBar.setOnSeekBarChangeListener(new AudioSeekBarListener(this));
                } catch (IOException | NullPointerException e) {
                    e.printStackTrace();
                }
            } else {
                // A player already exists: stop and release it, then restart through the play button
                try {
                    holder.binding.audioSeekBar.setProgress(0);
                    ((CommunityMessage)adapter.messages.get(position)).setPlaying(false);
                    ((CommunityMessage)adapter.messages.get(position)).setPlaying(false);
                    adapter.setPlayIcon(holder.binding.audioPlayIcon, adapter.getMediaName(position), false);

                    try
                    {
                        // pause/stop run only while playing. An IllegalStateException from them is
                        // caught here so release below still runs.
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

                    // When the released player belonged to a different row, that row's seek bar
                    // and icon are reset too.
                    if (adapter.playingHolder != null && adapter.playingHolder != holder) {
                        adapter.playingHolder.binding.audioSeekBar.setProgress(0);
                        ((CommunityMessage)adapter.messages.get(position)).setPlaying(false);
                        adapter.setPlayIcon(adapter.playingHolder.binding.audioPlayIcon, adapter.getMediaName(position), false);
                    }

                    // Re-runs this row's play-button click handling now that mediaPlayer is null.
                    holder.binding.audioPlayButton.performClick();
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
     * Opens a downloaded PDF Uri in a viewer picked from a chooser.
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
            // Lets the receiving app read the content Uri.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(uri, "application/pdf");
            // If no installed app handles PDFs, nothing happens and no message is shown.
            if (intent.resolveActivity(adapter.context.getPackageManager()) != null) {
                Intent intentChooser = Intent.createChooser(intent, "open file");
                // NEW_TASK is required when startActivity is called from a context that is not an
                // Activity.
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
     * Video counterpart of AudioSeekBarListener; only user drags seek and resume.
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
     * Polls the player once a second on the Timer thread and moves the video seek bar.
     */
    private final class ProgressUpdateTask
            extends TimerTask
    {
        @Override
        public void run() {
            if (listener.adapter.mediaPlayer != null && listener.adapter.mediaPlayer.isPlaying()) {
                holder.binding.videoSeekBar.setProgress(listener.adapter.mediaPlayer.getCurrentPosition());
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
     * Video counterpart of AudioPrepareListener. It drives videoSeekBar, videoPlayIcon and the
     * videoProgress spinner.
     */
    private final class PlayerPrepareListener
            implements OnSuccessListener<Uri>
    {
        @Override
        public void onSuccess(Uri uri) {
            playAudio(uri);
        }

        private void onPlayerPrepared(MessageViewHolder holder, int position, MediaPlayer mediaPlayer) {
            holder.binding.videoSeekBar.setMax(adapter.mediaPlayer.getDuration());
            adapter.mediaPlayer = mediaPlayer;
            // Unlike the audio path, playback starts before the visibility check. Only the UI
            // update and the timer depend on the view being shown.
            adapter.mediaPlayer.start();

            if (adapter.getActivity().getWindow().getDecorView().getRootView().isShown()) {
                if (adapter.playingHolder == null) {
                    adapter.playingHolder = holder;
                    adapter.playingPosition = position;
                }

                adapter.playingHolder.binding.videoProgress.setVisibility(View.GONE);
                ((CommunityMessage)adapter.messages.get(position)).setPlaying(true);
                adapter.setPlayIcon(adapter.playingHolder.binding.videoPlayIcon, adapter.getMediaName(position), true);

                adapter.progressTask = new ProgressUpdateTask(this, holder);
                adapter.progressTimer = new Timer();
                adapter.progressTimer.schedule(adapter.progressTask, 0L, 1000L);
            }
        }

        private void onPlayerCompleted(MessageViewHolder holder, int position, MediaPlayer mediaPlayer) {
            holder.binding.videoSeekBar.setProgress(0);
            ((CommunityMessage)adapter.messages.get(position)).setPlaying(false);
            // Hides the spinner on playingHolder, so playingHolder must be non-null when playback
            // completes.
            adapter.playingHolder.binding.videoProgress.setVisibility(View.GONE);
            adapter.setPlayIcon(holder.binding.videoPlayIcon, adapter.getMediaName(position), false);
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

                    holder.binding.videoSeekBar.setOnSeekBarChangeListener(new ProgressSeekBarListener(this));
                } catch (IOException | NullPointerException e) {
                    e.printStackTrace();
                    // Hides the loading spinner so a failed setup does not leave it spinning.
                    adapter.playingHolder.binding.videoProgress.setVisibility(View.GONE);
                }
            } else {
                // A player already exists: stop and release it, then restart through the play button
                try {
                    holder.binding.videoSeekBar.setProgress(0);
                    ((CommunityMessage)adapter.messages.get(position)).setPlaying(false);
                    adapter.setPlayIcon(holder.binding.videoPlayIcon, adapter.getMediaName(position), false);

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
                        adapter.playingHolder.binding.videoProgress.setVisibility(View.GONE);
                    }

                    adapter.mediaPlayer.release();
                    adapter.mediaPlayer = null;

                    if (adapter.progressTimer != null) {
                        adapter.progressTimer.cancel();
                    }

                    if(adapter.progressTask != null) {
                        adapter.progressTask.cancel();
                    }

                    // Resets the previously playing row. Both its video and audio icons are reset,
                    // since that row may have been either kind.
                    if (adapter.playingHolder != null && adapter.playingHolder != holder) {
                        adapter.playingHolder.binding.videoSeekBar.setProgress(0);
                        ((CommunityMessage)adapter.messages.get(position)).setPlaying(false);
                        adapter.setPlayIcon(adapter.playingHolder.binding.videoPlayIcon, adapter.getMediaName(position), false);
                        adapter.setPlayIcon(adapter.playingHolder.binding.audioPlayIcon, adapter.getMediaName(position), false);
                    }

                    holder.binding.videoPlayButton.performClick();
                    return;
                }
                catch (NullPointerException e)
                {
                    e.printStackTrace();
                    adapter.playingHolder.binding.videoProgress.setVisibility(View.GONE);
                }
                catch (IllegalStateException e)
                {
                    e.printStackTrace();
                    adapter.playingHolder.binding.videoProgress.setVisibility(View.GONE);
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
     * Hides the playing row's video spinner when fetching the media fails. It dereferences
     * playingHolder, so that must be set before a failure arrives.
     */
    private final class MediaLoadFailureListener
            implements OnFailureListener
    {
        @Override
        public void onFailure(Exception e) {
            adapter.playingHolder.binding.videoProgress.setVisibility(View.GONE);
        }

        private MediaLoadFailureListener(CommunityMessageAdapter adapter) {
            this.adapter = adapter;
        }
        private final CommunityMessageAdapter adapter;
    }

    /**
     * Two-step delete. Once the media is gone, the message record is deleted, then the row is
     * removed locally.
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
            // The message is removed locally even though the media delete failed.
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
         * Second step. On success the row is removed. On failure only the dialog is dismissed, so
         * the message stays listed.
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
     * On success, records the download in the local database, notifies the activity and dismisses
     * the dialog. On failure, dismisses the dialog and shows an error.
     */
    private final class DownloadCallback
            implements DeleteCallback
    {
        @Override
        public void onSuccess() {
            DownloadRequest entity = new DownloadRequest();
            entity.setMessageId(((CommunityMessage)adapter.messages.get(position)).getId());
            entity.setCommunityId(adapter.communityId);

            // The database insert runs off the calling thread, on a new single-thread executor
            // each time.
            Executor executor = Executors.newSingleThreadExecutor();
            executor.execute(() -> registerDownload(entity));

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
     * Hides the secondary thumbnail once playback starts; pausing does not bring it back.
     */
    private final class SecondaryVideoHider
            implements CustomVideoView.PlayPauseListener
    {
        @Override
        public void onPlay() {
            holder.binding.secondaryVideoThumb.setVisibility(View.GONE);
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
     * Hides the primary thumbnail once playback starts; pausing does not bring it back.
     */
    private final class PrimaryVideoHider
            implements CustomVideoView.PlayPauseListener
    {
        @Override
        public void onPlay() {
            holder.binding.primaryVideoThumb.setVisibility(View.GONE);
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
}
