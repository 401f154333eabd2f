/*
 * Builds the home tab from one home-data fetch as two vertical lists, one of nasheed sections and
 * one of podcast sections. The section lists are fields created with the fragment. The views and
 * adapters are wired in onViewCreated, before any data arrives. The single fetch callback appends
 * both kinds of section and refreshes each adapter, so both lists fill at the same moment.
 */
package rensabex.nasheedify.MainView;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import rensabex.nasheedify.Model.DBHomeView;
import rensabex.nasheedify.R;
import rensabex.nasheedify.RecyclerViews.DBHome.Nasheed.DBHomeNasheedRecyclerViewAdapter;
import rensabex.nasheedify.RecyclerViews.DBHome.Podcast.DBHomePodcastRecyclerViewAdapter;
import rensabex.nasheedify.Utilities.UserManagers.FirebaseUserManager;

import java.util.ArrayList;

/**
 * Home tab: the titled nasheed sections and podcast sections of the home_view document, each
 * section loading its own horizontal row.
 */
public class HomeFragment extends Fragment {

    RecyclerView nasheedSectionsRecyclerView;
    RecyclerView podcastSectionsRecyclerView;
    DBHomeNasheedRecyclerViewAdapter nasheedSectionsAdapter;
    DBHomePodcastRecyclerViewAdapter podcastSectionsAdapter;

    /**
     * Created with the fragment so both adapters can be built over them before the fetch returns;
     * the callback fills them in place.
     */
    ArrayList<DBHomeView.DBNasheedsData> nasheedSections = new ArrayList<>();
    ArrayList<DBHomeView.DBPodcastsData> podcastSections = new ArrayList<>();

    /**
     * Android recreates fragments through a public no-argument constructor, so this one must stay.
     */
    public HomeFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment machinery adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        nasheedSectionsRecyclerView = v.findViewById(R.id.nasheedSectionsRecyclerView);
        podcastSectionsRecyclerView = v.findViewById(R.id.podcastSectionsRecyclerView);

        nasheedSectionsAdapter = new DBHomeNasheedRecyclerViewAdapter(nasheedSections, getContext());
        nasheedSectionsRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        nasheedSectionsRecyclerView.setAdapter(nasheedSectionsAdapter);

        podcastSectionsAdapter = new DBHomePodcastRecyclerViewAdapter(podcastSections, getContext());
        podcastSectionsRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        podcastSectionsRecyclerView.setAdapter(podcastSectionsAdapter);

        // One callback feeds both adapters; a failed or empty fetch leaves both lists empty.
        FirebaseUserManager.getInstance().getHomeData(homeView -> {
            nasheedSections.addAll(homeView.nasheeds);
            nasheedSectionsAdapter.notifyDataSetChanged();
            podcastSections.addAll(homeView.podcasts);
            podcastSectionsAdapter.notifyDataSetChanged();
        });
    }
}
