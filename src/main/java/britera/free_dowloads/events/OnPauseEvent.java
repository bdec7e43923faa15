/*
 * Carries either a position or a beforeReward flag, depending on which constructor built it.
 */
package britera.free_dowloads.events;

public class OnPauseEvent {


    private int position;
    private boolean beforeReward = false;

    /**
     * Leaves position at 0.
     */
    public OnPauseEvent(boolean beforeReward) {
        this.beforeReward = beforeReward;
    }

    /**
     * Leaves beforeReward false.
     */
    public OnPauseEvent(int position) {
        this.position = position;
    }

    public int getPosition() {
        return position;
    }

    public boolean isBeforeReward() {
        return beforeReward;
    }
}
