/*
 * Loads a bundled JSON asset once into item, language and tab lists, then builds a map from tab id
 * to song list. The search tab starts empty, the favorite tab comes from the activity's private
 * preferences, the device music tab comes from the media store, and regular tabs come from asset
 * items with a matching tab. The same map instance is passed to SongsController.init and is later
 * changed in place by search and favorite calls. Favorites are stored twice: as JSON in
 * preferences and in the favoriteItems cache, which addToFavorite refreshes on every toggle.
 */
package britera.free_dowloads;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.google.gson.Gson;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import britera.free_dowloads.datamodels.FavoriteItem;
import britera.free_dowloads.datamodels.FavoriteWrapper;
import britera.free_dowloads.datamodels.ItemObject;
import britera.free_dowloads.datamodels.LngItem;
import britera.free_dowloads.datamodels.SongModel;
import britera.free_dowloads.datamodels.TabItem;
import britera.free_dowloads.utils.CommonUtils;
import britera.free_dowloads.utils.TabNames;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContentProvider {

	/**
	 * Created on the first getInstance call and reused afterwards; the context given to later
	 * calls is ignored.
	 */
	private static ContentProvider instance;

	private List<LngItem> lngItemList;
	private List<ItemObject> itemObjectList;
	private List<TabItem> tabItems;
	private List<FavoriteItem> favoriteItems;

	/**
	 * Keys are the ids from tabs_data; each value is the song list that tab displays.
	 */
	private HashMap<Integer, List<SongModel>> urls;
	private boolean urlsWithoutAds;

	private String filename = "data.json";

	private ContentProvider(Context context) {
		loadJSONFromAssets(context);
		generateContent(context);
	}

	public static ContentProvider getInstance(Context context) {
		if (instance == null) {
			instance = new ContentProvider(context);
		}
		return instance;
	}

	public List<LngItem> getLngItemList() {
		return lngItemList;
	}

	/**
	 * Matches case-insensitively on the trimmed title or subtitle, so "Rock" finds " rock anthem
	 * ". Each match is a copy marked as a search result with its tab set to the search tab id. The
	 * result list replaces the previous search list in the map. Null or empty text stores and
	 * returns an empty list.
	 */
	public List<SongModel> searchTracks(String searchText) {
		List<SongModel> searchResult = new ArrayList<>();

		if (searchText == null || searchText.isEmpty()) {
			//making empty list for return
			urls.put(TabsService.inst().getIdByName(TabNames.SEARCH_TAB), searchResult);
			return searchResult;
		}

		// Music, search and favorite tabs are skipped, so each asset song is found once, from its
		// regular tab.
		for (Map.Entry<Integer, List<SongModel>> k : urls.entrySet()) {

			if (k.getKey() == TabsService.inst().getIdByName(TabNames.MY_MUSIC_TAB))
				continue;

			if (k.getKey() == TabsService.inst().getIdByName(TabNames.SEARCH_TAB))
				continue;

			if (k.getKey() == TabsService.inst().getIdByName(TabNames.FAVORITE_TAB))
				continue;

			List<SongModel> list = k.getValue();
			for (SongModel model : list) {
				if (model.title.trim().toLowerCase().contains(searchText.trim().toLowerCase()) || model.subtitle.trim().toLowerCase().contains(searchText.trim().toLowerCase())) {
					SongModel fromSearch = new SongModel(model);
					fromSearch.isSearchResult = true;
					fromSearch.tab = TabsService.inst().getIdByName(TabNames.SEARCH_TAB);
					searchResult.add(fromSearch);
				}
			}
		}

		urls.put(TabsService.inst().getIdByName(TabNames.SEARCH_TAB), searchResult);

		return searchResult;
	}

	/**
	 * Returns the provider's own map, not a copy, so callers that change its lists change provider
	 * state.
	 */
	public Map<Integer, List<SongModel>> getUrls() {

		if (MyApplication.getInstance().adDisabled && !urlsWithoutAds) {
			for (Map.Entry<Integer, List<SongModel>> k : urls.entrySet()) {
				ListIterator<SongModel> iterator = k.getValue().listIterator();
				while (iterator.hasNext()) {
					SongModel m = iterator.next();
				}
			}

			// The flag limits the ad-disabled pass to one run per instance.
			urlsWithoutAds = true;
		}
		return urls;
	}

	/**
	 * Any read or parse error, including a missing items_data, lngs_data or tabs_data array,
	 * becomes a RuntimeException naming the file, so construction fails.
	 */
	private void loadJSONFromAssets(Context context) {
		try {
			itemObjectList = new ArrayList<>();
			lngItemList = new ArrayList<>();
			tabItems = new ArrayList<>();

			InputStream is = context.getAssets().open(filename);
			int size = is.available();
			byte[] buffer = new byte[size];
			is.read(buffer);
			is.close();
			String json = new String(buffer, "UTF-8");
			JSONObject obj = new JSONObject(json);

			JSONArray m_jArry = obj.getJSONArray("items_data");
			Gson gson = new Gson();
			for (int i = 0; i < m_jArry.length(); i++) {
				JSONObject jo_inside = m_jArry.getJSONObject(i);
				itemObjectList.add(gson.fromJson(jo_inside.toString(), ItemObject.class));
			}

			JSONArray lngs_data = obj.getJSONArray("lngs_data");
			for (int i = 0; i < lngs_data.length(); i++) {
				JSONObject jo_inside = lngs_data.getJSONObject(i);
				lngItemList.add(gson.fromJson(jo_inside.toString(), LngItem.class));
			}

			JSONArray tabs_data = obj.getJSONArray("tabs_data");
			for (int i = 0; i < tabs_data.length(); i++) {
				JSONObject jo_inside = tabs_data.getJSONObject(i);
				tabItems.add(gson.fromJson(jo_inside.toString(), TabItem.class));
				// Called after each tab is added, so the last call receives the complete tab list.
				TabsService.inst().loadTabs(tabItems);
			}

		} catch (Exception ex) {
			ex.printStackTrace();
			throw new RuntimeException("ERROR IN JSON FILE " + filename);
		}
	}

	/**
	 * Titles and authors are two concatenated parts, e.g. "Summer" and " Night" give "Summer
	 * Night". The image name and the R.drawable class are passed to CommonUtils.getResId.
	 */
	private List<SongModel> getContentByTab(int tab) {
		List<SongModel> tabContents = new ArrayList<>();

		for (ItemObject item : itemObjectList) {
			if (item.getTab() == tab)
				tabContents.add(new SongModel(item.getId(), item.getTab(), CommonUtils.getResId(item.getImage(), R.drawable.class),
						"" + item.getTitle1() + item.getTitle2(),
						"" + item.getUrl(), "" + item.getAuthor1() + item.getAuthor2()));
		}
		return tabContents;
	}


	/**
	 * Rebuilds the favorite list from the cached favoriteItems, not from preferences, so the cache
	 * must already be set by addToFavorite or getIfFavorite. Songs follow asset order, not the
	 * order they were favorited in. Only asset items can match, so device music never appears
	 * here.
	 */
	public void updateFavoriteUrls() {
		List<SongModel> favorite = new ArrayList<>();

		for (ItemObject item : itemObjectList) {
			for (FavoriteItem favItem : favoriteItems) {
				if (item.getTab() == favItem.tab && item.getId() == favItem.id) {
					SongModel model = new SongModel(item.getId(), item.getTab(), CommonUtils.getResId(item.getImage(), R.drawable.class),
							"" + item.getTitle1() + item.getTitle2(),
							"" + item.getUrl(), "" + item.getAuthor1() + item.getAuthor2());
					model.favUri = favItem.uri;
					model.isFavorite = true;
					favorite.add(model);
					break;
				}
			}
		}

		urls.put(TabsService.inst().getIdByName(TabNames.FAVORITE_TAB), favorite);
	}

	/**
	 * The default JSON gives an empty favorite list when nothing has been saved. Matching is by
	 * tab and id, like updateFavoriteUrls, but this does not fill the favoriteItems cache.
	 */
	private List<SongModel> getFavoriteContent(Context context) {
		List<SongModel> tabContents = new ArrayList<>();
		SharedPreferences sharedPref = ((Activity) context).getPreferences(Context.MODE_PRIVATE);
		String value = sharedPref.getString("favorites", "{favoriteItems:[]}");
		Gson gson = new Gson();
		FavoriteWrapper result = gson.fromJson(value, FavoriteWrapper.class);

		for (ItemObject item : itemObjectList) {
			for (FavoriteItem favItem : result.getFavoriteItems()) {
				if (item.getTab() == favItem.tab && item.getId() == favItem.id) {
					SongModel model = new SongModel(item.getId(), item.getTab(), CommonUtils.getResId(item.getImage(), R.drawable.class),
							"" + item.getTitle1() + item.getTitle2(),
							"" + item.getUrl(), "" + item.getAuthor1() + item.getAuthor2());
					model.favUri = favItem.uri;
					model.isFavorite = true;
					tabContents.add(model);
					break;
				}
			}
		}
		return tabContents;
	}

	/**
	 * Toggles a song's favorite state. It adds or removes the stored entry, flips the flags on the
	 * model and on the matching tab entries, refreshes the cache and saves the JSON with apply. A
	 * search result is stored under its original tab, e.g. id 7 found from tab 2 is saved as (7,
	 * 2), never under the search tab.
	 */
	public void addToFavorite(SongModel model, Context context) {
		SharedPreferences sharedPref = ((Activity) context).getPreferences(Context.MODE_PRIVATE);

		String value = sharedPref.getString("favorites", "{favoriteItems:[]}");
		Gson gson = new Gson();
		FavoriteWrapper result = gson.fromJson(value, FavoriteWrapper.class);

		if (result.getFavoriteItems() != null && !model.isFavorite) {
			if (model.isSearchResult) {
				result.addTofavorite(new FavoriteItem(model.id, model.original.tab, model.favUri));
			} else {
				result.addTofavorite(new FavoriteItem(model.id, model.tab, model.favUri));
			}
		} else if (model.isFavorite && result.getFavoriteItems() != null) {
			int indexToRemove = -1;
			for (int i = 0; i < result.getFavoriteItems().size(); i++) {
				if (model.isSearchResult) {
					if (result.getFavoriteItems().get(i).id == model.id && result.getFavoriteItems().get(i).tab == model.original.tab) {
						indexToRemove = i;
						break;
					}
				} else if (result.getFavoriteItems().get(i).id == model.id && result.getFavoriteItems().get(i).tab == model.tab) {
					indexToRemove = i;
					break;
				}
			}

			// If no stored entry matches, the list is saved unchanged.
			if (indexToRemove >= 0) {
				result.getFavoriteItems().remove(indexToRemove);
			}
		}

		model.isFavorite = !model.isFavorite;

		if (model.isSearchResult) {
			model.original.isFavorite = !model.original.isFavorite;
			// Keeps the song's entry in its source tab in step with the search copy, matching by
			// id within that tab.
			for (SongModel item : urls.get(model.original.tab)) {
				if (item.id != model.id)
					continue;

				item.isFavorite = model.isFavorite;
				item.favUri = model.favUri;

				// Unfavorited entries lose their favorite uri.
				if (!item.isFavorite)
					item.favUri = null;

				break;
			}
		}

		// For a search result, model.tab is the search tab, so this updates the copy in the search
		// list.
		for (SongModel item : urls.get(model.tab)) {
			if (item.id != model.id)
				continue;

			item.isFavorite = model.isFavorite;
			item.favUri = model.favUri;

			if (!item.isFavorite)
				item.favUri = null;

			break;
		}

		// The cache is refreshed so that updateFavoriteUrls and getIfFavorite see the change
		// without reading preferences again.
		favoriteItems = result.getFavoriteItems();

		sharedPref.edit().putString("favorites", gson.toJson(result, FavoriteWrapper.class)).apply();

		System.out.println(sharedPref.getString("favorites", "{}"));

	}

	/**
	 * Loads the cache from preferences on first use. Returns the stored entry that matches the id
	 * and tab, using the original tab for search results, or null.
	 */
	public FavoriteItem getIfFavorite(SongModel model, Context context) {

		if (favoriteItems == null) {
			SharedPreferences sharedPref = ((Activity) context).getPreferences(Context.MODE_PRIVATE);
			String value = sharedPref.getString("favorites", "{favoriteItems:[]}");
			Gson gson = new Gson();
			FavoriteWrapper result = gson.fromJson(value, FavoriteWrapper.class);
			favoriteItems = result.getFavoriteItems();
		}


		for (int i = 0; i < favoriteItems.size(); i++) {
			if (model.isSearchResult) {
				if (favoriteItems.get(i).id == model.id && favoriteItems.get(i).tab == model.original.tab) {
					return favoriteItems.get(i);
				}
			} else if (favoriteItems.get(i).id == model.id && favoriteItems.get(i).tab == model.tab) {
				return favoriteItems.get(i);
			}
		}


		return null;
	}

	/**
	 * Must run after loadJSONFromAssets, since it reads tabItems and itemObjectList.
	 * TabNames.valueOf throws IllegalArgumentException for a tab name the enum lacks.
	 */
	@SuppressLint("UseSparseArrays")
	private void generateContent(Context context) {


		urls = new HashMap<>();
		for (TabItem item : tabItems) {

			switch (TabNames.valueOf(item.getName())) {
				case SEARCH_TAB:
					urls.put(item.getId(), new ArrayList<SongModel>());
					break;
				case FAVORITE_TAB:
					urls.put(item.getId(), getFavoriteContent(context));
					break;
				case MY_MUSIC_TAB:
					urls.put(item.getId(), getListOfflineSongs(context));
					break;
				case REGULAR_TAB:
					urls.put(item.getId(), getContentByTab(item.getId()));
					break;
				default:
					break;
			}
		}

		SongsController.inst().init(urls);
	}

	/**
	 * Queries external audio sorted by title. A null cursor or no rows gives an empty list. Every
	 * song gets the music tab id and an album-art uri built from its album id.
	 */
	private ArrayList<SongModel> getListOfflineSongs(Context context) {
		ArrayList<SongModel> list = new ArrayList<>();

		Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, MediaStore.Audio.Media.TITLE + " ASC");
		if (cursor != null && cursor.moveToFirst())
			do {
				long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
				long duration = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION));
				String title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
				String artist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
				String url = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
				long albumId = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));

				SongModel item = new SongModel(TabsService.inst().getIdByName(TabNames.MY_MUSIC_TAB), true, title, url, getAlbumArtUri(albumId), artist);

				list.add(item);
			} while (cursor.moveToNext());

		if (cursor != null)
			cursor.close();

		return list;

	}

	public Uri getAlbumArtUri(long albumId) {
		final Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
		Uri albumArtUri = ContentUris.withAppendedId(sArtworkUri, albumId);
		if (albumArtUri == null) {
			return null;
		}

		return albumArtUri;
	}

}
