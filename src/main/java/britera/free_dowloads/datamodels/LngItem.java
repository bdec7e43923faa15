package britera.free_dowloads.datamodels;

/**
 * One language of lngs_data in data.json: the title shown and the locale code stored.
 */
public class LngItem {

    private String title;
    private String locale;

    public String getTitle() {
        return title;
    }

    public String getLocale() {
        return locale;
    }
}
