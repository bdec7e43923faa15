package britera.free_dowloads.interfaces;

import java.util.Collection;

import britera.free_dowloads.datamodels.SongModel;

/**
 * Implementations must refresh the row at position to reflect status_code and isFav when updateVH
 * is called.
 */
public interface MusicItemsAdapterInterface {

    void clearItems();

    SongModel getItem(int index);

    void notifyDataSetChanged();

    void updateVH(int position, int status_code, boolean isFav);

    void setCurrentTab(int tab);

    void setDownloadClickListener(DownloadClickListener listener);

    void setItems(Collection<SongModel> songModels);
}
