/*
 * Holds one song as read from data.json. There are no setters and no constructor assigns the
 * fields, so they are filled by reflection when the JSON is parsed, and they stay null or zero for
 * keys the JSON lacks.
 */
package britera.free_dowloads.datamodels;

/**
 * One song of items_data in data.json; title and author each come in two parts.
 */
public class ItemObject {

    private int id;
    private int tab;
    private String image;
    private String title1;
    private String title2;
    private String url;
    private String author1;
    private String author2;

    public int getId() {
        return id;
    }

    public int getTab() {
        return tab;
    }

    public String getImage() {
        return image;
    }

    public String getTitle1() {
        return title1;
    }

    public String getTitle2() {
        return title2;
    }

    public String getUrl() {
        return url;
    }

    public String getAuthor1() {
        return author1;
    }

    public String getAuthor2() {
        return author2;
    }
}
