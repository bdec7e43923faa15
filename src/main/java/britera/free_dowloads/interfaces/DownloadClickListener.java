/*
 * Callback for a download button press, passing the row position as a boxed Integer together with
 * its SongModel.
 */
package britera.free_dowloads.interfaces;

import britera.free_dowloads.datamodels.SongModel;

public interface DownloadClickListener {

    void onDownloadButtonClick(Integer position, SongModel songModel);
}
