/*
 * Hosts the main screen: a ViewPager whose pages are the tab fragments TabsService holds, plus the
 * reactions to app-wide events that touch more than one tab. It subscribes to AppEvents for its
 * whole life, from onCreate to onDestroy, not only while its view exists. Track start and finish
 * events move the bottom panel, the seek bar and the playing row of the event's own tab. The
 * notification's favorite action downloads a local copy before marking the song, and the
 * free-premium timer events rewrite the toolbar button. Menu items persist the view mode and
 * broadcast it to every tab.
 */
package britera.free_dowloads;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.Locale;

import britera.free_dowloads.datamodels.SongModel;
import britera.free_dowloads.events.OnEqShowEvent;
import britera.free_dowloads.events.OnFavResultEvent;
import britera.free_dowloads.events.OnFreePremiumExpiredEvent;
import britera.free_dowloads.events.OnFreePremiumTimerTickEvent;
import britera.free_dowloads.events.OnNotificationFavActionEvent;
import britera.free_dowloads.events.OnPremiumClickEvent;
import britera.free_dowloads.events.OnTrackFinishEvent;
import britera.free_dowloads.events.OnTrackStartEvent;
import britera.free_dowloads.events.OnViewModeChangeEvent;
import britera.free_dowloads.interfaces.OnAdRemove;
import britera.free_dowloads.utils.AdHelper;
import britera.free_dowloads.utils.AppEvents;
import britera.free_dowloads.utils.AppmetricaEventsHelper;
import britera.free_dowloads.utils.BottomPanelController;
import britera.free_dowloads.utils.DownloadHelper;
import britera.free_dowloads.utils.MainPageChangeListener;
import britera.free_dowloads.utils.PersistantStorage;
import britera.free_dowloads.utils.TabNames;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The main screen: a pager of TabsService's tabs, the bottom player panel, the options menu and
 * the premium button in the toolbar.
 */
public class GalleryFragment extends Fragment implements OnAdRemove {

    public static final String TAG = "GalleryFragment";

    /**
     * Set in onCreateView; search moves it to the search tab.
     */
    private ViewPager viewPager;
    /**
     * A view in the activity's toolbar, not in this fragment's layout, so it is looked up through
     * the activity once the fragment's view exists.
     */
    private TextView donateBtn;

    public static GalleryFragment newInstance() {
        return new GalleryFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call, onCreateOptionsMenu and onOptionsItemSelected are never called for
        // this fragment.
        setHasOptionsMenu(true);
        AppEvents.register(this);
    }

    @Override
    public void onDestroy() {
        AppEvents.unregister(this);
        super.onDestroy();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_gallery, container, false);
        // Loads data.json and with it the tabs, before the pager asks for them.
        ContentProvider.getInstance(getActivity());
        viewPager = view.findViewById(R.id.viewpager);
        // Tab fragments belong to the child fragment manager. FragmentPagerAdapter reuses the
        // fragment it finds by tag for a page and calls getItem only when there is none.
        viewPager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {
            @NonNull
            @Override
            public Fragment getItem(int position) {
                return TabsService.inst().getByPosition(position);
            }

            @Override
            public int getCount() {
                return TabsService.inst().getCount();
            }

            @Override
            public CharSequence getPageTitle(int position) {
                // The position is mapped to a tab id, the id to a string resource, and the
                // resource to text.
                return getString(TabsService.inst().getTabTitleStringId(TabsService.inst().getIdByPosition(position)));
            }
        });
        viewPager.addOnPageChangeListener(new MainPageChangeListener());
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Runs on every page change, including the one that search makes.
                AdHelper.getInstance().showInterstitialAd(0);
                // The cast holds only while the tab registered under FAVORITE_TAB is a
                // FavoriteTab. The refresh runs only when that tab is the page now selected and it
                // reports stale data.
                FavoriteTab favoriteTab = (FavoriteTab) TabsService.inst().getByName(TabNames.FAVORITE_TAB);
                if (TabsService.inst().getByPosition(position) == favoriteTab && favoriteTab.needUpdate())
                    favoriteTab.prepareContent();
            }
        });
        // Seeds the selected id from the pager's current item, which BaseTab.showHints compares
        // against before any page-change callback has fired.
        TabsService.inst().setSelectedTabId(TabsService.inst().getIdByPosition(viewPager.getCurrentItem()));
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Needs the activity's views, so it waits until this fragment's view is created.
        BottomPanelController.inst().init(requireActivity());
        donateBtn = requireActivity().findViewById(R.id.donate_btn);
        donateBtn.setOnClickListener(v -> AppEvents.send(new OnPremiumClickEvent()));

        // The last song played is set up again, paused, so the notification can start it.
        int tabId = PersistantStorage.getPropertyInt("current_playing_tab");
        // -1 marks that nothing was saved.
        if (tabId != -1)
            MyApplication.getInstance().musicSrv.setupSavedState(PersistantStorage.getPropertyInt("current_playing_pos"), tabId);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.menu_main, menu);
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                search(query);
                // Returning false leaves the SearchView's own submit handling to run as well.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Nothing happens while typing; only a submitted query searches.
                return false;
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_view_mode) {
            // Example: a stored false (grid) becomes true and is saved, and the event carries
            // isGrid false, so every tab switches to a list.
            boolean list = !PersistantStorage.getProperty("viewModeList");
            PersistantStorage.addProperty("viewModeList", list);
            AppEvents.send(new OnViewModeChangeEvent(!list));
        } else if (id == R.id.action_equalizer) {
            AppEvents.send(new OnEqShowEvent());
        } else if (id == R.id.action_settings) {
            startActivity(new Intent(getActivity(), SettingsActivity.class));
        } else {
            // Items not handled here go to the default, which reports them as not consumed.
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Shows the search tab with the songs matching text.
     */
    void search(String text) {
        // Stored before the page switch and the refresh, in that order.
        MyApplication.getInstance().searchText = text;
        // Changing the page fires onPageSelected, and with it an interstitial, when the search tab
        // was not already shown.
        viewPager.setCurrentItem(TabsService.inst().getPositionByName(TabNames.SEARCH_TAB));
        TabsService.inst().getByName(TabNames.SEARCH_TAB).prepareContent();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTrackStart(OnTrackStartEvent event) {
        // The song and the tab come from the event's tab id, not from the selected page, so a song
        // playing on another tab still updates that tab's rows.
        SongModel item = SongsController.inst().getByIndexInTab(event.getPosition(), event.getTab_id());
        BaseTab tab = TabsService.inst().getById(event.getTab_id());
        BottomPanelController.inst().show(item, tab, event.getPosition(), event.getTab_id());
        BottomPanelController.inst().initSeek(event.getDuration());
        MyApplication.getInstance().musicSrv.setCurrentPlayTab(event.getTab_id());
        TabsService.inst().setPlayingTabId(event.getTab_id());
        // Marks the started row as playing; onTrackFinish clears it with false.
        tab.adapter.updateVH(event.getPosition(), event.getTab_id(), true);
        PersistantStorage.triggerForRateDialog(getActivity());
        AdHelper.getInstance().showInterstitialAd(1);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTrackFinish(OnTrackFinishEvent event) {
        TabsService.inst().getById(event.getTab_id()).adapter.updateVH(event.getPosition(), event.getTab_id(), false);
        // The panel stays shown; only the seek bar is reset.
        BottomPanelController.inst().resetSeek();
    }

    /**
     * The notification's heart: adds the song to the favorites with a local copy, or removes it,
     * as the row's heart does.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNotificationFavAction(OnNotificationFavActionEvent event) {
        SongModel model = event.getSongModel();
        MusicService musicSrv = MyApplication.getInstance().musicSrv;
        if (model.isFavorite) {
            // The local path is dropped before the toggle, so the removed song carries none.
            model.favUri = null;
            toggleFavorite(model);
            return;
        }
        // The flag set here is cleared on success and on failure alike.
        musicSrv.putInFavStatusAndUpdate(true);
        // Takes the name after the last slash: ".../songs/2_3.wav" gives "2_3.wav". With no slash,
        // lastIndexOf is -1 and the whole string is used.
        String name = model.sound_url.substring(model.sound_url.lastIndexOf('/') + 1);
        new DownloadHelper().downloadFavoriteMusic(model.sound_url, name, new DownloadHelper.DownloadFavoriteMusicListener() {
            @Override
            public void downloadSuccess(String filePath) {
                // Set before the toggle so that the saved favorite points at the downloaded copy.
                model.favUri = filePath;
                toggleFavorite(model);
                // Reported only on success; a failed download leaves the song as it was.
                AppmetricaEventsHelper.favoriteEventReport(model.tab, model.id);
                musicSrv.putInFavStatusAndUpdate(false);
            }

            @Override
            public void downloadFailed() {
                musicSrv.putInFavStatusAndUpdate(false);
            }
        }, requireActivity());
    }

    private void toggleFavorite(SongModel model) {
        ContentProvider.getInstance(getActivity()).addToFavorite(model, getActivity());
        // isFavorite is read after addToFavorite has run.
        AppEvents.send(new OnFavResultEvent(true, model.isFavorite));
        // Tells the song's own tab that its data changed, which may not be the tab on screen.
        TabsService.inst().onTabDataChange(model.tab);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFreePremiumTick(OnFreePremiumTimerTickEvent event) {
        // Converts milliseconds to whole minutes, shown as hours:minutes. For example, 5,400,000
        // ms is 90 minutes and shows "1:30"; anything under a minute shows "0:00".
        long minutes = event.getTime() / 60_000;
        donateBtn.setText(String.format(Locale.getDefault(), "%d:%02d", minutes / 60, minutes % 60));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFreePremiumExpired(OnFreePremiumExpiredEvent event) {
        donateBtn.setText(R.string.donate);
    }

    /**
     * After a purchase the lists no longer leave room for the banner.
     */
    @Override
    public void onAdRemove() {
        requireActivity().findViewById(R.id.adBannerView).setVisibility(View.GONE);
        // Walks every tab by position so that each list and its more button drop the banner
        // margin.
        for (int i = 0; i < TabsService.inst().getCount(); i++) {
            BaseTab tab = TabsService.inst().getByPosition(i);
            BottomPanelController.inst().updateMargins(tab.getRecyclerView(), tab.getLoadMoreBtn());
        }
    }
}
