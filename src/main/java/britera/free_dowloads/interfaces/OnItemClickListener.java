/*
 * Callback that receives a clicked SongModel together with a tab id.
 */
package britera.free_dowloads.interfaces;

import britera.free_dowloads.datamodels.SongModel;

public interface OnItemClickListener {

    void onItemClick(SongModel itemsTabModel, int tab_id);
}
