/*
 * Carries a position, a tab id and an int duration, all set together in the one constructor and
 * exposed through read-only getters.
 */
package britera.free_dowloads.events;

public class OnTrackStartEvent {

    private int position;
    private int tab_id;
    private int duration;


    public OnTrackStartEvent(int position, int tab_id, int duration) {
        this.position = position;
        this.tab_id = tab_id;
        this.duration = duration;
    }

    public int getPosition() {
        return position;
    }

    public int getTab_id() {
        return tab_id;
    }

    public int getDuration() {
        return duration;
    }
}
