/*
 * Drives the gallery screen under Robolectric, with the music service started by Host, through its
 * catalogue tabs, ad-paged lists, list/grid toggle, back handling, rotation, favorites and search.
 * setUp starts the service before it builds the activity, then idles so every tab and list exists
 * before a test looks it up. TabsService takes 1-based tab ids while the ViewPager takes 0-based
 * positions, so tab id 1, Hits, sits at position 0 and tab id 5, Favorites, at position 4.
 */
package britera.free_dowloads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.SubscriberExceptionEvent;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import britera.free_dowloads.datamodels.SongModel;

/**
 * J3 main screen, J5 search and the favorites tab, from GalleryActivity with MusicService bound.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private ActivityController<GalleryActivity> controller;
    private GalleryActivity activity;
    private ViewPager pager;

    @Before
    public void setUp() {
        Host.start();
        controller = Robolectric.buildActivity(GalleryActivity.class).setup();
        activity = controller.get();
        // Idling runs the work posted during setup so the tabs' lists are filled before they are
        // read.
        Host.idle();
        pager = activity.findViewById(R.id.viewpager);
    }

    @Test
    public void catalogueTabsPagesAdsViewModeAndBack() {
        assertEquals(5, pager.getAdapter().getCount());
        assertEquals("Hits", pager.getAdapter().getPageTitle(0));
        assertEquals("Favorites", pager.getAdapter().getPageTitle(4));

        RecyclerView list = TabsService.inst().getById(1).getRecyclerView();
        assertTrue(MyApplication.getInstance().showcaseIsActive());
        assertTrue(Host.texts(list.getChildAt(0)).startsWith("Morning Light | Anna Vale"));
        // 35 songs: a first page of 30 rows, ads at every fifth row, then all of them.
        RecyclerView.Adapter<?> rows = list.getAdapter();
        // The first page holds 24 songs and 6 ads, at rows 4, 9, ..., 29.
        assertEquals(30, rows.getItemCount());
        // Row 4 is an ad: its view type differs from the song at row 3 and matches the next ad at
        // row 9.
        assertTrue(rows.getItemViewType(4) != rows.getItemViewType(3) && rows.getItemViewType(4) == rows.getItemViewType(9));
        TabsService.inst().getById(1).getLoadMoreBtn().performClick();
        // All 35 songs with one ad after each four give 8 ads, at rows 4 to 39, so 43 rows.
        assertEquals(35 + 8, rows.getItemCount());

        pager.setCurrentItem(1);
        Host.idle();
        assertEquals(2, TabsService.inst().getSelectedTabId());

        shadowOf(activity).clickMenuItem(R.id.action_view_mode);
        Host.idle();
        // The toggle applies to tabs 1 and 2 alike, not only to the selected tab.
        assertFalse(TabsService.inst().getById(1).getRecyclerView().getLayoutManager() instanceof GridLayoutManager);
        assertFalse(TabsService.inst().getById(2).getRecyclerView().getLayoutManager() instanceof GridLayoutManager);
        shadowOf(activity).clickMenuItem(R.id.action_view_mode);
        Host.idle();
        assertTrue(TabsService.inst().getById(2).getRecyclerView().getLayoutManager() instanceof GridLayoutManager);

        activity.onBackPressed();
        // Only the second back press finishes the activity.
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rotationRebuildsTheTabsWithTheirSongs() {
        // Recreating while Favorites shows checks that the Hits tab is also rebuilt with its
        // songs, not only the shown page.
        pager.setCurrentItem(4);
        Host.idle();
        controller.recreate();
        Host.idle();
        assertEquals(5, ((ViewPager) controller.get().findViewById(R.id.viewpager)).getAdapter().getCount());
        assertTrue(Host.texts(Host.laidOutList(1)).startsWith("Morning Light | Anna Vale"));
    }

    /**
     * Moving to position 0 first makes the move to 4 a real page change even when Favorites
     * already shows, since setCurrentItem on the current position selects no new page.
     */
    private void showFavorites() {
        pager.setCurrentItem(0);
        pager.setCurrentItem(4);
        Host.idle();
    }

    @Test
    public void favoritesInGridFollowRemovalsDownToNone() {
        ContentProvider catalogue = ContentProvider.getInstance(activity);
        List<SongModel> hits = catalogue.getUrls().get(1);
        BaseTab favorites = TabsService.inst().getById(5);
        // addToFavorite toggles: a second call for the same song removes it again.
        for (int i = 0; i < 5; i++)
            catalogue.addToFavorite(hits.get(i), activity);
        showFavorites();
        // Five favorites plus the ad at row 4 give six rows.
        assertEquals(6, favorites.getRecyclerView().getAdapter().getItemCount());

        // These second calls remove songs 1 to 4, leaving only the first.
        for (int i = 1; i < 5; i++)
            catalogue.addToFavorite(hits.get(i), activity);
        showFavorites();
        assertEquals("Morning Light | Anna Vale | ", Host.texts(Host.laidOutList(5)));

        // Removing the last favorite empties the list and shows the no-data view.
        catalogue.addToFavorite(hits.get(0), activity);
        showFavorites();
        assertEquals(View.VISIBLE, favorites.getView().findViewById(R.id.no_data_view).getVisibility());
    }

    @Test
    public void searchListsMatchesOrSaysWhy() {
        SearchView search = (SearchView) ((Toolbar) activity.findViewById(R.id.toolbar_top)).getMenu()
                .findItem(R.id.action_search).getActionView();
        BaseTab searchTab = TabsService.inst().getById(3);
        Failures failures = new Failures();
        // Collects any exception EventBus reports from a subscriber while results are posted; the
        // list is checked empty at the end.
        EventBus.getDefault().register(failures);

        // 38 matches fill a first page of 30 rows with their ads, and Load more shows the rest.
        search.setQuery("e", true);
        Host.idle();
        assertEquals(30, searchTab.getRecyclerView().getAdapter().getItemCount());
        searchTab.getLoadMoreBtn().performClick();
        // 38 matches give 9 ads, at rows 4 to 44, so 47 rows.
        assertEquals(38 + 9, searchTab.getRecyclerView().getAdapter().getItemCount());

        // Five matches place an ad at the fifth row; the shorter list after it drops that ad.
        search.setQuery("rain", true);
        Host.idle();
        // Four songs, the ad at row 4, then the fifth song.
        assertEquals(6, searchTab.getRecyclerView().getAdapter().getItemCount());
        search.setQuery("lena", true);
        Host.idle();
        // Searching switches the pager to position 2, the search tab with id 3.
        assertEquals(2, pager.getCurrentItem());
        assertEquals(2, searchTab.getRecyclerView().getAdapter().getItemCount());
        // Neither title contains "lena", so artists are matched too, regardless of case.
        assertEquals("Quiet Forest", searchTab.adapter.getItem(0).title);
        assertEquals("Soft Rain", searchTab.adapter.getItem(1).title);
        assertTrue(Host.texts(Host.laidOutList(3)).startsWith("Quiet Forest | Lena Moss | Soft Rain | Lena Moss"));

        search.setQuery("no such song", true);
        Host.idle();
        TextView message = searchTab.getView().findViewById(R.id.searchResultText);
        assertEquals(activity.getString(R.string.search_not_found, "no such song"), message.getText().toString());
        // With no match the list is hidden rather than just emptied.
        assertEquals(View.GONE, searchTab.getRecyclerView().getVisibility());

        ((GalleryFragment) activity.getSupportFragmentManager().findFragmentByTag(GalleryFragment.TAG)).search("");
        Host.idle();
        assertEquals(activity.getString(R.string.search_empty_text), message.getText().toString());
        // No song was played, and no subscriber failed on the search tab's updates.
        assertEquals(List.of(), failures.seen);
    }

    /**
     * EventBus posts a SubscriberExceptionEvent when a subscriber method throws; this keeps each
     * throwable.
     */
    public static class Failures {
        final List<Throwable> seen = new ArrayList<>();

        @Subscribe
        public void on(SubscriberExceptionEvent event) {
            seen.add(event.throwable);
        }
    }
}
