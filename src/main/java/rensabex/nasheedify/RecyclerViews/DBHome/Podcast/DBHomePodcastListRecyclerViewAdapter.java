/*
 * Shows podcasts as square cells with cover image, title, author and a "new" badge, and opens
 * PodcastActivity with the tapped podcast. Each holder fetches the signed-in user's record once,
 * when it is built, through FirebaseUserManager. The badge is computed in onBindViewHolder and
 * again when that fetch returns, from two checks that use the same two-week cutoff. It shows when
 * the podcast has an episode published after the cutoff and the user has played none of those
 * episodes after the cutoff. setFilteredList swaps the list and redraws every row.
 */
package rensabex.nasheedify.RecyclerViews.DBHome.Podcast;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import rensabex.nasheedify.DetailViews.PodcastActivity;
import rensabex.nasheedify.Model.AuthDataResultModel;
import rensabex.nasheedify.Model.DBUser;
import rensabex.nasheedify.Model.Podcast.Podcast;
import rensabex.nasheedify.Model.Podcast.PodcastEpisode;
import rensabex.nasheedify.R;
import rensabex.nasheedify.Utilities.Authentication.AuthenticationManager;
import rensabex.nasheedify.Utilities.UserManagers.FirebaseUserManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.stream.Collectors;

public class DBHomePodcastListRecyclerViewAdapter extends RecyclerView.Adapter<DBHomePodcastListRecyclerViewAdapter.RecyclerViewHolder> {
    private Context context;
    private ArrayList<Podcast> podcasts;

    public DBHomePodcastListRecyclerViewAdapter(ArrayList<Podcast> podcasts, Context context) {
        this.podcasts = podcasts;
        this.context = context;
    }

    /**
     * Keeps the caller's list by reference instead of copying it, so the caller's later changes to
     * it show up on the next redraw; notifyDataSetChanged rebinds all visible rows.
     */
    public void setFilteredList(ArrayList<Podcast> filteredList) {
        this.podcasts = filteredList;
        notifyDataSetChanged();
    }


    @RequiresApi(api = Build.VERSION_CODES.O)
    @NonNull
    @Override
    public RecyclerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.square_cell, parent, false);
        return new RecyclerViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return podcasts.size();
    }


    @RequiresApi(api = Build.VERSION_CODES.O)
    @Override
    public void onBindViewHolder(@NonNull RecyclerViewHolder holder, int position) {
        if (podcasts != null && position < podcasts.size()) {
            Podcast currentItem = podcasts.get(position);

            // An empty photo string skips Picasso and shows the placeholder at once; a non-empty
            // one that fails to load falls back to the same placeholder through error().
            if (!currentItem.photo.isEmpty()) {
                Picasso.get().load(currentItem.photo).error(R.drawable.placeholder).into(holder.image);
            } else {
                holder.image.setImageResource(R.drawable.placeholder);
            }

            // Set the podcast properties
            holder.title.setText(currentItem.title);
            holder.subtitle.setText(currentItem.author);

            // Must be set before the badge check and before any click, because the click listener
            // and the user-fetch callback read this field instead of the position.
            holder.podcast = currentItem;
            // GONE rather than INVISIBLE, so a cell without the badge takes no space for it.
            holder.newItemView.setVisibility(holder.hasNewEpisode(currentItem) ? View.VISIBLE : View.GONE);

        }
    }

    /**
     * One holder serves many podcasts over its life; podcast tracks the one bound now, while
     * dbUser belongs to the holder and is not refreshed on rebind.
     */
    public static class RecyclerViewHolder extends RecyclerView.ViewHolder {
        ImageView image;
        TextView title;
        TextView subtitle;
        TextView newItemView;
        Podcast podcast;
        /**
         * Stays null until the fetch returns; hasListenedTo treats null as "not listened", so a
         * recent podcast can show the badge until the user arrives.
         */
        DBUser dbUser;

        public RecyclerViewHolder(View itemView) {
            super(itemView);

            image = itemView.findViewById(R.id.image);
            title = itemView.findViewById(R.id.title);
            subtitle = itemView.findViewById(R.id.subtitle);

            newItemView = itemView.findViewById(R.id.newItemView);

            // The user is fetched once per holder, not per bind; the badge is computed on every
            // bind and again when the fetch returns.
            getUser();

            // Set the on click listener for the main layout.
            LinearLayout mainLinearLayout = itemView.findViewById(R.id.mainLinearLayout);
            // Set once in the constructor; because it reads the podcast field when tapped, it
            // opens whichever podcast is bound at that moment.
            mainLinearLayout.setOnClickListener(view -> {
                Intent intent = new Intent(itemView.getContext(), PodcastActivity.class);
                intent.putExtra("podcast", podcast);
                itemView.getContext().startActivity(intent);
            });
        }

        @RequiresApi(api = Build.VERSION_CODES.N)
        private ArrayList<String> extractEpisodeIdentifiers(ArrayList<PodcastEpisode> episodes) {
            // Keeps episode order and any duplicate ids; only the ids are needed, for the disjoint
            // check in hasListenedTo.
            return episodes.stream().map((episode) -> episode.id).collect(Collectors.toCollection(ArrayList::new));
        }


        @RequiresApi(api = Build.VERSION_CODES.N)
        private Boolean checkForRecentEpisodes(Podcast podcast) {
            return !recentEpisodes(podcast).isEmpty();
        }

        @RequiresApi(api = Build.VERSION_CODES.N)
        private ArrayList<PodcastEpisode> recentEpisodes(Podcast podcast) {
            Calendar calendar = Calendar.getInstance();
            // Subtracts two weeks from now in the device's default time zone; for example, at noon
            // on the 20th the cutoff is noon on the 6th. after() is strict, so an episode dated
            // exactly at the cutoff does not count as recent.
            calendar.add(Calendar.WEEK_OF_YEAR, -2);
            Date twoWeeksAgo = calendar.getTime();

            return podcast.episodes.stream().filter((episode) -> {
                return episode.getPublishingDate().after(twoWeeksAgo);
            }).collect(Collectors.toCollection(ArrayList::new));
        }

        @RequiresApi(api = Build.VERSION_CODES.O)
        private Boolean hasListenedTo(Podcast podcast) {
            if (dbUser == null) {
                return false;
            }

            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.WEEK_OF_YEAR, -2);
            Date twoWeeksAgo = calendar.getTime();

            // Takes every episode in the user's play history, from any podcast, played after the
            // cutoff, and keeps only the ids.
            ArrayList<String> playedEpisodes = dbUser.playedPodcastEpisodes.stream().filter((episode) -> {
                return episode.playedDate.after(twoWeeksAgo);
            }).map((episode) -> {
                return episode.id;
            }).collect(Collectors.toCollection(ArrayList::new));

            ArrayList<String> recentlyPublishedEpisodes = extractEpisodeIdentifiers(recentEpisodes(podcast));

            // disjoint is true when the two lists share no id, so a single shared id means
            // "listened". Example: recent episodes [a, b] and recently played [b, x] share b, so
            // this returns true and the badge is hidden.
            return !Collections.disjoint(playedEpisodes, recentlyPublishedEpisodes);
        }

        @RequiresApi(api = Build.VERSION_CODES.N)
        private Boolean hasNewEpisode(Podcast podcast) {
            // Short-circuits: the play history is only checked when the podcast has at least one
            // recent episode.
            return checkForRecentEpisodes(podcast) && !hasListenedTo(podcast);
        }

        @RequiresApi(api = Build.VERSION_CODES.N)
        private void getUser() {
            // Expects a signed-in user, since uid is read from the result directly.
            AuthDataResultModel authModel = AuthenticationManager.getInstance().getAuthenticatedUser();

            FirebaseUserManager.getInstance().getUser(authModel.uid, newDbUser -> {
                dbUser = newDbUser;
                // Runs when the user record arrives and recomputes the badge for the podcast bound
                // at that moment, which may have changed since the holder was built.
                newItemView.setVisibility(hasNewEpisode(podcast) ? View.VISIBLE : View.GONE);
            });

        }
    }
}
