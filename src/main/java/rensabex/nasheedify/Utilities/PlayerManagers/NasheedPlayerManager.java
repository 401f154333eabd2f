/*
 * Plays nasheeds through a Media3 ExoPlayer and mirrors playback state into LiveData fields that
 * observers can watch. loadSound has to run before play, pause, stop, toggleSound or setRepeat,
 * because those call exoPlayer without a null check, while next, previous and setShuffle do
 * nothing when no player exists. loadSound builds a queue from the given list, using the local
 * file for each downloaded nasheed and its URL otherwise, and starts at the picked nasheed. The
 * flags are set by these methods themselves and are not read back from the player.
 */
package rensabex.nasheedify.Utilities.PlayerManagers;

import android.content.Context;
import android.net.Uri;

import androidx.lifecycle.MutableLiveData;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.ConcatenatingMediaSource;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.session.MediaSession;
import androidx.media3.session.MediaSessionService;

import rensabex.nasheedify.Model.Nasheed;
import rensabex.nasheedify.Utilities.DownloadManagers.NasheedDownloadManager;

import java.util.ArrayList;
import java.util.stream.Collectors;

public class NasheedPlayerManager extends MediaSessionService {
    public ExoPlayer exoPlayer;
    public MediaSession mediaSession;
    public MutableLiveData<Nasheed> currentNasheed = new MutableLiveData<>();
    public MutableLiveData<Boolean> isPlaying, isShuffling, isRepeating;
    {
        isPlaying = new MutableLiveData<>(false);
        isShuffling = new MutableLiveData<>(false);
        isRepeating = new MutableLiveData<>(false);
        queuedNasheeds = new MutableLiveData<>();
    }

    /**
     * Each call makes a fresh object with no player, so a player loaded on one instance is not
     * reachable from another obtained later.
     */
    public static NasheedPlayerManager getInstance() {return new NasheedPlayerManager(); }

    public MutableLiveData<ArrayList<Nasheed>> queuedNasheeds;

    public void setRepeat() {
        // Flips the flag and then applies it; true maps to REPEAT_MODE_ONE, which repeats only the
        // current nasheed, not the whole queue.
        isRepeating.setValue(!isRepeating.getValue());
        exoPlayer.setRepeatMode(isRepeating.getValue() ? Player.REPEAT_MODE_ONE : Player.REPEAT_MODE_OFF);
    }

    public void setShuffle(Boolean value) {
        if (exoPlayer == null) return;

        isShuffling.setValue(value);
        exoPlayer.setShuffleModeEnabled(isShuffling.getValue());
    }

    /**
     * Builds a new ExoPlayer each call, releasing any previous one first.
     */
    public void loadSound(Context context, Nasheed nasheed, ArrayList<Nasheed> nasheeds, Player.Listener listener) {
        // The listener passed earlier belonged to the released player and is not carried over,
        // which is why every call takes a listener again.
        if (exoPlayer != null) exoPlayer.release();
        exoPlayer = new ExoPlayer.Builder(context).build();

        String nasheedURI = NasheedDownloadManager.getInstance().isNasheedDownloaded(context, nasheed) ?
                NasheedDownloadManager.getInstance().getNasheedMP3(nasheed.id) :
                nasheed.file.url;

        Uri uri = Uri.parse(nasheedURI);
        MediaItem mediaItem = MediaItem.fromUri(uri);
        // This single item is replaced when prepare receives the concatenated source below, so the
        // queue is what actually plays.
        exoPlayer.setMediaItem(mediaItem);

        // Queue items use the local file of downloaded nasheeds too, so they play offline.
        ConcatenatingMediaSource concatenatingMediaSource = new ConcatenatingMediaSource();
        DefaultDataSource.Factory dataSourceFactory = new DefaultDataSource.Factory(context);

        for (Nasheed queuedNasheed : nasheeds) {
            MediaItem queuedMediaItem = new MediaItem.Builder()
                    .setUri(NasheedDownloadManager.getInstance().isNasheedDownloaded(context, queuedNasheed) ?
                            NasheedDownloadManager.getInstance().getNasheedMP3(queuedNasheed.id) : queuedNasheed.file.url)
                    .setMediaId(queuedNasheed.id)
                    .build();

            MediaSource childMediaSource = new DefaultMediaSourceFactory(dataSourceFactory)
                    .createMediaSource(queuedMediaItem);
            concatenatingMediaSource.addMediaSource(childMediaSource);
        }

        // Seek example: queue ids [a, b, c] with b picked gives index 1; if the picked id is not
        // in the list, indexOf returns -1 and Math.max turns it into 0.
        exoPlayer.prepare(concatenatingMediaSource);
        // Start at the nasheed that was picked, not at the head of the queue.
        exoPlayer.seekTo(Math.max(0, nasheeds.stream().map(n -> n.id).collect(Collectors.toList()).indexOf(nasheed.id)), C.TIME_UNSET);
        play();
        // The listener is attached after play, so it joins a player that has already started.
        exoPlayer.addListener(listener);
    }

    public void toggleSound() {
        // The Boolean is unboxed here, relying on isPlaying having been set to a value in the
        // initializer.
        if (isPlaying.getValue()) {pause();}
        else {play();}
    }

    public void play() {
        exoPlayer.play();
        isPlaying.setValue(true);
    }

    public void next() {
        if (exoPlayer != null) {
            // At the last item the queue wraps: with three items at index 2, it seeks to index 0.
            if (exoPlayer.hasNext()) {
                exoPlayer.next();
            } else {
                exoPlayer.seekTo(0, C.TIME_UNSET);
            }
        }
    }

    public void previous() {
        if (exoPlayer != null) {
            if (exoPlayer.hasPrevious()) {
                exoPlayer.previous();
            } else {
                // Wraps from the first item to the last: with three items, endIndex is 2.
                int endIndex = exoPlayer.getMediaItemCount() - 1;
                exoPlayer.seekTo(endIndex, C.TIME_UNSET);
            }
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
