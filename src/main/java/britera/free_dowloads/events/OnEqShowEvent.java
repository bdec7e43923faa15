/*
 * Marker event with no fields; its type alone carries the signal.
 */
package britera.free_dowloads.events;

public class OnEqShowEvent {

    public OnEqShowEvent() {
    }
}
