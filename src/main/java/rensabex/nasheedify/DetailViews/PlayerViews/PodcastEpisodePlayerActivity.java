package rensabex.nasheedify.DetailViews.PlayerViews;

import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;

import com.google.android.material.imageview.ShapeableImageView;
import com.squareup.picasso.Picasso;

import rensabex.nasheedify.Model.AuthDataResultModel;
import rensabex.nasheedify.Model.DBUser;
import rensabex.nasheedify.Model.Podcast.PodcastEpisode;
import rensabex.nasheedify.Model.Podcast.SleepControl;
import rensabex.nasheedify.Model.Podcast.SoundSpeedControl;
import rensabex.nasheedify.R;
import rensabex.nasheedify.Utilities.AnalyticsManagers.PodcastAnalyticsManager;
import rensabex.nasheedify.Utilities.Authentication.AuthenticationManager;
import rensabex.nasheedify.Utilities.DownloadManagers.PodcastEpisodeDownloadManager;
import rensabex.nasheedify.Utilities.PlayerManagers.PodcastEpisodePlayerManager;
import rensabex.nasheedify.Utilities.UserManagers.FirebaseUserManager;
import rensabex.nasheedify.Utilities.UserManagers.PodcastsUserManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Full-screen player for a podcast episode and the episodes around it. Playback lives in the
 * player manager; this screen mirrors it, offers skips, speed and a sleep timer, and records
 * starts, streams and recently played episodes.
 */
public class PodcastEpisodePlayerActivity extends AppCompatActivity {
    /**
     * The player belongs to the shared manager. This screen drives and observes it, but onDestroy
     * also stops and releases it.
     */
    PodcastEpisodePlayerManager playerManager = PodcastEpisodePlayerManager.getInstance();

    SeekBar seekBar;
    TextView textViewCurrentTime;
    TextView textViewTotalTime;

    ShapeableImageView image;
    TextView title;
    TextView author;

    ImageView likeButton;
    ImageView downloadButton;

    TextView skipBackward;
    ImageView play;
    TextView skipForward;

    TextView speedButton;
    TextView sleepButton;

    PodcastEpisode episode;
    ArrayList<PodcastEpisode> episodes;

    DBUser user;

    /**
     * Each new screen starts with no sleep setting.
     */
    SleepControl sleepControl = SleepControl.OFF;

    private Handler handler;

    /** Counts a stream once an episode has played for 10 seconds. */
    private final Handler playbackHandler = new Handler();
    private Runnable playbackRunnable;

    /** Pauses playback when a timed sleep setting runs out. */
    private final Handler sleepHandler = new Handler();
    private final Runnable sleepRunnable = this::sleep;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_podcast_episode_player);

        handler = new Handler();

        // Requires the "episode" and "episodes" extras, as the episode adapters put them.
        episode = (PodcastEpisode) getIntent().getExtras().get("episode");
        episodes = (ArrayList<PodcastEpisode>) getIntent().getExtras().get("episodes");

        seekBar = findViewById(R.id.seekBar);
        textViewCurrentTime = findViewById(R.id.textViewCurrentTime);
        textViewTotalTime = findViewById(R.id.textViewTotalTime);

        image = findViewById(R.id.image);
        title = findViewById(R.id.title);
        author = findViewById(R.id.author);

        likeButton = findViewById(R.id.likeButton);
        downloadButton = findViewById(R.id.downloadButton);

        skipBackward = findViewById(R.id.skipBackward);
        play = findViewById(R.id.play);
        skipForward = findViewById(R.id.skipForward);

        speedButton = findViewById(R.id.speedButton);
        sleepButton = findViewById(R.id.sleepButton);

        // Observed with this activity's lifecycle, so the icon stops following once the screen is
        // gone.
        playerManager.isPlaying.observe(this, isPlaying -> play.setImageResource(isPlaying ? R.drawable.pause : R.drawable.play));

        play.setOnClickListener(v -> playerManager.toggleSound());
        skipBackward.setOnClickListener(v -> {
            // The progress is redrawn at once instead of waiting up to a second for the next tick.
            playerManager.skipBackward15();
            updateProgressBar();
        });
        skipForward.setOnClickListener(v -> {
            playerManager.skipForward30();
            updateProgressBar();
        });
        speedButton.setOnClickListener(v -> showSpeedMenu());
        sleepButton.setOnClickListener(v -> showSleepMenu());

        loadSound();

        // Read after loadSound, so the label shows the rate the player actually has.
        speedButton.setText(SoundSpeedControl.init(playerManager.exoPlayer.getPlaybackParameters().speed).title);

        // Reschedules itself every second until onDestroy clears the handler.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                updateProgressBar();
                handler.postDelayed(this, 1000);
            }
        };
        handler.post(runnable);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // The seek bar runs 0 to 100 percent of the episode.
                    playerManager.exoPlayer.seekTo(progress * playerManager.exoPlayer.getDuration() / 100);
                }

                // Also runs for updateProgressBar's setProgress, so the time text follows the bar
                // either way.
                textViewCurrentTime.setText(formatTime(playerManager.exoPlayer.getCurrentPosition()));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        setAllData();

        // The like and download buttons need the user record.
        loadUser();
    }

    /**
     * Loads the episodes into the player, starting at the tapped one, with listeners that follow
     * episode changes, count streams and apply the "when current episode ends" sleep setting.
     */
    private void loadSound() {
        // Media items are matched to episodes by id. A position in this list is the same position
        // in episodes.
        List<String> episodeIds = episodes.stream().map(e -> e.id).collect(Collectors.toList());

        playerManager.loadSound(this, episode, episodes, new Player.Listener() {
            @Override
            public void onMediaItemTransition(@Nullable MediaItem mediaItem, int reason) {
                // An automatic move to the next episode means the current one has ended.
                if (reason == Player.MEDIA_ITEM_TRANSITION_REASON_AUTO && sleepControl == SleepControl.EPISODE_END) {
                    // sleep pauses and resets the setting to off, so it fires only once.
                    sleep();
                }

                if (mediaItem == null || mediaItem.mediaId == null) {
                    return;
                }

                // A media id that is not among these episodes is ignored.
                int index = episodeIds.indexOf(mediaItem.mediaId);

                if (index == -1) {
                    return;
                }

                PodcastEpisode newEpisode = episodes.get(index);

                // The episode already shown is not counted again.
                if (Objects.equals(episode.id, newEpisode.id)) {
                    return;
                }

                episode = newEpisode;
                // The stream timer restarts for the new episode, also when playback goes on.
                onIsPlayingChanged(playerManager.exoPlayer.isPlaying());

                // Before the user loads, changes go uncounted. loadUser counts whatever episode is
                // current when the user arrives.
                if (user != null) {
                    PodcastAnalyticsManager.getInstance().incrementStarts(user, newEpisode.podcastId, newEpisode.id);
                    PodcastsUserManager.getInstance().addToRecentlyPlayedPodcastEpisode(user, newEpisode, 0, false);
                }

                // setAllData touches views, so it runs on the main thread.
                runOnUiThread(() -> setAllData());
            }

            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                // Count a stream once this episode has played for 10 seconds; a pause cancels it.
                playbackHandler.removeCallbacks(playbackRunnable);
                if (isPlaying) {
                    // Captured now so the stream is counted for the episode that started the
                    // timer.
                    PodcastEpisode playing = episode;
                    playbackRunnable = () -> {
                        if (user != null) {
                            PodcastAnalyticsManager.getInstance().incrementStreams(user, playing.podcastId, playing.id);
                        }
                    };
                    // 10 seconds, that is 10000 ms.
                    playbackHandler.postDelayed(playbackRunnable, 10 * 1000);
                }
            }

            @Override
            public void onPlaybackStateChanged(int playbackState) {
                // The last episode has ended.
                if (playbackState == Player.STATE_ENDED && sleepControl == SleepControl.EPISODE_END) {
                    sleep();
                }
            }
        });
    }

    /**
     * Fills the screen from the current episode; the like and download buttons wait for the user.
     */
    private void setAllData() {
        // A missing or empty thumbnail keeps the current image.
        if (episode.thumbnail != null && !episode.thumbnail.isEmpty()) {
            Picasso.get().load(episode.thumbnail)
                    .error(R.drawable.placeholder)
                    .into(image);
        }

        title.setText(episode.title);
        author.setText(episode.author);

        if (user == null) {
            return;
        }

        // HANDLE LIKE BUTTON
        likeButton.setImageResource(contains(user.likedPodcastEpisodes) ? R.drawable.heart_full : R.drawable.heart_empty);
        // The local lists change first so the icon changes without waiting on the server.
        likeButton.setOnClickListener(v -> {
            if (contains(user.likedPodcastEpisodes)) {
                // Removes every entry with this id, even duplicates.
                user.likedPodcastEpisodes.removeIf(p -> Objects.equals(p.id, episode.id));
                PodcastsUserManager.getInstance().unlikePodcastEpisode(episode, user);
            } else {
                user.likedPodcastEpisodes.add(new DBUser.SavedPodcastEpisode(episode.id, episode.podcastId));
                PodcastsUserManager.getInstance().likePodcastEpisode(episode, user);
            }

            likeButton.setImageResource(contains(user.likedPodcastEpisodes) ? R.drawable.heart_full : R.drawable.heart_empty);
        });

        // HANDLE DOWNLOAD BUTTON
        downloadButton.setImageResource(contains(user.downloadedPodcastEpisodes) ? R.drawable.cloud_downloaded : R.drawable.cloud_download);
        downloadButton.setOnClickListener(v -> {
            if (contains(user.downloadedPodcastEpisodes)) {
                user.downloadedPodcastEpisodes.removeIf(p -> Objects.equals(p.id, episode.id));
                PodcastEpisodeDownloadManager.getInstance().deleteEpisode(getApplicationContext(), episode, user);
            } else {
                user.downloadedPodcastEpisodes.add(new DBUser.SavedPodcastEpisode(episode.id, episode.podcastId));
                PodcastEpisodeDownloadManager.getInstance().downloadEpisode(getApplicationContext(), episode, user);
            }

            downloadButton.setImageResource(contains(user.downloadedPodcastEpisodes) ? R.drawable.cloud_downloaded : R.drawable.cloud_download);
        });
    }

    private boolean contains(ArrayList<DBUser.SavedPodcastEpisode> savedEpisodes) {
        // Compares against the current episode, so the buttons follow episode changes.
        return savedEpisodes.stream().anyMatch(p -> Objects.equals(p.id, episode.id));
    }

    private void showSpeedMenu() {
        PopupMenu popupMenu = new PopupMenu(this, speedButton);
        for (SoundSpeedControl control : SoundSpeedControl.values()) {
            popupMenu.getMenu().add(Menu.NONE, control.ordinal(), Menu.NONE, control.title);
        }
        popupMenu.setOnMenuItemClickListener(item -> {
            // Each item id is the control's ordinal, so values() maps it back to the chosen
            // control.
            SoundSpeedControl control = SoundSpeedControl.values()[item.getItemId()];
            playerManager.setPlayRate(control);
            speedButton.setText(control.title);
            return true;
        });
        popupMenu.show();
    }

    private void showSleepMenu() {
        PopupMenu popupMenu = new PopupMenu(this, sleepButton);
        for (SleepControl control : SleepControl.values()) {
            popupMenu.getMenu().add(Menu.NONE, control.ordinal(), Menu.NONE, control.title);
        }
        popupMenu.setOnMenuItemClickListener(item -> {
            // Each item id is the control's ordinal, as in the speed menu.
            setSleepTimer(SleepControl.values()[item.getItemId()]);
            return true;
        });
        popupMenu.show();
    }

    /**
     * A setting with minutes pauses after that many minutes; "when current episode ends" waits
     * for the listener; "off" cancels. A new choice replaces the previous one.
     */
    private void setSleepTimer(SleepControl control) {
        sleepControl = control;
        // Any pending timer is cancelled first, so only the latest choice can fire.
        sleepHandler.removeCallbacks(sleepRunnable);

        if (control.value != null) {
            // For example, 15 gives 15 * 60 * 1000 = 900000 ms. The 1000L keeps the product a
            // long.
            sleepHandler.postDelayed(sleepRunnable, control.value * 60 * 1000L);
        }

        // "Off" shows the plain label; any other setting shows its own title.
        sleepButton.setText(control == SleepControl.OFF ? "Sleep" : control.title);
    }

    private void sleep() {
        playerManager.pause();
        setSleepTimer(SleepControl.OFF);
    }

    private void loadUser() {
        AuthDataResultModel authUser = AuthenticationManager.getInstance().getAuthenticatedUser();
        FirebaseUserManager.getInstance().getUser(authUser.uid, user -> {
            this.user = user;

            setAllData();
            // Counted once, for the episode current when the user arrives.
            PodcastAnalyticsManager.getInstance().incrementStarts(user, episode.podcastId, episode.id);
            PodcastsUserManager.getInstance().addToRecentlyPlayedPodcastEpisode(user, episode, 0, false);
        });
    }

    private void updateProgressBar() {
        long position = playerManager.exoPlayer.getCurrentPosition();
        long duration = playerManager.exoPlayer.getDuration();

        textViewCurrentTime.setText(formatTime(position));

        // The duration is unknown (C.TIME_UNSET) until the episode has loaded.
        if (duration > 0) {
            // For example, 30000 of 120000 ms gives 25.
            seekBar.setProgress((int) (position * 100 / duration));
            textViewTotalTime.setText(formatTime(duration));
        }
    }

    /**
     * Formats as mm:ss, adding hours only when needed, e.g. 3725000 ms gives "1:02:05" and
     * 65000 ms gives "01:05".
     */
    private String formatTime(long milliseconds) {
        long totalSeconds = milliseconds / 1000;
        long seconds = totalSeconds % 60;
        // Minutes wrap at 60 because hours are shown on their own, e.g. 3725 s gives 2 minutes.
        long minutes = totalSeconds / 60 % 60;
        long hours = totalSeconds / 3600;

        if (hours > 0) {
            return String.format(Locale.getDefault(), "%d:%02d:%02d", hours, minutes, seconds);
        } else {
            return String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stopping and releasing the player ends playback when this screen goes away.
        playerManager.stop();
        playerManager.exoPlayer.release();

        // Clearing all three handlers ends the one-second loop and drops any pending stream count
        // or sleep once the screen is gone.
        handler.removeCallbacksAndMessages(null);
        playbackHandler.removeCallbacksAndMessages(null);
        sleepHandler.removeCallbacksAndMessages(null);
    }
}
