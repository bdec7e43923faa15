/*
 * Shows one tab's songs in a RecyclerView and handles the row actions every tab shares: download,
 * share and the storage permission check. A subclass must set adapter before onCreateView runs.
 * That method gives the adapter a download listener and then wraps it in an AdWrapperAdapter
 * through setupLayout. The layout starts from the stored viewModeList flag and later follows
 * OnViewModeChangeEvent, which arrives over AppEvents only between onViewCreated and
 * onDestroyView. After the first layout pass, showHints points the first-run hints at the top row
 * of the tab that is on screen.
 */
package britera.free_dowloads;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import britera.free_dowloads.adapters.AdWrapperAdapter;
import britera.free_dowloads.datamodels.SongModel;
import britera.free_dowloads.events.OnViewModeChangeEvent;
import britera.free_dowloads.interfaces.MusicItemsAdapterInterface;
import britera.free_dowloads.utils.AppEvents;
import britera.free_dowloads.utils.AppmetricaEventsHelper;
import britera.free_dowloads.utils.BottomPanelController;
import britera.free_dowloads.utils.CommonUtils;
import britera.free_dowloads.utils.DownloadMusicHandler;
import britera.free_dowloads.utils.DownloadingTarget;
import britera.free_dowloads.utils.PersistantStorage;
import britera.free_dowloads.utils.WrapContentGridLayoutManager;
import britera.free_dowloads.utils.WrapContentLinearLayoutManager;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * A tab of the main screen: a list or grid of songs (with ads mixed in) and the row actions that
 * all tabs share. Subclasses create the adapter in onCreate, keyed by getTabId.
 */
public abstract class BaseTab extends Fragment {

    /**
     * Request code sent with the storage request. The request goes through the activity, so the
     * activity's permission callback receives the answer, not this fragment's.
     */
    private static final int PERMISSION_REQUEST_STORAGE = 121;

    /**
     * Must be non-null before onCreateView runs, since that method sets its download listener; the
     * row positions that initiateDownload and initiateShare receive are looked up in it.
     */
    public MusicItemsAdapterInterface adapter;
    /**
     * Both views stay null until onCreateView, so the getters return null for a tab whose view was
     * never created.
     */
    protected RecyclerView recyclerView;
    protected Button loadMoreButton;

    protected abstract int getTabId();

    abstract void prepareContent();

    /**
     * Keeps the tab id in the arguments, where a tab that Android rebuilds with its empty
     * constructor finds it again in onCreate.
     */
    static Bundle idArguments(int id) {
        Bundle args = new Bundle();
        args.putInt("id", id);
        return args;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.grid_tab, container, false);
        recyclerView = view.findViewById(R.id.grid);
        loadMoreButton = view.findViewById(R.id.button_load_more);
        // The listener ignores the song it is passed and looks the song up again by position,
        // always with the MUSIC target.
        adapter.setDownloadClickListener((position, songModel) -> initiateDownload(position, DownloadingTarget.MUSIC));
        // A stored true means list mode; a grid is the default otherwise.
        if (PersistantStorage.getProperty("viewModeList"))
            setupLinearLayout();
        else
            setupGridLayout();
        BottomPanelController.inst().setRecyclerViewIfNull(recyclerView);
        BottomPanelController.inst().setLoadMoreBtnIfNull(loadMoreButton);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Registered with the view and unregistered in onDestroyView, so view-mode events only
        // reach a tab whose views exist.
        AppEvents.register(this);
        // Posted so it runs after the list has laid out its first rows; before that the child
        // count is zero and showHints returns at once.
        recyclerView.post(this::showHints);
    }

    @Override
    public void onDestroyView() {
        AppEvents.unregister(this);
        super.onDestroyView();
    }

    protected void setupGridLayout() {
        // Two columns in portrait; landscape and any other orientation get three.
        int spanCount = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? 2 : 3;
        setupLayout(new WrapContentGridLayoutManager(recyclerView.getContext(), spanCount));
    }

    protected void setupLinearLayout() {
        setupLayout(new WrapContentLinearLayoutManager(recyclerView.getContext()));
    }

    /**
     * Leaves room for the 55 dp banner unless ads are disabled, under the list and the more button,
     * and wraps the adapter so ads take every fifth row.
     */
    private void setupLayout(RecyclerView.LayoutManager manager) {
        recyclerView.setLayoutManager(manager);
        // A new params object copied from the current one, so setLayoutParams sees a change and
        // lays the list out again; the cast expects the list to sit in a FrameLayout.
        FrameLayout.LayoutParams newParams = new FrameLayout.LayoutParams(recyclerView.getLayoutParams());
        if (getActivity() != null) {
            // Example: at density 2.0 the 55 dp margin is 110 px. With no activity attached, the
            // margin copied from the old params stays.
            newParams.bottomMargin = CommonUtils.dpToPx(getActivity(), MyApplication.getInstance().adDisabled ? 0 : 55);
        }
        recyclerView.setLayoutParams(newParams);
        ((FrameLayout.LayoutParams) loadMoreButton.getLayoutParams()).bottomMargin = newParams.bottomMargin;
        // A new wrapper on each call, so switching modes rebinds every row from scratch.
        recyclerView.setAdapter(new AdWrapperAdapter((RecyclerView.Adapter) adapter, recyclerView, 4, getActivity(), loadMoreButton));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onViewModeChange(OnViewModeChangeEvent event) {
        // GalleryFragment sends isGrid as the negation of the list flag it has just stored, so
        // every tab agrees with viewModeList.
        if (event.isGrid())
            setupGridLayout();
        else
            setupLinearLayout();
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    public Button getLoadMoreBtn() {
        return loadMoreButton;
    }

    /**
     * Asks for the storage permissions a download needs, unless they are granted.
     */
    public void initiateCheckPermission() {
        // Only the write permission is checked; when it is granted nothing is asked, not even
        // read.
        if (ActivityCompat.checkSelfPermission(requireActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(requireActivity(),
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                    PERMISSION_REQUEST_STORAGE);
        }
    }

    public void initiateDownload(int position, DownloadingTarget target) {
        // The handler is built for what its constructor does; no reference to it is kept.
        new DownloadMusicHandler(requireActivity(), target, adapter.getItem(position));
    }

    public void initiateShare(int position) {
        SongModel song = adapter.getItem(position);
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_SUBJECT, song.title);
        // Example: title "Rain", subtitle "Band" and url "u" give "Rain - Band", with "u" on the
        // next line.
        share.putExtra(Intent.EXTRA_TEXT, song.title + " - " + song.subtitle + "\n" + song.sound_url);
        startActivity(Intent.createChooser(share, getString(R.string.share_via)));
        // Reported as soon as the chooser opens, whether or not an app is picked.
        AppmetricaEventsHelper.shareEventReport();
    }

    /**
     * On the shown tab, points the download and favorite hints at the first row.
     */
    private void showHints() {
        // Hints are shown only when the fragment is attached, when this tab is the one TabsService
        // reports as selected, and when at least one row is laid out.
        if (getActivity() == null || TabsService.inst().getSelectedTabId() != getTabId() || recyclerView.getChildCount() == 0)
            return;
        // The top visible row. If it has no download or favorite view, as an ad row may not,
        // findViewById gives null and that hint is skipped.
        View row = recyclerView.getChildAt(0);
        View download = row.findViewById(R.id.downloadButton);
        View favorite = row.findViewById(R.id.favorite_item);
        if (download != null)
            MyApplication.getInstance().createShowcase(getActivity(), download, MyApplication.ShowcaseType.DOWNLOAD);
        if (favorite != null)
            MyApplication.getInstance().createShowcase(getActivity(), favorite, MyApplication.ShowcaseType.FAVORITE);
    }
}
