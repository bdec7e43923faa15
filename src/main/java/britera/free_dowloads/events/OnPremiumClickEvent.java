/*
 * Empty marker type; only its class identifies the event.
 */
package britera.free_dowloads.events;

public class OnPremiumClickEvent {
}
