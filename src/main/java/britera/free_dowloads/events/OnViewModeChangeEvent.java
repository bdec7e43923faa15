/*
 * Carries one boolean, isGrid, fixed at construction and returned by isGrid.
 */
package britera.free_dowloads.events;

public class OnViewModeChangeEvent {

    private boolean isGrid;

    public OnViewModeChangeEvent(boolean isGrid) {
        this.isGrid = isGrid;
    }

    public boolean isGrid() {
        return isGrid;
    }
}
