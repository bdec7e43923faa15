/*
 * Pairs a position with a tab id, both fixed at construction and read back through getters.
 */
package britera.free_dowloads.events;

public class OnTrackFinishEvent {

    private int position;
    private int tab_id;

    public OnTrackFinishEvent(int position, int tab_id) {
        this.position = position;
        this.tab_id = tab_id;
    }

    public int getPosition() {
        return position;
    }

    public int getTab_id() {
        return tab_id;
    }

}
