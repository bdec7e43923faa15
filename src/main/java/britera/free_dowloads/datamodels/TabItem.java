package britera.free_dowloads.datamodels;

/**
 * One tab of tabs_data in data.json; name is a TabNames constant and stringValue the R.string name
 * of its title.
 */
public class TabItem {

    private int id;
    private String name;
    private int position;
    private String stringValue;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getPosition() {
        return position;
    }

    public String getStringValue() {
        return stringValue;
    }
}
