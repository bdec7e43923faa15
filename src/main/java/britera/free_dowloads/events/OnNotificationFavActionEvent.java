/*
 * Wraps one SongModel reference, which getSongModel returns as the same object without copying it.
 */
package britera.free_dowloads.events;

import britera.free_dowloads.datamodels.SongModel;

public class OnNotificationFavActionEvent {

    private SongModel songModel;

    public OnNotificationFavActionEvent(SongModel songModel) {
        this.songModel = songModel;
    }

    public SongModel getSongModel() {
        return songModel;
    }
}
