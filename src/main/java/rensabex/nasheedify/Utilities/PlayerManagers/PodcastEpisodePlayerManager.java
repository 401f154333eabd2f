/*
 * Plays podcast episodes through a Media3 ExoPlayer and mirrors whether playback is running into
 * the isPlaying LiveData. loadSound has to run before play, pause, stop or toggleSound, which call
 * exoPlayer without a null check, while the skip and speed methods do nothing without a player.
 * loadSound builds a queue from the given list, using local files for downloaded episodes, and
 * starts at the picked episode. The skip methods move within the current episode by fixed amounts
 * in milliseconds, and setPlayRate changes playback speed.
 */
package rensabex.nasheedify.Utilities.PlayerManagers;

import android.content.Context;
import android.net.Uri;

import androidx.lifecycle.MutableLiveData;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.ConcatenatingMediaSource;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.session.MediaSession;
import androidx.media3.session.MediaSessionService;

import rensabex.nasheedify.Model.Podcast.PodcastEpisode;
import rensabex.nasheedify.Model.Podcast.SoundSpeedControl;
import rensabex.nasheedify.Utilities.DownloadManagers.PodcastEpisodeDownloadManager;

import java.util.ArrayList;
import java.util.stream.Collectors;

public class PodcastEpisodePlayerManager extends MediaSessionService {
    public ExoPlayer exoPlayer;
    public MediaSession mediaSession;
    /**
     * Set only by play, pause and stop here, not read back from the player, so playback that ends
     * on its own leaves it true.
     */
    public MutableLiveData<Boolean> isPlaying = new MutableLiveData<>(false);

    /**
     * Each call makes a fresh object with no player, so a player loaded on one instance is not
     * reachable from another obtained later.
     */
    public static PodcastEpisodePlayerManager getInstance() {return new PodcastEpisodePlayerManager();}

    /**
     * Creates a new ExoPlayer every call, releasing any previous one first.
     */
    public void loadSound(Context context, PodcastEpisode episode, ArrayList<PodcastEpisode> episodes, Player.Listener listener) {
        if (exoPlayer != null) exoPlayer.release();
        // The previous player's listener is not carried over to this one, which is why every call
        // takes a listener again.
        exoPlayer = new ExoPlayer.Builder(context).build();

        String episodeURI = PodcastEpisodeDownloadManager.getInstance().isEpisodeDownloaded(context, episode) ?
                PodcastEpisodeDownloadManager.getInstance().getEpisodeMP3(episode.id) :
                episode.mp3;

        Uri uri = Uri.parse(episodeURI);
        MediaItem mediaItem = MediaItem.fromUri(uri);
        exoPlayer.setMediaItem(mediaItem);

        // Queue entries of downloaded episodes play the local copy, the others stream.
        ConcatenatingMediaSource concatenatingMediaSource = new ConcatenatingMediaSource();
        DefaultDataSource.Factory dataSourceFactory = new DefaultDataSource.Factory(context);

        for (PodcastEpisode queuedEpisode : episodes) {
            MediaItem queuedMediaItem = new MediaItem.Builder()
                    .setUri(PodcastEpisodeDownloadManager.getInstance().isEpisodeDownloaded(context, queuedEpisode) ?
                            PodcastEpisodeDownloadManager.getInstance().getEpisodeMP3(queuedEpisode.id) : queuedEpisode.mp3)
                    .setMediaId(queuedEpisode.id)
                    .build();

            MediaSource childMediaSource = new DefaultMediaSourceFactory(dataSourceFactory)
                    .createMediaSource(queuedMediaItem);
            concatenatingMediaSource.addMediaSource(childMediaSource);
        }

        // Preparing the concatenated source replaces the item set above, so the episodes list is
        // what plays, starting at the episode that was picked.
        exoPlayer.prepare(concatenatingMediaSource);
        // Seek example: queue ids [e1, e2, e3] with e3 picked gives index 2; an id missing from
        // the list gives indexOf -1, which Math.max turns into 0.
        exoPlayer.seekTo(Math.max(0, episodes.stream().map(e -> e.id).collect(Collectors.toList()).indexOf(episode.id)), C.TIME_UNSET);
        play();
        // The listener is attached after play, so it joins a player that has already started.
        exoPlayer.addListener(listener);
    }

    public void toggleSound() {
        // The Boolean is unboxed here, relying on isPlaying having been created with false.
        if (isPlaying.getValue()) {pause();}
        else {play();}
    }

    public void play() {
        exoPlayer.play();
        isPlaying.setValue(true);
    }

    public void skipBackward15() {
        if (exoPlayer != null) {
            long currentPosition = exoPlayer.getCurrentPosition();
            // Clamped at the start: at 10 s, max(10000 - 15000, 0) = 0; at 40 s the new position
            // is 25000 ms.
            long newPosition = Math.max(currentPosition - 15000, 0);
            exoPlayer.seekTo(newPosition);
        }
    }

    public void skipForward30() {
        if (exoPlayer != null) {
            long currentPosition = exoPlayer.getCurrentPosition();
            long duration = exoPlayer.getDuration();
            // Clamped to the duration: at 50 s of a 60 s episode, min(80000, 60000) = 60000. If
            // the duration is still unknown (C.TIME_UNSET), it skips the full 30 s.
            long newPosition = duration == C.TIME_UNSET ? currentPosition + 30000 : Math.min(currentPosition + 30000, duration);
            exoPlayer.seekTo(newPosition);
        }
    }

    public void setPlayRate(SoundSpeedControl speedControl) {
        if (exoPlayer != null) {
            // The control's value becomes the speed multiplier, where 1.0 is normal speed; the
            // one-argument PlaybackParameters leaves pitch at its default.
            float speed = speedControl.value.floatValue();
            PlaybackParameters playbackParameters = new PlaybackParameters(speed);
            exoPlayer.setPlaybackParameters(playbackParameters);
        }
    }

    public void pause() {
        exoPlayer.pause();
        isPlaying.setValue(false);
    }

    public void stop() {
        exoPlayer.stop();
        isPlaying.setValue(false);
    }

    @Override
    public MediaSession onGetSession(MediaSession.ControllerInfo controllerInfo) {
        // Hands out whatever mediaSession holds when a controller connects.
        return mediaSession;
    }
}
