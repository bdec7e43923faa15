/*
 * Process-wide holder mapping a tab id to its song list. inst() lazily creates the single
 * instance, and init() must supply the map before any lookup.
 */
package britera.free_dowloads;

import java.util.HashMap;
import java.util.List;

import britera.free_dowloads.datamodels.SongModel;

public class SongsController {
    private static SongsController instance;
    private HashMap<Integer, List<SongModel>> songsMap;

    public static SongsController inst(){
        if(instance == null)
            instance = new SongsController();

        return instance;
    }

    private SongsController(){}

    public void init(HashMap<Integer, List<SongModel>> songsMap){
        this.songsMap = songsMap;
    }

    /**
     * Requires that the tab id is in the map and that the index is within that tab's list.
     */
    public SongModel getByIndexInTab(int index, int tabId){
       return getListByTab(tabId).get(index);
    }

    public List<SongModel> getListByTab(int tabId){
        return songsMap.get(tabId);
    }

}
