/*
 * Shows every Tag value as a card in a two-column grid and narrows them as the user types. Each
 * text change runs filter over the full tags list, which nothing here modifies, so deleting
 * characters widens the result again. Only the adapter receives the narrowed copy, through
 * setFilteredList.
 */
package rensabex.nasheedify.MainView;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import rensabex.nasheedify.Model.Tag;
import rensabex.nasheedify.R;
import rensabex.nasheedify.RecyclerViews.SearchTagCategoryRecyclerViewAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.stream.Collectors;

/**
 * Search tab: every tag category as a card; the text typed in the search field keeps the tags
 * whose display name contains it (case ignored).
 */
public class SearchFragment extends Fragment {

    EditText searchField;
    RecyclerView recyclerView;
    SearchTagCategoryRecyclerViewAdapter adapter;
    /**
     * The master list of all enum constants; filtering always starts from it, never from an
     * earlier result.
     */
    ArrayList<Tag> tags = new ArrayList<>(Arrays.asList(Tag.values()));

    public SearchFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_search, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        searchField = v.findViewById(R.id.searchField);
        recyclerView = v.findViewById(R.id.recyclerView);

        adapter = new SearchTagCategoryRecyclerViewAdapter(tags, getContext());
        // Two cards per row.
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 2));
        recyclerView.setAdapter(adapter);

        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only afterTextChanged acts, so the filter runs once per edit on the whole field
                // text; the other two callbacks are left empty.
                filter(s.toString());
            }
        });
    }

    /**
     * An empty text keeps every tag.
     */
    private void filter(String text) {
        // Both sides are trimmed or lower-cased with Locale.ROOT, so the match does not depend on
        // the device language; for example, typed "  DEF " becomes "def" and keeps a tag named
        // "Abc Def".
        String wanted = text.trim().toLowerCase(Locale.ROOT);
        ArrayList<Tag> filteredList = tags.stream()
                .filter(tag -> tag.name.toLowerCase(Locale.ROOT).contains(wanted))
                .collect(Collectors.toCollection(ArrayList::new));
        // Each call hands the adapter a new list, and the master list is left untouched.
        adapter.setFilteredList(filteredList);
    }
}
