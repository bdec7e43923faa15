/*
 * Fragment that shows favorite songs, switching between an empty-state view and a grid. onCreate
 * reads the tab id from the arguments and binds the adapter to that tab's list in the provider
 * map. needUpdate rebuilds the favorites in the provider and compares SongsController's list with
 * the one shown. prepareContent then reloads the list from SongsController and refreshes the
 * adapter.
 */
package britera.free_dowloads;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

import britera.free_dowloads.adapters.MusicItemsAdapter;
import britera.free_dowloads.datamodels.SongModel;

/**
 * Tab showing favorite songs; getTabId is the key into the song map.
 */
public class FavoriteTab extends BaseTab {

    private int position;
    private int id;

    private List<SongModel> songModelList;


    public FavoriteTab() {
    }

    /**
     * onCreate reads the id back from the arguments under the key "id".
     */
    public FavoriteTab(int id, int position) {
        this.position = position;
        this.id = id;
        setArguments(idArguments(id));
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // songModelList is already set here, because onCreate runs before onCreateView.
        View v = super.onCreateView(inflater, container, savedInstanceState);


        if (songModelList != null && songModelList.size() > 0) {
            v.findViewById(R.id.no_data_view).setVisibility(View.GONE);
            v.findViewById(R.id.grid).setVisibility(View.VISIBLE);
        } else {
            v.findViewById(R.id.no_data_view).setVisibility(View.VISIBLE);
            v.findViewById(R.id.grid).setVisibility(View.GONE);
        }

        return v;
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        id = requireArguments().getInt("id");

        songModelList = ContentProvider.getInstance(getActivity()).getUrls().get(getTabId());

        adapter = new MusicItemsAdapter(ContentProvider.getInstance(getActivity()).getUrls().get(getTabId()), getActivity());
        adapter.setCurrentTab(getTabId());
    }

    @Override
    protected int getTabId() {
        return id;
    }

    /**
     * Rebuilds the provider's favorites first, then reports a change. Returns false when the
     * fragment has no activity, and true when the controller has no list or its size differs.
     */
    public boolean needUpdate() {
        if (getActivity() == null)
            return false;

        ContentProvider.getInstance(getActivity()).updateFavoriteUrls();

        List<SongModel> view = SongsController.inst().getListByTab(getTabId());

        if (view == null)
            return true;


        if (view.size() != songModelList.size())
            return true;

        // Cheap checksum: sum of id plus tab per song. Equal sizes with different songs can still
        // sum equal, e.g. ids 1 and 4 versus 2 and 3 in one tab, so the songs are compared too.
        int gen1 = 0;
        int gen2 = 0;

        for (SongModel model : view) {
            gen1 = gen1 + model.id + model.tab;
        }

        for (SongModel model : songModelList) {
            gen2 = gen2 + model.id + model.tab;
        }

        return gen1 != gen2 || !view.equals(songModelList);
    }

    @Override
    void prepareContent() {
        // Uses getView, so it may only run once the view has been created.
        songModelList = SongsController.inst().getListByTab(getTabId());

        if (songModelList != null && songModelList.size() > 0) {
            getView().findViewById(R.id.no_data_view).setVisibility(View.GONE);
            getView().findViewById(R.id.grid).setVisibility(View.VISIBLE);
        } else {
            getView().findViewById(R.id.no_data_view).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.grid).setVisibility(View.GONE);
        }

        // Clearing before setting makes the adapter hold exactly the new list before it redraws.
        adapter.clearItems();
        adapter.setItems(songModelList);
        adapter.notifyDataSetChanged();
    }

}
