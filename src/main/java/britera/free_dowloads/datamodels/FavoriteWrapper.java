/*
 * Collects FavoriteItem entries in an ArrayList that starts empty, grows through addTofavorite and
 * is read back through getFavoriteItems.
 */
package britera.free_dowloads.datamodels;

import java.util.ArrayList;
import java.util.List;

public class FavoriteWrapper {

    private List<FavoriteItem> favoriteItems = new ArrayList<>();

    /**
     * Returns the internal list itself, so changes made through the returned list also change this
     * wrapper.
     */
    public List<FavoriteItem> getFavoriteItems() {
        return favoriteItems;
    }

    public void addTofavorite(FavoriteItem item){
        this.favoriteItems.add(item);
    }
}
