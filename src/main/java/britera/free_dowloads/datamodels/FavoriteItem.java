/*
 * Holds one favorite entry as three public fields, an int id, an int tab and a uri string, with no
 * checks on any of them.
 */
package britera.free_dowloads.datamodels;

public class FavoriteItem {

    public int id;
    public int tab;
    public String uri;

    public FavoriteItem() {
    }

    public FavoriteItem(int id, int tab, String uri) {
        this.id = id;
        this.tab = tab;
        this.uri = uri;
    }
}
