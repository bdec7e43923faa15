/*
 * Carries either a position with a tab id, or an afterReward flag, depending on the constructor
 * used.
 */
package britera.free_dowloads.events;

public class OnPlayEvent {


    private int position;
    private int tab_id;
    private boolean afterReward = false;

    /**
     * Leaves position and tab_id at 0, so receivers should read only isAfterReward from events
     * built this way.
     */
    public OnPlayEvent(boolean afterReward) {
        this.afterReward = afterReward;
    }

    /**
     * Leaves afterReward false.
     */
    public OnPlayEvent(int position, int tab_id) {
        this.position = position;
        this.tab_id = tab_id;
    }

    public int getPosition() {
        return position;
    }

    public int getTab_id() {
        return tab_id;
    }

    public boolean isAfterReward() {
        return afterReward;
    }
}
