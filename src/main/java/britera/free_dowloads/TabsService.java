/*
 * Process-wide registry that turns tab descriptors into tab objects and answers lookups by id,
 * display position or TabNames value. loadTabs() must run first, because it fills the maps keyed
 * by position, id and name. getPositionById() scans the original list instead. It also tracks
 * which tab is selected and which is playing, as plain ids set by callers.
 */
package britera.free_dowloads;

import java.util.HashMap;
import java.util.List;

import britera.free_dowloads.datamodels.TabItem;
import britera.free_dowloads.utils.CommonUtils;
import britera.free_dowloads.utils.TabNames;

public class TabsService {
    private static TabsService instance;
    private List<TabItem> tabItems;
    /**
     * Holds every created tab by id. extraTabs holds only the search, my-music and favorite tabs,
     * keyed by name.
     */
    private HashMap<Integer, BaseTab> tabs = new HashMap<>();
    private HashMap<TabNames, BaseTab> extraTabs = new HashMap<>();
    private HashMap<Integer, Integer> positionsIds = new HashMap<>();
    private HashMap<Integer, String> idsStringValues = new HashMap<>();
    /**
     * Holds one id per name, so with several REGULAR_TAB items the last one loaded wins.
     */
    private HashMap<TabNames, Integer> namesIds = new HashMap<>();
    private int selectedTabId;
    private int playingTabId;

    public static TabsService inst(){
        if(instance == null)
            instance = new TabsService();

        return instance;
    }

    private TabsService(){}

    /**
     * Item names must match a TabNames constant exactly, since valueOf throws otherwise. A
     * repeated id or position overwrites the earlier entry. A second call adds to the maps rather
     * than clearing them.
     */
    void loadTabs(List<TabItem> tabItems){
        this.tabItems = tabItems;
        BaseTab curTab;
        for(TabItem it : tabItems){
            TabNames tabName = TabNames.valueOf(it.getName());
            positionsIds.put(it.getPosition(), it.getId());
            idsStringValues.put(it.getId(), it.getStringValue());
            namesIds.put(tabName, it.getId());
            switch (tabName){
                case REGULAR_TAB:
                    curTab = new RegularTab(it.getId(), it.getPosition());
                    tabs.put(it.getId(), curTab);
                    break;
                case SEARCH_TAB:
                    curTab = new SearchTab(it.getId(), it.getPosition());
                    tabs.put(it.getId(), curTab);
                    extraTabs.put(TabNames.SEARCH_TAB, curTab);
                    break;
                case MY_MUSIC_TAB:
                    curTab = new MyMusicTab(it.getId(), it.getPosition());
                    tabs.put(it.getId(), curTab);
                    extraTabs.put(TabNames.MY_MUSIC_TAB, curTab);
                    break;
                case FAVORITE_TAB:
                    curTab = new FavoriteTab(it.getId(), it.getPosition());
                    tabs.put(it.getId(), curTab);
                    extraTabs.put(TabNames.FAVORITE_TAB, curTab);
                    break;
            }
        }
    }

    public BaseTab getByPosition(int position){
        // For an unknown position the id is null, and the HashMap lookup with a null key returns
        // null.
        return tabs.get(positionsIds.get(position));
    }

    public BaseTab getByName(TabNames tabName){
        return extraTabs.get(tabName);
    }

    public BaseTab getById(int id){
        return tabs.get(id);
    }

    public int getIdByPosition(int position){
        // For an unknown position, unboxing the null value throws NullPointerException.
        return positionsIds.get(position);
    }

    public int getTabTitleStringId(int tabId){
        // Converts the stored resource name for this tab into an R.string id through
        // CommonUtils.getResId.
        return CommonUtils.getResId(idsStringValues.get(tabId), R.string.class);
    }

    public int getIdByName(TabNames tabName){
        return namesIds.get(tabName);
    }

    public int getPositionByName(TabNames tabName){
        return getPositionById(namesIds.get(tabName));
    }

    public int getPositionById(int tabId){

        for(TabItem it : tabItems){
            if(it.getId() == tabId)
                return it.getPosition();
        }
        // Falls back to position 0 when no item has the id.
        return 0;
    }

    public int getCount(){
        // Counts distinct ids that produced a tab, so an item whose name matches none of the four
        // cases is not counted.
        return tabs.size();
    }

    public void onTabDataChange(int id){
        BaseTab curTab = getById(id);
        // Skips the refresh while the tab has no adapter yet.
        if(curTab.adapter != null){
            curTab.adapter.notifyDataSetChanged();
        }
    }

    public int getSelectedTabId() {
        return selectedTabId;
    }

    public void setSelectedTabId(int selectedTabId) {
        this.selectedTabId = selectedTabId;
    }

    public int getPlayingTabId() {
        return playingTabId;
    }

    public void setPlayingTabId(int playingTabId) {
        this.playingTabId = playingTabId;
    }
}
