/*
 * Tab showing search results for the app-wide search text, fetched from ContentProvider and shown
 * in a grid through a MusicItemsAdapter. With no results it shows a no-data panel instead, worded
 * as not found when a search text exists and as an empty prompt otherwise. onCreate runs the first
 * search and onCreateView sets which view is visible. prepareContent repeats both for a new query
 * and posts an OnSearchTabUpdateEvent.
 */
package britera.free_dowloads;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

import britera.free_dowloads.adapters.MusicItemsAdapter;
import britera.free_dowloads.datamodels.SongModel;
import britera.free_dowloads.events.OnSearchTabUpdateEvent;
import britera.free_dowloads.utils.AppEvents;

public class SearchTab extends BaseTab {

    private int position;
    private int id;

    private List<SongModel> songModelList;

    public SearchTab() {
    }

    public SearchTab(int id, int position) {
        this.position = position;
        this.id = id;
        // The id goes into the arguments so that a tab recreated through the empty constructor
        // still finds it in onCreate.
        setArguments(idArguments(id));
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Visibility depends on songModelList, which onCreate has already filled, since onCreate
        // runs before onCreateView.
        View v = super.onCreateView(inflater, container, savedInstanceState);
        if (v != null) {
            View searchNoData = v.findViewById(R.id.search_no_data_view);
            TextView searchResultText = searchNoData.findViewById(R.id.searchResultText);
            if (songModelList != null && songModelList.size() > 0) {
                searchNoData.setVisibility(View.GONE);
                v.findViewById(R.id.grid).setVisibility(View.VISIBLE);
            } else {
                if (MyApplication.getInstance().searchText != null && !MyApplication.getInstance().searchText.isEmpty()) {
                    searchResultText.setText(getString(R.string.search_not_found, MyApplication.getInstance().searchText));
                    searchNoData.setVisibility(View.VISIBLE);
                    v.findViewById(R.id.grid).setVisibility(View.GONE);
                } else {
                    searchResultText.setText(R.string.search_empty_text);
                    searchNoData.setVisibility(View.VISIBLE);
                    v.findViewById(R.id.grid).setVisibility(View.GONE);
                }
            }
        }
        return v;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        id = requireArguments().getInt("id");
        // The search runs only when no results are held yet, so a tab that already has results
        // keeps them.
        if (songModelList == null || songModelList.isEmpty()) {
            songModelList = ContentProvider.getInstance(getActivity()).searchTracks(MyApplication.getInstance().searchText);
        }

        adapter = new MusicItemsAdapter(songModelList, getActivity());
        adapter.setCurrentTab(getTabId());
    }

    @Override
    protected int getTabId() {
        return id;
    }

    @Override
    void prepareContent() {
        // Re-runs the search with the current text, then, if the view exists, sets the panel and
        // grid visibility as onCreateView does.
        songModelList = ContentProvider.getInstance(getActivity()).searchTracks(MyApplication.getInstance().searchText);
        View v = getView();
        if (v != null) {
            View searchNoData = v.findViewById(R.id.search_no_data_view);
            TextView searchResultText = searchNoData.findViewById(R.id.searchResultText);
            if (songModelList != null && songModelList.size() > 0) {
                searchNoData.setVisibility(View.GONE);
                v.findViewById(R.id.grid).setVisibility(View.VISIBLE);
            } else {
                if (MyApplication.getInstance().searchText != null && !MyApplication.getInstance().searchText.isEmpty()) {
                    searchResultText.setText(getString(R.string.search_not_found, MyApplication.getInstance().searchText));
                    searchNoData.setVisibility(View.VISIBLE);
                    v.findViewById(R.id.grid).setVisibility(View.GONE);
                } else {
                    searchResultText.setText(R.string.search_empty_text);
                    searchNoData.setVisibility(View.VISIBLE);
                    v.findViewById(R.id.grid).setVisibility(View.GONE);
                }
            }
        }
        AppEvents.send(new OnSearchTabUpdateEvent());
        // The adapter is refilled only when results exist; for an empty result it keeps its
        // previous items while the grid is hidden above.
        if (songModelList != null && songModelList.size() > 0) {
            adapter.clearItems();
            adapter.setItems(songModelList);
            adapter.notifyDataSetChanged();
        }
    }
}
