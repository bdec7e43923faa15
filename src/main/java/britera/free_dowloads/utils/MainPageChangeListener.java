/*
 * Keeps TabsService and the bottom panel in step with the ViewPager; only page selection does
 * anything, and the scroll callbacks are empty.
 */
package britera.free_dowloads.utils;

import androidx.viewpager.widget.ViewPager;

import britera.free_dowloads.BaseTab;
import britera.free_dowloads.TabsService;

public class MainPageChangeListener implements ViewPager.OnPageChangeListener {
    public void onPageScrollStateChanged(int state) {
    }

    public void onPageScrolled(int pageNumber, float offset, int offsetPixel) {
    }

    /**
     * Turns the page position into a tab id for TabsService, then points BottomPanelController at
     * that tab's list and load-more button and recomputes its margins.
     */
    public void onPageSelected(int pageNumber) {
        TabsService.inst().setSelectedTabId(TabsService.inst().getIdByPosition(pageNumber));
        BaseTab tab = TabsService.inst().getByPosition(pageNumber);
        BottomPanelController.inst().setRecyclerView(tab.getRecyclerView());
        BottomPanelController.inst().setLoadMoreBtn(tab.getLoadMoreBtn());
        BottomPanelController.inst().updateMargins(tab.getRecyclerView(), tab.getLoadMoreBtn());
    }
}
