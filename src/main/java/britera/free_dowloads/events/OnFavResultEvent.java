/*
 * Reports an outcome as two booleans: status, returned by isOk, and isFavorite, both fixed at
 * construction.
 */
package britera.free_dowloads.events;

public class OnFavResultEvent {

    private boolean status;
    private boolean isFavorite;


    public OnFavResultEvent(boolean status, boolean isFavorite) {
        this.status = status;
        this.isFavorite = isFavorite;
    }

    public boolean isOk() {
        return status;
    }

    public boolean isFavorite() {
        return isFavorite;
    }
}
