package britera.free_dowloads.interfaces;

import java.util.Collection;

import britera.free_dowloads.datamodels.SongModel;

/**
 * Implementations must refresh the row at position to reflect tab and isPlaying when updateVH
 * is called.
 */
public interface MusicItemsAdapterInterface {

    void clearItems();

    SongModel getItem(int index);

    void notifyDataSetChanged();

    void updateVH(int position, int tab, boolean isPlaying);

    void setCurrentTab(int tab);

    void setDownloadClickListener(DownloadClickListener listener);

    void setItems(Collection<SongModel> songModels);
}
