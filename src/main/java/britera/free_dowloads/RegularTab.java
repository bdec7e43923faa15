/*
 * Music list tab whose content is ContentProvider's URL entry for the tab id, shown through a
 * MusicItemsAdapter. The id travels in the fragment arguments, so a tab recreated through the
 * empty constructor reads it back in onCreate; prepareContent rebuilds the adapter the same way.
 */
package britera.free_dowloads;

import android.os.Bundle;

import androidx.annotation.Nullable;

import britera.free_dowloads.adapters.MusicItemsAdapter;

public class RegularTab extends BaseTab {

    private int position;
    private int id;

    public RegularTab() {
    }

    public RegularTab(int id, int position) {
        this.position = position;
        this.id = id;
        setArguments(idArguments(id));
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        id = requireArguments().getInt("id");
        adapter = new MusicItemsAdapter(ContentProvider.getInstance(getActivity()).getUrls().get(getTabId()), getActivity());
        adapter.setCurrentTab(getTabId());
    }


    @Override
    protected int getTabId() {
        return id;
    }


    @Override
    void prepareContent() {
        adapter = new MusicItemsAdapter(ContentProvider.getInstance(getActivity()).getUrls().get(getTabId()), getActivity());
        adapter.setCurrentTab(getTabId());
    }
}
