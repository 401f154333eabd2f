/*
 * Full-screen player for one nasheed within a queue, driving the shared NasheedPlayerManager. The
 * launching intent supplies the starting nasheed, the queue and a shuffle flag. onCreate wires the
 * play, next, previous, shuffle and repeat controls to the manager, then starts a once-a-second
 * progress refresh. The player listener from loadSound follows track changes: it updates the
 * current nasheed, counts starts and, after 10 seconds of play, streams. It also records recently
 * played entries. The user record arrives asynchronously in loadUser, and setAllData, which reads
 * it, runs only once that record is set.
 */
package rensabex.nasheedify.DetailViews.PlayerViews;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.ImageViewCompat;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;

import com.google.android.material.imageview.ShapeableImageView;
import com.squareup.picasso.Picasso;

import rensabex.nasheedify.Model.AuthDataResultModel;
import rensabex.nasheedify.Model.DBUser;
import rensabex.nasheedify.Model.Nasheed;
import rensabex.nasheedify.R;
import rensabex.nasheedify.Utilities.AnalyticsManagers.NasheedAnalyticsManager;
import rensabex.nasheedify.Utilities.Authentication.AuthenticationManager;
import rensabex.nasheedify.Utilities.DownloadManagers.NasheedDownloadManager;
import rensabex.nasheedify.Utilities.PlayerManagers.NasheedPlayerManager;
import rensabex.nasheedify.Utilities.UserManagers.FirebaseUserManager;
import rensabex.nasheedify.Utilities.UserManagers.NasheedsUserManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.stream.Collectors;

public class NasheedPlayerActivity extends AppCompatActivity {
    SeekBar seekBar;
    TextView textViewCurrentTime;
    TextView textViewTotalTime;

    ImageView backgroundImage;
    ShapeableImageView image;
    TextView name;
    TextView artist;

    ImageView likeButton;
    ImageView downloadButton;
    ImageView queueButton;
    ImageView menuButton;

    ImageView previous;
    ImageView play;
    ImageView next;

    ImageView shuffle;
    ImageView repeat;

    Nasheed nasheed;
    /**
     * The queue menu hands an index from this list straight to the player, so the player's items
     * must be in this same order.
     */
    ArrayList<Nasheed> nasheeds;

    /**
     * Null until loadUser's callback sets it. setAllData dereferences it, and the transition
     * listener returns early while it is null.
     */
    DBUser user;

    /**
     * A separate handler holds only the 10-second stream timer. playbackRunnable is kept so a
     * pause or a new play can cancel the pending count.
     */
    private final Handler playbackHandler = new Handler();
    private Runnable playbackRunnable;

    NasheedPlayerManager playerManager = NasheedPlayerManager.getInstance();

    /**
     * Drives the once-a-second progress refresh. onDestroy clears it so the refresh stops.
     */
    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nasheed_player);

        handler = new Handler();

        nasheed = (Nasheed) getIntent().getExtras().get("nasheed");
        nasheeds = (ArrayList<Nasheed>) getIntent().getExtras().get("nasheeds");
        // getBoolean falls back to false when the extra is absent, so shuffle is off unless
        // requested.
        Boolean isShuffling = getIntent().getExtras().getBoolean("isShuffling");

        seekBar = findViewById(R.id.seekBar);
        textViewCurrentTime = findViewById(R.id.textViewCurrentTime);
        textViewTotalTime = findViewById(R.id.textViewTotalTime);

        backgroundImage = findViewById(R.id.backgroundImage);
        image = findViewById(R.id.image);
        name = findViewById(R.id.name);
        artist = findViewById(R.id.artist);

        likeButton = findViewById(R.id.likeButton);
        downloadButton = findViewById(R.id.downloadButton);
        queueButton = findViewById(R.id.queueButton);

        play = findViewById(R.id.play);
        next = findViewById(R.id.next);
        previous = findViewById(R.id.previous);

        shuffle = findViewById(R.id.shuffle);
        repeat = findViewById(R.id.repeat);

        playerManager.isPlaying.observe(this, isPlaying -> play.setImageResource(isPlaying ? R.drawable.pause : R.drawable.play));

        // Sets the icon from the current value at once. The getValue results here and below are
        // unboxed, so these LiveData values must not be null.
        play.setImageResource(playerManager.isPlaying.getValue() ? R.drawable.pause : R.drawable.play);

        play.setOnClickListener(v -> playerManager.toggleSound());
        next.setOnClickListener(v -> playerManager.next());
        previous.setOnClickListener(v -> playerManager.previous());

        int primary = getResources().getColor(R.color.green_500);
        int inactive = getResources().getColor(R.color.textColor);

        ImageViewCompat.setImageTintList(shuffle, ColorStateList.valueOf(playerManager.isShuffling.getValue() ? primary : inactive));
        shuffle.setOnClickListener(v -> {
            // The new state is the inverse of the manager's current value. The icon is tinted from
            // that local value, not reread from the manager.
            Boolean isEnabled = !playerManager.isShuffling.getValue();
            playerManager.setShuffle(isEnabled);

            ImageViewCompat.setImageTintList(shuffle, ColorStateList.valueOf(isEnabled ? primary : inactive));
        });

        ImageViewCompat.setImageTintList(repeat, ColorStateList.valueOf(playerManager.isRepeating.getValue() ? primary : inactive));
        repeat.setOnClickListener(v -> {
            // setRepeat takes no argument, so the icon tint is reread from isRepeating after the
            // call.
            playerManager.setRepeat();
            ImageViewCompat.setImageTintList(repeat, ColorStateList.valueOf(playerManager.isRepeating.getValue() ? primary : inactive));
        });

        loadSound();

        // Reschedules itself every 1000 ms on the main thread until onDestroy removes all
        // callbacks.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                updateProgressBar();
                handler.postDelayed(this, 1000); // Update every second
            }
        };

        handler.post(runnable);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // Progress is treated as a percentage of the duration. For example, progress
                    // 25 of a 200000 ms track seeks to 50000 ms.
                    playerManager.exoPlayer.seekTo(progress * playerManager.exoPlayer.getDuration() / 100);
                }

                // Also runs for programmatic changes, so the time label follows each one-second
                // refresh.
                textViewCurrentTime.setText(formatTime(playerManager.exoPlayer.getCurrentPosition()));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        loadUser();

        // Applied after loadSound, so the intent's shuffle flag overrides the manager state used
        // for the earlier tint.
        playerManager.setShuffle(isShuffling);
        ImageViewCompat.setImageTintList(shuffle, ColorStateList.valueOf(isShuffling ? primary : inactive));
    }

    private void loadSound () {
        playerManager.loadSound(this, nasheed, nasheeds, new Player.Listener() {
            @Override
            public void onMediaItemTransition(@Nullable MediaItem mediaItem, int reason) {
                if (mediaItem == null || mediaItem.mediaId == null) {
                    return;
                }

                String mediaId = mediaItem.mediaId;
                // The media id is matched against nasheed ids. An id missing from the queue gives
                // -1, and the listener ignores it.
                List<String> nasheedIds = nasheeds.stream().map(n -> n.id).collect(Collectors.toList());

                int index = nasheedIds.indexOf(mediaId);

                if (index == -1) {
                    return;
                }

                Nasheed newNasheed = nasheeds.get(index);

                // Returns when the new item is already the current nasheed, for example after a
                // queue-menu pick that set nasheed before seeking. Starts and recently played
                // entries are then not recorded twice.
                if(Objects.equals(nasheed.id, newNasheed.id)) {
                    return;
                }

                nasheed = newNasheed;
                // The stream timer restarts for the new nasheed, also when playback goes on.
                onIsPlayingChanged(playerManager.exoPlayer.isPlaying());

                // Until the user record loads, loadUser shows and records the current nasheed.
                if (user == null) {
                    return;
                }
                // A start is counted for each genuine track change, and the nasheed joins recently
                // played with the same 0 and false arguments that loadUser passes.
                NasheedAnalyticsManager.getInstance().incrementStarts(user, newNasheed.id);
                NasheedsUserManager.getInstance().addToRecentlyPlayedNasheeds(user, newNasheed, 0, false);

                // Rebinds the artwork, titles and buttons for the new nasheed.
                runOnUiThread(() -> setAllData());
            }

            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                if (isPlaying) {
                    // Media is playing; count a stream of this nasheed once it has played for 10 seconds
                    playbackHandler.removeCallbacks(playbackRunnable);
                    // The id is captured now, so if the track changes before the timer fires, the
                    // stream still counts for the nasheed that was playing.
                    String playingId = nasheed.id;
                    playbackRunnable = () -> {
                        NasheedAnalyticsManager.getInstance().incrementStreams(user, playingId);
                    };

                    // 10 * 1000 ms is 10 seconds. A pause before then removes the timer, so
                    // playback that resumes starts a fresh 10-second wait.
                    playbackHandler.postDelayed(playbackRunnable, 10 * 1000);
                }

                if (!isPlaying) {
                    // If the player is paused or no longer ready, cancel the timer
                    playbackHandler.removeCallbacks(playbackRunnable);
                }

            }
        });
    }

    private void setAllData() {
        // An empty thumbnail skips both image loads, which leaves whatever images the views
        // already showed.
        if(!nasheed.thumbnail.isEmpty()) {
            Picasso.get().load(nasheed.thumbnail)
                    .error(R.drawable.placeholder)
                    .into(backgroundImage);

            Picasso.get().load(nasheed.thumbnail)
                    .error(R.drawable.placeholder)
                    .into(image);
        }

        name.setText(nasheed.title);
        artist.setText(nasheed.artist);

        // HANDLE LIKE BUTTON
        likeButton.setImageResource(user.likedNasheeds.contains(nasheed.id) ? R.drawable.heart_full : R.drawable.heart_empty);
        // The local set is updated first and the change persisted second. The icon is then
        // recomputed from the local set.
        likeButton.setOnClickListener(v -> {
            if(user.likedNasheeds.contains(nasheed.id)) {
                user.likedNasheeds.remove(nasheed.id);
                NasheedsUserManager.getInstance().unlikeNasheed(nasheed, user);
            } else {
                user.likedNasheeds.add(nasheed.id);
                NasheedsUserManager.getInstance().likeNasheed(nasheed, user);
            }

            likeButton.setImageResource(user.likedNasheeds.contains(nasheed.id) ? R.drawable.heart_full : R.drawable.heart_empty);
        });

        // HANDLE DOWNLOAD BUTTON
        downloadButton.setImageResource(user.downloadedNasheeds.contains(nasheed.id) ? R.drawable.cloud_downloaded : R.drawable.cloud_download);
        // This toggle works like the like button: the local set changes first, then the download
        // manager deletes or downloads, and the icon follows the set.
        downloadButton.setOnClickListener(v -> {
            if(user.downloadedNasheeds.contains(nasheed.id)) {
                user.downloadedNasheeds.remove(nasheed.id);
                NasheedDownloadManager.getInstance().deleteNasheed(getApplicationContext(), nasheed, user);
            } else {
                user.downloadedNasheeds.add(nasheed.id);
                NasheedDownloadManager.getInstance().downloadNasheed(getApplicationContext(), nasheed, user);
            }

            downloadButton.setImageResource(user.downloadedNasheeds.contains(nasheed.id) ? R.drawable.cloud_downloaded : R.drawable.cloud_download);
        });


        // A queue of zero or one items hides the button. setAllData can run many times, and each
        // run replaces the click listeners set by the one before.
        if(nasheeds.size() <= 1) {
            queueButton.setVisibility(View.GONE);
        } else {
            queueButton.setOnClickListener(v -> {
                PopupMenu popupMenu = new PopupMenu(getApplicationContext(), queueButton);

                for (Nasheed n : nasheeds) {
                    popupMenu.getMenu().add(n.title);
                }

                popupMenu.setOnMenuItemClickListener(item -> {
                    // Items are found by title. With duplicate titles, indexOf picks the first
                    // match.
                    List<String> nasheedNames = nasheeds.stream().map(n -> n.title).collect(Collectors.toList());

                    int index = nasheedNames.indexOf(item.getTitle());

                    // nasheed is set before the seek, so when the transition reports this id the
                    // listener returns early. A queue pick therefore records no extra start.
                    nasheed = nasheeds.get(index);
                    // An unset time starts playback at the default position of that queue item.
                    playerManager.exoPlayer.seekTo(index, C.TIME_UNSET);

                    // The screen is rebound directly here, since the transition listener skips
                    // this item.
                    setAllData();

                    return true;
                });

                popupMenu.show();
            });
        }
    }

    private void loadUser() {
        AuthDataResultModel authUser = AuthenticationManager.getInstance().getAuthenticatedUser();
        // setAllData waits for this callback because it needs the user. The starting nasheed is
        // then added to recently played, since no transition event fires for it.
        FirebaseUserManager.getInstance().getUser(authUser.uid, user -> {
            this.user = user;

            setAllData();
            NasheedsUserManager.getInstance().addToRecentlyPlayedNasheeds(user, nasheed, 0, false);
        });
    }

    private void updateProgressBar () {
        // Shown as a percentage. For example, a position of 30000 ms in a 120000 ms track sets
        // progress to 25.
        seekBar.setProgress((int) (playerManager.exoPlayer.getCurrentPosition() * 100 / playerManager.exoPlayer.getDuration()));

        textViewCurrentTime.setText(formatTime(playerManager.exoPlayer.getCurrentPosition()));
        textViewTotalTime.setText(formatTime(playerManager.exoPlayer.getDuration()));
    }

    private String formatTime(long milliseconds) {
        // The cast applies before the division. For example, 3725000 ms gives 3725 s, which is 1
        // h, 2 min and 5 s.
        int totalSeconds = (int) milliseconds / 1000;
        int seconds = totalSeconds % 60;
        int minutes = totalSeconds / 60 % 60;
        int hours = totalSeconds / 3600;

        // Hours appear only when at least one full hour is reached: 3725 s prints 1:02:05, and 125
        // s prints 02:05.
        if (hours > 0) {
            return String.format(Locale.getDefault(), "%d:%02d:%02d", hours, minutes, seconds);
        } else {
            return String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stops and releases the shared player when the screen closes. Clearing the handler then
        // ends the progress refresh.
        playerManager.stop();
        playerManager.exoPlayer.release();

        handler.removeCallbacksAndMessages(null);
    }
}
