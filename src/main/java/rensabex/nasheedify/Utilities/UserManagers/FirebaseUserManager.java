/*
 * Wraps Firestore reads and writes for user documents and the catalogue collections, plus a Volley
 * HTTP call that turns a podcast id into a full Podcast. Reads deliver their results through
 * single-method callback interfaces. Batch getters start one read per id, each completing a
 * CompletableFuture, then join them with allOf, so the callback runs once after the last read. The
 * list keeps input order, except for the episode getters, which sort by publishing date. Episode
 * lookups go through getPodcast, which first needs the podcast's Firestore document before it
 * issues the HTTP request.
 */
package rensabex.nasheedify.Utilities.UserManagers;

import android.content.Context;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;

import rensabex.nasheedify.Model.Album;
import rensabex.nasheedify.Model.Artist;
import rensabex.nasheedify.Model.AuthDataResultModel;
import rensabex.nasheedify.Model.DBHomeView;
import rensabex.nasheedify.Model.DBPodcast;
import rensabex.nasheedify.Model.DBUser;
import rensabex.nasheedify.Model.Nasheed;
import rensabex.nasheedify.Model.Playlist;
import rensabex.nasheedify.Model.Podcast.Podcast;
import rensabex.nasheedify.Model.Podcast.PodcastEpisode;
import rensabex.nasheedify.Model.Tag;
import rensabex.nasheedify.Utilities.NetworkUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

public class FirebaseUserManager {

    /**
     * The default Firestore instance, so every object from getInstance talks to the same database.
     */
    private FirebaseFirestore db = FirebaseFirestore.getInstance();

    /**
     * Each reference only names a path; no read or write happens until get, set or update is
     * called on it.
     */
    public CollectionReference userCollection = db.collection("users");
    public CollectionReference metadataCollection = db.collection("metadata");
    public CollectionReference nasheedCollection = db.collection("nasheeds");
    public CollectionReference artistsCollection = db.collection("artists");
    public CollectionReference podcastsCollection = db.collection("podcasts");
    public CollectionReference albumsCollection = db.collection("albums");
    public CollectionReference playlistsCollection = db.collection("playlists");

    /**
     * Builds a fresh object per call, which is cheap since it only holds path references.
     */
    public static FirebaseUserManager getInstance() {
        return new FirebaseUserManager();
    }

    public static boolean isConnected(Context context) {
        return NetworkUtil.isConnected(context);
    }

    /**
     * Builds the users/{id} reference; the document does not have to exist for the reference to be
     * made.
     */
    public DocumentReference userDocument(String id) {
        return userCollection.document(id);
    }

    /**
     * Each callback type below carries one value back once an asynchronous read ends; none of them
     * carries an error.
     */
    public interface FirestoreStringCallback {
        void onCallback(String result);
    }

    public interface FirestoreIntegerCallback {
        void onCallback(int playlistCount);
    }

    public interface FirestoreBooleanCallback {
        void onCallback(boolean result);
    }

    public interface FirestoreDBUserCallback {
        void onCallback(DBUser dbUser);
    }

    public interface FirestoreDBHomeViewCallback {
        void onCallback(DBHomeView homeView);
    }

    public interface FirestorePodcastsCallback {
        void onCallback(ArrayList<Podcast> result);
    }

    public interface FirestoreNasheedsCallback {
        void onCallback(ArrayList<Nasheed> result);
    }

    public interface FirestoreNasheedCallback {
        void onCallback(Nasheed result);
    }

    public interface FirestorePlaylistCallback {
        void onCallback(Playlist result);
    }

    public interface FirestoreArtistCallback {
        void onCallback(Artist result);
    }

    public interface FirestoreAlbumCallback {
        void onCallback(Album result);
    }

    public interface FirestoreDBPodcastCallback {
        void onCallback(DBPodcast result);
    }

    public interface FirestorePodcastCallback {
        void onCallback(Podcast result);
    }

    public interface FirestorePodcastEpisodeCallback {
        void onCallback(PodcastEpisode result);
    }

    public interface FirestorePlaylistsCallback {
        void onCallback(ArrayList<Playlist> result);
    }
    public interface FirestoreDBPodcastsCallback {
        void onCallback(ArrayList<DBPodcast> result);
    }

    public interface FirestorePodcastEpisodesCallback {
        void onCallback(ArrayList<PodcastEpisode> result);
    }

    public interface FirestoreAlbumsCallback {
        void onCallback(ArrayList<Album> result);
    }

    public interface FirestoreArtistsCallback {
        void onCallback(ArrayList<Artist> result);
    }

    /**
     * Reads users/{id} once. completion gets true only when the read succeeds and the document
     * exists, and false for both a missing document and a failed read, so those two cases look the
     * same to the caller.
     */
    public boolean documentExists(String id, FirestoreBooleanCallback completion) {
        userDocument(id).get().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                DocumentSnapshot document = task.getResult();
                if (document != null) {
                    completion.onCallback(document.exists());
                } else {
                    completion.onCallback(false);
                }
            } else {
                completion.onCallback(false);
            }
        });
        return false;
    }

    /**
     * Writes a full user document keyed by the auth uid, with every list field empty and
     * date_created filled in by the server clock. set replaces anything already at that path, so
     * running this for an existing user resets all of their lists.
     */
    public void createNewUser(AuthDataResultModel authDataResultModel, String name, String email, DBUser.Gender gender, Date dob) {
        // A single list object is shared by every array field; it is only serialized here, never
        // mutated.
        ArrayList emptyArray = new ArrayList();
        Map documentData = new HashMap();
        documentData.put("id", authDataResultModel.uid);
        documentData.put("name", name);
        documentData.put("email", email);
        documentData.put("profile_picture", "");
        documentData.put("podcast_notifications", emptyArray);
        documentData.put("date_created", FieldValue.serverTimestamp());
        documentData.put("device_tokens", emptyArray);
        documentData.put("downloaded_nasheeds", emptyArray);
        documentData.put("downloaded_podcast_episodes", emptyArray);
        documentData.put("followed_artists", emptyArray);
        documentData.put("followed_podcasts", emptyArray);
        documentData.put("liked_nasheeds", emptyArray);
        documentData.put("liked_podcast_episodes", emptyArray);
        documentData.put("played_nasheeds", emptyArray);
        documentData.put("played_podcast_episodes", emptyArray);
        documentData.put("saved_albums", emptyArray);
        documentData.put("saved_playlists", emptyArray);
        documentData.put("send_podcast_notifications", true);

        if (email != null && email != "") {
            documentData.put("email", email);
        }

        // A photo URL from the sign-in result replaces the empty profile_picture default.
        if (authDataResultModel.photoURL != null) {
            documentData.put("profile_picture", authDataResultModel.photoURL);
        }

        userDocument(authDataResultModel.uid).set(documentData);
    }

    /**
     * Firestore update fails on the server when users/{id} does not exist, and none of these small
     * setters observe the result.
     */
    public void toggleSendNotification(DBUser dbUser, Boolean state) {
        userDocument(dbUser.id).update("send_podcast_notifications", state);
    }

    public void turnOffSendNotification(DBUser currentUser) {
        userDocument(currentUser.id).update("send_podcast_notifications",false);
    }

    public void updateUserProfilePicture(String uid, String url) {
        userDocument(uid).update("profile_picture", url);
    }

    /**
     * Only a successful read reaches completion, and a failed one never calls back. For a missing
     * document, getData is null and that null is what DBUser.init receives.
     */
    public void getUser(String id, FirestoreDBUserCallback completion) {
        userDocument(id).get().addOnSuccessListener(
                result -> {
                    completion.onCallback(DBUser.init(result.getData()));
                }
        );
    }

    /**
     * arrayUnion adds the token only if it is absent, so registering the same device twice leaves
     * one entry.
     */
    public void updateDeviceTokenString(String uid, String deviceToken) {
        userDocument(uid).update("device_tokens", FieldValue.arrayUnion(deviceToken));
    }

    /**
     * Reads metadata/home_view once; a failed read produces no callback.
     */
    public void getHomeData(FirestoreDBHomeViewCallback completion) {
        metadataCollection.document("home_view").get().addOnSuccessListener(
                result -> {
                    if (!result.exists()) return; // no home_view document: nothing to show
                    DBHomeView homeView = DBHomeView.init(result.getData());
                    completion.onCallback(homeView);
        });

    }

    public void updateUserName(String uid, String name) {
        userDocument(uid).update("name", name);
    }

    /**
     * The Firebase Auth email change and the Firestore write are sent independently and neither
     * waits for the other, so one can succeed while the other fails.
     */
    public void updateUserEmail(String uid, String email) {
        FirebaseAuth.getInstance().getCurrentUser().updateEmail(email);
        userCollection.document(uid).update("email", email);
    }

    public void addListenerForUser(String id, FirestoreDBUserCallback firestoreDBUserCallback) {
        // The callback runs once with the current document and again after every later change to
        // it.
        userCollection.document(id).addSnapshotListener(
                (value, error) -> {
                    // On an error, such as permission denied after sign-out, there is no snapshot.
                    if (error != null) return;
                    firestoreDBUserCallback.onCallback(DBUser.init(value.getData()));
        });
    }

    /**
     * Fetches each id through getPodcast and returns the podcasts in the order of podcastIds. With
     * an empty list, allOf is already complete, so completion gets an empty list at once on the
     * calling thread. If any getPodcast never answers (null context, failed Firestore read, HTTP
     * or parse error), completion never runs.
     */
    public void getPodcastsWithId(ArrayList<String> podcastIds, Context context, FirestorePodcastsCallback completion) {
        ArrayList<CompletableFuture<Podcast>> futures = new ArrayList<CompletableFuture<Podcast>>();
        for (String podcastId : podcastIds) {
            CompletableFuture<Podcast> future = new CompletableFuture<>();
            getPodcast(podcastId, context, podcast -> {
                future.complete(podcast);
            });
            futures.add(future);
        }
        CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).thenRun(() -> {
            ArrayList<Podcast> result = futures.stream()
                    .map(CompletableFuture::join)
                    .collect(Collectors.toCollection(ArrayList::new));
            completion.onCallback(result);
        });
    }

    /**
     * Same flow as getPodcastsWithId, taking each id from a DBPodcast entry.
     */
    public void getPodcasts(ArrayList<DBPodcast> podcasts, Context context, FirestorePodcastsCallback completion) {
        ArrayList<CompletableFuture<Podcast>> futures = new ArrayList<CompletableFuture<Podcast>>();
        for (DBPodcast podcast : podcasts) {
            CompletableFuture<Podcast> future = new CompletableFuture<>();
            getPodcast(podcast.id, context, fetchedPodcast -> {
                future.complete(fetchedPodcast);
            });
            futures.add(future);
        }
        CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).thenRun(() -> {
            ArrayList<Podcast> result = futures.stream()
                    .map(CompletableFuture::join)
                    .collect(Collectors.toCollection(ArrayList::new));
            completion.onCallback(result);
        });
    }

    /**
     * Queries nasheeds whose tags array contains the tag id. Each future is completed as soon as
     * it is created, so allOf is already done and completion runs immediately in the success
     * listener, with nasheeds in query order. A failed query gives no callback.
     */
    public void getNasheedFrom(Tag tag, FirestoreNasheedsCallback completion) {
        nasheedCollection.whereArrayContains("tags", tag.id).get().addOnSuccessListener(result -> {
            ArrayList<CompletableFuture<Nasheed>> futures = new ArrayList<CompletableFuture<Nasheed>>();
            for (QueryDocumentSnapshot document : result) {
                CompletableFuture<Nasheed> future = new CompletableFuture<>();
                future.complete(Nasheed.init(document.getData()));
                futures.add(future);
            }
            CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).thenRun(() -> {
                ArrayList<Nasheed> nasheeds = futures.stream()
                        .map(CompletableFuture::join)
                        .collect(Collectors.toCollection(ArrayList::new));
                completion.onCallback(nasheeds);
            });
        });
    }

    /**
     * Same pattern as the tag query, but matching artist_id exactly.
     */
    public void getNasheedFrom(Artist artist, FirestoreNasheedsCallback completion) {
        nasheedCollection.whereEqualTo("artist_id", artist.id).get().addOnSuccessListener(result -> {
            ArrayList<CompletableFuture<Nasheed>> futures = new ArrayList<CompletableFuture<Nasheed>>();
            for (QueryDocumentSnapshot document : result) {
                CompletableFuture<Nasheed> future = new CompletableFuture<>();
                future.complete(Nasheed.init(document.getData()));
                futures.add(future);
            }
            CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).thenRun(() -> {
                ArrayList<Nasheed> nasheeds = futures.stream()
                        .map(CompletableFuture::join)
                        .collect(Collectors.toCollection(ArrayList::new));
                completion.onCallback(nasheeds);
            });
        });
    }

    /**
     * This getter and the three below read a single document and call back only on success; a
     * missing document hands null data to the model's init.
     */
    public void getNasheed(String id, FirestoreNasheedCallback completion) {
        nasheedCollection.document(id).get().addOnSuccessListener(result -> {
            completion.onCallback(Nasheed.init(result.getData()));
        });
    }

    public void getPlaylist(String id, FirestorePlaylistCallback completion) {
        playlistsCollection.document(id).get().addOnSuccessListener(result -> {
            completion.onCallback(Playlist.init(result.getData()));
        });
    }

    public void getArtist(String id, FirestoreArtistCallback completion) {
        artistsCollection.document(id).get().addOnSuccessListener(result -> {
            completion.onCallback(Artist.init(result.getData()));
        });
    }

    public void getAlbum(String id, FirestoreAlbumCallback completion) {
        albumsCollection.document(id).get().addOnSuccessListener(result -> {
            completion.onCallback(Album.init(result.getData()));
        });
    }

    /**
     * Works in two steps: read podcasts/{podcastId} from Firestore, then GET the podcast JSON over
     * HTTP. A null context returns without calling back, and the HTTP request is sent only after
     * the Firestore read succeeds.
     */
    public void getPodcast(String podcastId, Context context, FirestorePodcastCallback completion) {
        if (context == null) {
            return;
        }
        getDBPodcast(podcastId, podcast -> {
            // The API's base URL is a setting (system property "podcast.api.url").
            String url = System.getProperty("podcast.api.url", "https://api.audio-app.example/podcast/") + podcastId;
            // A new Volley queue is created for every call and stopped once its answer is in.
            RequestQueue queue = Volley.newRequestQueue(context);
            JsonObjectRequest jsonObjectRequest =
                    new JsonObjectRequest(Request.Method.GET, url, null,
                            response -> {
                                // The queue is stopped before parsing so that it is released even
                                // when parsing throws.
                                queue.stop();
                                // The try also wraps completion, so an exception thrown by the
                                // caller's callback, such as an episode lookup that finds nothing,
                                // lands here too and shows the same toast.
                                try {
                                    Podcast returnedPodcast = Podcast.init(response);
                                    completion.onCallback(returnedPodcast);
                                } catch (Exception e) {
                                    System.out.println(e);
                                    Toast.makeText(context, "Failed to Get Podcast", Toast.LENGTH_LONG).show();
                                }
                            }, error -> {
                                // The callback is not invoked; the failure is shown as a toast.
                                queue.stop();
                                Toast.makeText(context, "Failed to Get Podcast", Toast.LENGTH_LONG).show();
                            });

            // Volley delivers both the response and the error listener on the main thread.
            queue.add(jsonObjectRequest);
        });
    }

    /**
     * Calls back only on a successful read; DBPodcast.init gets null data when the document is
     * missing.
     */
    public void getDBPodcast(String podcastId, FirestoreDBPodcastCallback completion) {
        podcastsCollection.document(podcastId).get().addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
            @Override
            public void onSuccess(DocumentSnapshot result) {
                completion.onCallback(DBPodcast.init(result.getData()));
            }
        });
    }

    public void getPodcastEpisode(String podcastId, String episodeId, Context context, FirestorePodcastEpisodeCallback completion) {
        getPodcast(podcastId, context, podcast -> {
            // findFirst().get() throws NoSuchElementException when no episode has episodeId.
            // Because this runs inside getPodcast's try, the user sees the failure toast and
            // completion is not called.
            PodcastEpisode episode = podcast.episodes.stream().filter(podcastEpisode -> Objects.equals(podcastEpisode.id, episodeId)).findFirst().get();
            completion.onCallback(episode);
        });
    }

    /**
     * Keeps the order of podcastIds; the callback runs once every read is in.
     */
    public void getDBPodcasts(ArrayList<String> podcastIds, FirestoreDBPodcastsCallback completion) {
        ArrayList<CompletableFuture<DBPodcast>> futures = new ArrayList<>();
        for (String podcastId : podcastIds) {
            CompletableFuture<DBPodcast> future = new CompletableFuture<>();
            // With no failure listener, a failed read leaves its future pending, so completion
            // never runs.
            podcastsCollection.document(podcastId).get().addOnSuccessListener(podcastSnap -> future.complete(DBPodcast.init(podcastSnap.getData())));
            futures.add(future);
        }
        CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).thenRun(() -> {
            ArrayList<DBPodcast> podcasts = futures.stream()
                    .map(CompletableFuture::join)
                    .collect(Collectors.toCollection(ArrayList::new));
            completion.onCallback(podcasts);
        });
    }

    public void getPlaylists(ArrayList<String> playlistIds, FirestorePlaylistsCallback completion) {
        ArrayList<CompletableFuture<Playlist>> futures = new ArrayList<CompletableFuture<Playlist>>();
        for (String id : playlistIds) {
            CompletableFuture<Playlist> future = new CompletableFuture<>();
            DocumentReference playlistDocument = playlistsCollection.document(id);
            playlistDocument.get().addOnSuccessListener(result -> {
                Playlist playlist = Playlist.init(result.getData());
                future.complete(playlist);
            }).addOnFailureListener(future::completeExceptionally);
            futures.add(future);
        }
        CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).thenRun(() -> {
            ArrayList<Playlist> playlists = futures.stream()
                    .map(CompletableFuture::join)
                    .collect(Collectors.toCollection(ArrayList::new));
            completion.onCallback(playlists);
        });
    }

    /**
     * Keeps the first DBPodcast for each id and drops later ones, preserving input order: ids [a,
     * b, a, c] give [a, b, c]. Each step rescans every entry kept so far, so the cost grows with
     * the square of the list length.
     */
    public void removeDuplicateFeeds(ArrayList<DBPodcast> unfilteredDBPodcasts, FirestoreDBPodcastsCallback firestoreDBPodcastsCallback) {
        ArrayList<CompletableFuture<DBPodcast>> futures = new ArrayList<>();

        for (DBPodcast podcast : unfilteredDBPodcasts) {
            CompletableFuture<DBPodcast> future = new CompletableFuture<>();
            ArrayList<String> filteredPodcasts = futures.stream().map(filteredPodcastFuture -> {
                try {
                    // Every kept future was completed before it was added, so get returns
                    // immediately without blocking.
                    return filteredPodcastFuture.get().id;
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }).collect(Collectors.toCollection(ArrayList::new));

            // Only completed futures are kept, so duplicates are dropped
            if (!filteredPodcasts.contains(podcast.id)) {
                future.complete(podcast);
                futures.add(future);
            }
        }

        // All futures are already complete, so the callback runs before this method returns, on
        // the caller's thread.
        CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).thenRun(() -> {
            ArrayList<DBPodcast> podcasts = futures.stream().map(CompletableFuture::join).collect(Collectors.toCollection(ArrayList::new));
            firestoreDBPodcastsCallback.onCallback(podcasts);
        });

    }

    /**
     * Resolves each saved entry by fetching its whole podcast through getPodcast, one Firestore
     * read and one HTTP request per entry, even when entries share a podcast. A saved episode
     * missing from its podcast throws inside getPodcast's try, which shows a toast and leaves that
     * future pending, so completion never runs.
     */
    public void getSavedPodcastEpisodes(ArrayList<DBUser.SavedPodcastEpisode> savedPodcastEpisodes, Context context, FirestorePodcastEpisodesCallback completion) {
        ArrayList<CompletableFuture<PodcastEpisode>> futures = new ArrayList<>();
        for (DBUser.SavedPodcastEpisode savedPodcastEpisode : savedPodcastEpisodes) {
            CompletableFuture<PodcastEpisode> future = new CompletableFuture<>();
            getPodcast(savedPodcastEpisode.podcastId, context, (Podcast podcast) -> {
                PodcastEpisode episode = podcast.episodes.stream().filter(podcastEpisode -> Objects.equals(podcastEpisode.id, savedPodcastEpisode.id)).findFirst().get();
                future.complete(episode);
            });
            futures.add(future);
        }
        CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).thenRun(() -> {
            ArrayList<PodcastEpisode> episodes = futures.stream()
                    .map(CompletableFuture::join)
                    .sorted(Comparator.comparing(PodcastEpisode::getPublishingDate))
                    .collect(Collectors.toCollection(ArrayList::new));
            completion.onCallback(episodes);
        });
    }

    /**
     * Same per-entry podcast fetch, episode lookup and date sort as getSavedPodcastEpisodes,
     * driven by the played entries.
     */
    public void getPlayedPodcastEpisodes(ArrayList<DBUser.PlayedPodcastEpisode> playedPodcastEpisodes, Context context, FirestorePodcastEpisodesCallback completion) {
        ArrayList<CompletableFuture<PodcastEpisode>> futures = new ArrayList<>();
        for (DBUser.PlayedPodcastEpisode playedPodcastEpisode : playedPodcastEpisodes) {
            CompletableFuture<PodcastEpisode> future = new CompletableFuture<>();
            getPodcast(playedPodcastEpisode.podcastId, context, (Podcast podcast) -> {
                PodcastEpisode episode = podcast.episodes.stream().filter(podcastEpisode -> Objects.equals(podcastEpisode.id, playedPodcastEpisode.id)).findFirst().get();
                future.complete(episode);
            });
            futures.add(future);
        }
        CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).thenRun(() -> {
            ArrayList<PodcastEpisode> episodes = futures.stream()
                    .map(CompletableFuture::join)
                    .sorted(Comparator.comparing(PodcastEpisode::getPublishingDate))
                    .collect(Collectors.toCollection(ArrayList::new));
            completion.onCallback(episodes);
        });
    }

    /**
     * Same settle-then-join pattern as getPlaylists: albums follow the order of ids, and any
     * failed read means no callback.
     */
    public void getAlbums(ArrayList<String> ids, FirestoreAlbumsCallback completion) {
        ArrayList<CompletableFuture<Album>> futures = new ArrayList<CompletableFuture<Album>>();
        for (String id : ids) {
            CompletableFuture<Album> future = new CompletableFuture<>();
            albumsCollection.document(id).get().addOnSuccessListener(result -> {
                Album album = Album.init(result.getData());
                future.complete(album);
            }).addOnFailureListener(exception -> {
                future.completeExceptionally(exception);
            });
            futures.add(future);
        }
        CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).thenRun(() -> {
            ArrayList<Album> albums = futures.stream()
                    .map(CompletableFuture::join)
                    .collect(Collectors.toCollection(ArrayList::new));
            completion.onCallback(albums);
        });
    }

    /**
     * Nasheed version of the same pattern; an empty ids list calls back at once with an empty
     * list.
     */
    public void getNasheeds(ArrayList<String> ids, FirestoreNasheedsCallback completion) {
        ArrayList<CompletableFuture<Nasheed>> futures = new ArrayList<CompletableFuture<Nasheed>>();
        for (String id : ids) {
            CompletableFuture<Nasheed> future = new CompletableFuture<>();
            nasheedCollection.document(id).get().addOnSuccessListener(result -> {
                future.complete(Nasheed.init(result.getData()));
            }).addOnFailureListener(exception -> {
                future.completeExceptionally(exception);
            });
            futures.add(future);
        }
        CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).thenRun(() -> {
            ArrayList<Nasheed> nasheeds = futures.stream()
                    .map(CompletableFuture::join)
                    .collect(Collectors.toCollection(ArrayList::new));
            completion.onCallback(nasheeds);
        });
    }

    /**
     * Artist version of the same pattern: order follows ids, and a single failed read suppresses
     * the callback for the whole batch.
     */
    public void getArtists(ArrayList<String> ids, FirestoreArtistsCallback completion) {
        ArrayList<CompletableFuture<Artist>> futures = new ArrayList<CompletableFuture<Artist>>();
        for (String id : ids) {
            CompletableFuture<Artist> future = new CompletableFuture<>();
            artistsCollection.document(id).get().addOnSuccessListener(result -> {
                future.complete(Artist.init(result.getData()));
            }).addOnFailureListener(exception -> {
                future.completeExceptionally(exception);
            });
            futures.add(future);
        }
        CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).thenRun(() -> {
            ArrayList<Artist> artists = futures.stream()
                    .map(CompletableFuture::join)
                    .collect(Collectors.toCollection(ArrayList::new));
            completion.onCallback(artists);
        });
    }
}
