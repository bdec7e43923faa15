package britera.free_dowloads.utils;

import org.greenrobot.eventbus.EventBus;

/**
 * The app's event bus: subscribers register once, events are posted to all of them.
 */
public class AppEvents {

    /**
     * A subscriber already registered stays registered once.
     */
    public static void register(Object subscriber) {
        if (!EventBus.getDefault().isRegistered(subscriber)) {
            EventBus.getDefault().register(subscriber);
        }
    }

    public static void unregister(Object subscriber) {
        if (EventBus.getDefault().isRegistered(subscriber)) {
            EventBus.getDefault().unregister(subscriber);
        }
    }

    public static void send(Object event) {
        EventBus.getDefault().post(event);
    }
}
