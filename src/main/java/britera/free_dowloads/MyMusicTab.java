/*
 * Fragment tab that lists local music items in a RecyclerView, either as a grid or as a list, with
 * its adapter wrapped in AdWrapperAdapter. onCreate restores the tab id from its arguments and
 * builds a MusicLocalItemsAdapter from the ContentProvider entry at that id. onCreateView then
 * inflates the view and picks a layout from the stored "viewModeList" flag. View-mode events
 * rebuild the layout, and rotation changes the grid span. Both setup methods wrap the adapter
 * field, so onCreate or prepareContent must have set it first.
 */
package britera.free_dowloads;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import britera.free_dowloads.adapters.AdWrapperAdapter;
import britera.free_dowloads.adapters.MusicLocalItemsAdapter;
import britera.free_dowloads.events.OnViewModeChangeEvent;
import britera.free_dowloads.utils.CommonUtils;
import britera.free_dowloads.utils.PersistantStorage;
import britera.free_dowloads.utils.WrapContentGridLayoutManager;
import britera.free_dowloads.utils.WrapContentLinearLayoutManager;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MyMusicTab extends BaseTab {

    private int position;
    private int id;
    /**
     * Replaced on every setup call; onConfigurationChanged only acts on it while it is a grid.
     */
    private RecyclerView.LayoutManager manager;
    private View currentFragmentView;

    /**
     * No-argument constructor the system uses when it recreates the fragment; id then comes back
     * from the arguments in onCreate.
     */
    public MyMusicTab() {
    }

    /**
     * id selects the content list and tab index through getTabId; position is stored but not
     * read here.
     */
    public MyMusicTab(int id, int position) {
        this.position = position;
        this.id = id;
        // Stored in the arguments so the id survives recreation; onCreate reads it back under
        // "id".
        setArguments(idArguments(id));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Span is 2 in portrait and 3 in any other orientation; list layouts are left alone.
        if (manager instanceof GridLayoutManager) {
            int spanCount = 3;
            if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
                spanCount = 2;
            else
                spanCount = 3;
            ((GridLayoutManager)manager).setSpanCount(spanCount);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        currentFragmentView = inflater.inflate(R.layout.grid_tab, container,false);
        recyclerView = currentFragmentView.findViewById(R.id.grid);
        loadMoreButton = currentFragmentView.findViewById(R.id.button_load_more);
        // A true flag means list here, while OnViewModeChangeEvent.isGrid uses true for grid.
        boolean viewMode = PersistantStorage.getProperty("viewModeList");
        if (viewMode)
            setupLinearLayout();
        else
            setupGridLayout();
        return currentFragmentView;
    }

    @Override
    protected void setupGridLayout() {
        int spanCount = 3;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
            spanCount = 2;
        else
            spanCount = 3;
        manager = new WrapContentGridLayoutManager(currentFragmentView.getContext(), spanCount);
        recyclerView.setLayoutManager(manager);
        // Copies the current params so only the bottom margin changes: 55 passed through
        // CommonUtils.dpToPx, or 0 when ads are disabled.
        FrameLayout.LayoutParams newParams = new FrameLayout.LayoutParams(recyclerView.getLayoutParams());
        float adSize = 55;
        // Without an attached activity the copied margin is kept unchanged.
        if (getActivity() != null) {
            newParams.bottomMargin =
                    CommonUtils.dpToPx(getActivity(), MyApplication.getInstance().adDisabled ? 0 : adSize);
        }
        recyclerView.setLayoutParams(newParams);
        recyclerView.requestLayout();
        // A new wrapper is built on each setup around the same adapter field; it also receives the
        // load-more button.
        AdWrapperAdapter adsAdapter = new AdWrapperAdapter((RecyclerView.Adapter)adapter, recyclerView, 4, getActivity(), loadMoreButton);
        recyclerView.setAdapter(adsAdapter);
    }

    @Override
    protected void setupLinearLayout() {
        manager = new WrapContentLinearLayoutManager(currentFragmentView.getContext());
        recyclerView.setLayoutManager(manager);
        FrameLayout.LayoutParams newParams = new FrameLayout.LayoutParams(recyclerView.getLayoutParams());
        float adSize = 55;
        if (getActivity() != null) {
            newParams.bottomMargin =
                    CommonUtils.dpToPx(getActivity(), MyApplication.getInstance().adDisabled ? 0 : adSize);
        }
        recyclerView.setLayoutParams(newParams);
        recyclerView.requestLayout();
        AdWrapperAdapter adsAdapter = new AdWrapperAdapter((RecyclerView.Adapter)adapter, recyclerView, 4, getActivity(), loadMoreButton);
        recyclerView.setAdapter(adsAdapter);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @Override
    public void onViewModeChange(OnViewModeChangeEvent event) {
        boolean viewMode = event.isGrid();
        if (viewMode)
            setupGridLayout();
        else
            setupLinearLayout();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both constructors end up with the same id here, since the value is always taken from the
        // arguments.
        id = requireArguments().getInt("id");
        // The tab id indexes the ContentProvider URL list, so it must be a valid index into that
        // list.
        adapter = new MusicLocalItemsAdapter(ContentProvider.getInstance(getActivity()).getUrls().get(getTabId()), getActivity());
        adapter.setCurrentTab(getTabId());
    }

    @Override
    protected int getTabId() {
        return id;
    }

    @Override
    void prepareContent() {
        // Rebuilds the adapter the same way onCreate does; nothing here sets it on recyclerView,
        // which only happens when a setup method wraps it.
        adapter = new MusicLocalItemsAdapter(ContentProvider.getInstance(getActivity()).getUrls().get(getTabId()), getActivity());
        adapter.setCurrentTab(getTabId());
    }
}
