/*
 * Carries a single long time value, set once at construction and returned unchanged.
 */
package britera.free_dowloads.events;

public class OnFreePremiumTimerTickEvent {

    private long time;

    public OnFreePremiumTimerTickEvent(long time) {
        this.time = time;
    }

    public long getTime() {
        return time;
    }
}
