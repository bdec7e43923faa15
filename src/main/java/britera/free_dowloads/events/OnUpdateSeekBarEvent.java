/*
 * Carries one int position value, fixed at construction.
 */
package britera.free_dowloads.events;

public class OnUpdateSeekBarEvent {

    private int pos;

    public OnUpdateSeekBarEvent(int pos) {
        this.pos = pos;
    }

    public int getPos() {
        return pos;
    }
}
