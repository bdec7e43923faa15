package britera.free_dowloads;

/**
 * App-wide constants.
 */
public class Constants {

    /**
     * Day offsets of the five reminders SplashScreen schedules, one per NOTIFY_1..NOTIFY_5.
     */
    public static final int[] NOTIFY_SCHEDULE_DAYS_ARRAY = {1, 3, 7, 14, 30};
}
