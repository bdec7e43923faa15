/*
 * Robolectric tests that pin the catalogue's rules: search over titles and artists, favourite
 * toggling and storage, tab lookup, ad slots in the hit list, and what playback does when a song
 * ends. Each test begins with Host.start, which resets the app's singletons, so ContentProvider
 * and TabsService are built anew for that test. In getUrls, tabs 1 and 2 hold songs, tab 3 holds
 * search results and tab 5 holds favourites, as the assertions use them. Tests that drive
 * GalleryActivity idle the main looper after each event, so that posted work is done before the
 * asserts run.
 */
package britera.free_dowloads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;
import java.util.stream.Stream;

import britera.free_dowloads.adapters.AdWrapperAdapter;
import britera.free_dowloads.datamodels.SongModel;
import britera.free_dowloads.events.OnFillNativeAdsEvent;
import britera.free_dowloads.events.OnPlayEvent;
import britera.free_dowloads.utils.AppEvents;
import britera.free_dowloads.utils.CommonUtils;
import britera.free_dowloads.utils.TabNames;

@RunWith(RobolectricTestRunner.class)
public class CatalogueRulesTest {

    /**
     * The view type that AdWrapperAdapter reports for an ad slot; the ad tests compare
     * getItemViewType against it.
     */
    private static final int AD = 600;

    private Activity activity;

    /**
     * Resets the host and builds a plain Activity to give ContentProvider a context. The activity
     * is kept in the field because favourites are saved to its preferences, and the favourites
     * test reads them back from there.
     */
    private ContentProvider catalogue() {
        Host.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        return ContentProvider.getInstance(activity);
    }

    @Test
    public void searchMatchesTitleOrArtistAndClears() {
        ContentProvider cp = catalogue();
        SongModel morning = cp.getUrls().get(1).get(0);
        // Makes the song a favourite before the search, so that a copy of it also sits in tab 5;
        // the single hit below shows that this copy is not returned a second time.
        cp.addToFavorite(morning, activity);
        cp.updateFavoriteUrls();

        // The query is padded and mixed in case, so one hit shows that it is trimmed and matched
        // without regard to case.
        List<SongModel> found = cp.searchTracks("  morning LIGHT ");
        assertEquals(1, found.size());
        SongModel copy = found.get(0);
        assertEquals(morning.title, copy.title);
        // A hit is a new object that points back to its source through original, carries
        // isSearchResult and tab 3, and the returned list is the very list stored as tab 3.
        assertNotSame(morning, copy);
        assertSame(morning, copy.original);
        assertTrue(copy.isSearchResult);
        assertEquals(3, copy.tab);
        assertSame(found, cp.getUrls().get(3));

        List<SongModel> byArtist = cp.searchTracks("anna vale");
        // Counts the songs in tabs 1 and 2 whose artist is exactly "Anna Vale"; the lowercase
        // query must find each of them and nothing more.
        long annas = Stream.of(1, 2).flatMap(t -> cp.getUrls().get(t).stream()).filter(s -> s.subtitle.equals("Anna Vale")).count();
        assertTrue(annas > 1);
        assertEquals(annas, byArtist.size());

        // An empty query returns nothing and also empties tab 3, so earlier results do not stay
        // behind.
        assertTrue(cp.searchTracks("").isEmpty());
        assertTrue(cp.getUrls().get(3).isEmpty());
    }

    @Test
    public void favoritesToggleAndSearchCopyIsStoredUnderItsTab() {
        ContentProvider cp = catalogue();
        SongModel song = cp.getUrls().get(2).get(1);
        // favUri is set before adding; getIfFavorite then returns an entry whose uri is this path,
        // and the tab 5 copy keeps it.
        song.favUri = "/files/fav_2_2.wav";
        cp.addToFavorite(song, activity);
        assertTrue(song.isFavorite);
        assertEquals("/files/fav_2_2.wav", cp.getIfFavorite(song, activity).uri);
        cp.updateFavoriteUrls();
        List<SongModel> favorites = cp.getUrls().get(5);
        assertEquals(1, favorites.size());
        assertEquals(song.title, favorites.get(0).title);
        assertEquals("/files/fav_2_2.wav", favorites.get(0).favUri);

        // A second addToFavorite on the same song removes it, so the call toggles.
        cp.addToFavorite(song, activity);
        assertFalse(song.isFavorite);
        assertNull(cp.getIfFavorite(song, activity));

        SongModel copy = cp.searchTracks(song.title).get(0);
        copy.favUri = "/files/fav_2_2.wav";
        // Toggling through a search copy files the favourite under the copy's home tab 2, not
        // under search tab 3. It also marks the original song, and the JSON saved in the
        // "favorites" preference records tab 2.
        cp.addToFavorite(copy, activity);
        assertEquals(2, cp.getIfFavorite(copy, activity).tab);
        assertNotNull(cp.getIfFavorite(song, activity));
        assertTrue(song.isFavorite);
        assertTrue(activity.getPreferences(Activity.MODE_PRIVATE).getString("favorites", "").contains("\"tab\":2"));

        // Toggling the copy again clears the original's flag and its favUri too.
        cp.addToFavorite(copy, activity);
        assertNull(cp.getIfFavorite(song, activity));
        assertFalse(song.isFavorite);
        assertNull(song.favUri);
    }

    @Test
    public void tabsResolveByPositionNameAndId() {
        // Called only to build the singletons that TabsService reads.
        catalogue();
        TabsService tabs = TabsService.inst();
        assertEquals(5, tabs.getCount());
        assertTrue(tabs.getByPosition(3) instanceof MyMusicTab);
        assertSame(tabs.getById(3), tabs.getByName(TabNames.SEARCH_TAB));
        // Ids and positions differ: position 4 is id 5, the favourites tab. An unknown id such as
        // 42 falls back to position 0.
        assertEquals(5, tabs.getIdByPosition(4));
        assertEquals(4, tabs.getPositionByName(TabNames.FAVORITE_TAB));
        assertEquals(0, tabs.getPositionById(42));
        assertEquals(R.string.tab_relax, tabs.getTabTitleStringId(2));
        assertEquals(R.drawable.cover_1, ContentProvider.getInstance(activity).getUrls().get(1).get(0).image_id);
        // getResId answers -1 for a name with no drawable.
        assertEquals(-1, CommonUtils.getResId("no_such_cover", R.drawable.class));
    }

    @Test
    public void adsEveryFifthSlotInPagesOfThirty() {
        Host.start();
        // The full GalleryActivity is needed so that tab 1's list gets its AdWrapperAdapter.
        Robolectric.buildActivity(GalleryActivity.class).setup();
        Host.idle();
        BaseTab hits = TabsService.inst().getById(1);
        RecyclerView list = hits.getRecyclerView();
        AdWrapperAdapter ads = (AdWrapperAdapter) list.getAdapter();

        // The first page has 30 rows, and every fifth row (positions 4, 9, …, 29) is an ad, which
        // leaves 24 songs.
        assertEquals(30, ads.getItemCount());
        for (int p = 0; p < 30; p++)
            assertEquals("slot " + p, p % 5 == 4, ads.getItemViewType(p) == AD);
        // Each pair is {list position, song index}. Position 5 has one ad before it (4), so it
        // shows song 4. Position 13 has two ads before it (4, 9), so it shows song 11. Position 28
        // has five (4 to 24), so it shows song 23.
        for (int[] slot : new int[][]{{5, 4}, {13, 11}, {28, 23}}) {
            RecyclerView.ViewHolder holder = ads.onCreateViewHolder(list, ads.getItemViewType(slot[0]));
            ads.onBindViewHolder(holder, slot[0]);
            assertEquals(hits.adapter.getItem(slot[1]).title,
                    ((TextView) holder.itemView.findViewById(R.id.title)).getText().toString());
        }

        // Loading more grows the list to 35 songs and 8 ads, at 4, 9, …, 39, which makes 43 rows;
        // position 42 comes after the last ad.
        hits.getLoadMoreBtn().performClick();
        Host.idle();
        assertEquals(35 + 8, ads.getItemCount());
        assertEquals(AD, ads.getItemViewType(39));
        assertNotEquals(AD, ads.getItemViewType(42));

        // Ads that arrive after a capped first page is laid out, as AdHelper reports them, keep
        // the count the list was told.
        AdWrapperAdapter later = new AdWrapperAdapter((RecyclerView.Adapter) hits.adapter, list, 4, hits.getActivity(), hits.getLoadMoreBtn());
        // The same song adapter is wrapped anew and installed, so that its ads come only from the
        // event sent below.
        list.setAdapter(later);
        // Lays out the list so that its rows exist before any ad arrives.
        Host.laidOutList(1);
        // told follows the count the list has been given through insert and remove notices,
        // starting from the count the adapter reports now.
        int[] told = {later.getItemCount()};
        later.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int start, int count) {
                told[0] += count;
            }

            @Override
            public void onItemRangeRemoved(int start, int count) {
                told[0] -= count;
            }
        });
        // Ads that arrive late turn slot 4 into an ad, yet the count stays 30 and the notices net
        // to zero, so what the list was told matches the adapter.
        AppEvents.send(new OnFillNativeAdsEvent());
        assertEquals(AD, later.getItemViewType(4));
        assertEquals(30, later.getItemCount());
        assertEquals(30, told[0]);
    }

    @Test
    public void completionAdvancesRepeatsShufflesAndWraps() {
        // Host.start makes every song report 3000 ms, which finishSong relies on to reach the end
        // of a track.
        MusicService service = Host.start();
        GalleryActivity activity = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        Host.idle();
        List<SongModel> relax = ContentProvider.getInstance(activity).getUrls().get(2);
        TextView title = activity.findViewById(R.id.controllersTitle);

        // Plays song 0 of tab 2; when it finishes, the next song, 1, starts.
        AppEvents.send(new OnPlayEvent(0, 2));
        Host.idle();
        assertEquals(0, playing(relax, title));
        finishSong();
        assertEquals(1, playing(relax, title));

        // With looping on, a finished song starts again instead of advancing.
        service.setLooping(true);
        finishSong();
        assertEquals(1, playing(relax, title));
        service.setLooping(false);

        // Song 5 is the tab's last, as the wrap to 0 after it shows.
        AppEvents.send(new OnPlayEvent(5, 2));
        Host.idle();
        finishSong();
        assertEquals(0, playing(relax, title));

        // With shuffle on, the loop allows up to ten completions and passes once a song other than
        // the last is followed by anything but its successor. The last song is left out because
        // its successor would be a wrap anyway.
        service.setRandom(true);
        boolean jumped = false;
        for (int i = 0; i < 10 && !jumped; i++) {
            int before = playing(relax, title);
            finishSong();
            jumped = before < relax.size() - 1 && playing(relax, title) != before + 1;
        }
        assertTrue(jumped);
    }

    /**
     * Finds which song of the tab the bottom panel shows, by matching its title text; it returns
     * -1 if none matches.
     */
    private static int playing(List<SongModel> tab, TextView title) {
        for (int i = 0; i < tab.size(); i++)
            if (tab.get(i).title.contentEquals(title.getText()))
                return i;
        return -1;
    }

    private static void finishSong() {
        // Advancing the clock by 3000 ms reaches the end of the song, as Host gives every song
        // that length; the following idle runs the work that completion posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        Host.idle();
    }
}
