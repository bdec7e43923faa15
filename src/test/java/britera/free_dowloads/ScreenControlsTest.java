/*
 * Builds GalleryActivity fresh before each test and measures its views on screen, to check that
 * controls sit wholly inside their containers and do not overlap one another. The load-more test
 * scrolls the list of the tab with id 1 to its end, clicks a row, then hides the bottom panel
 * through its popup menu, comparing the list's and the button's bottom margins at each step. The
 * other tests open the equalizer from the options menu and the premium dialogs from the donate
 * button. Host.idle follows each action before anything is read.
 */
package britera.free_dowloads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/**
 * The screens' own controls are laid out whole and nothing of the app's is drawn over them; real
 * text measuring, as on a device.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = EqualizerTest.DeviceEqualizer.class)
public class ScreenControlsTest {

    private GalleryActivity gallery;

    @Before
    public void setUp() {
        Host.start();
        gallery = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        Host.idle();
    }

    /**
     * Turns the view's screen position plus its laid-out size into one rectangle, so views in
     * different parents can be compared; a view at (0, 1500) that is 1080 by 168 gives left 0, top
     * 1500, right 1080, bottom 1668.
     */
    private static Rect onScreen(View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        return new Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight());
    }

    /**
     * Only for views whose layout params carry margins; any other params make the cast throw
     * ClassCastException.
     */
    private static int bottomMargin(View view) {
        return ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).bottomMargin;
    }

    @Test
    public void loadMoreShowsAboveTheBannerAndThePanelAsTheListEndDoes() {
        BaseTab hits = TabsService.inst().getById(1);
        RecyclerView list = hits.getRecyclerView();
        View more = hits.getLoadMoreBtn();
        // RecyclerView stops scrolling at the end of its content, so this large distance lands on
        // the last rows whatever the item count.
        list.scrollBy(0, 100_000);
        Host.idle();
        assertTrue(more.isShown() && more.getHeight() > 0);
        assertTrue(onScreen(more).bottom <= onScreen(list).bottom);

        list.scrollBy(0, -100_000);
        Host.idle();
        list.getChildAt(0).findViewById(R.id.clickArea).performClick();
        Host.idle();
        list.scrollBy(0, 100_000);
        Host.idle();
        // Baseline taken with the panel still in place; the button must keep the same bottom
        // margin as the list.
        int shownRoom = bottomMargin(list);
        assertEquals(shownRoom, bottomMargin(more));
        assertTrue(more.isShown() && onScreen(more).bottom <= onScreen(list).bottom);
        // The last attached row must end no lower than the list, so the bottom row is not cut off.
        assertTrue(onScreen(list.getChildAt(list.getChildCount() - 1)).bottom <= onScreen(list).bottom);
        int rows = list.getAdapter().getItemCount();
        more.performClick();
        Host.idle();
        assertTrue(list.getAdapter().getItemCount() > rows);

        View panel = gallery.findViewById(R.id.bottomControllersLayout);
        int panelHeight = panel.getHeight();
        gallery.findViewById(R.id.controllersMenu).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // ShadowPopupMenu records the last popup shown; its click listener is handed the hide item
        // directly rather than a tap on a menu row.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.item_menu_hide));
        Host.idle();
        // Hiding the panel gives its height back to the list: with a margin of 300 and a panel 168
        // tall, the margin becomes 132.
        assertEquals(shownRoom - panelHeight, bottomMargin(list));
        assertEquals(bottomMargin(list), bottomMargin(more));
    }

    @Test
    public void equalizerBandsStartBelowTheToolbar() {
        shadowOf(gallery).clickMenuItem(R.id.action_equalizer);
        Host.idle();
        ViewGroup bands = (ViewGroup) gallery.getSupportFragmentManager().findFragmentByTag("equalizerFragment").getView();
        assertTrue(onScreen(bands.getChildAt(0)).top >= onScreen(gallery.findViewById(R.id.toolbar_top)).bottom);
    }

    @Test
    public void premiumDialogsShowTheirCloseWholeAndClear() {
        gallery.findViewById(R.id.donate_btn).performClick();
        Host.idle();
        Dialog premium = ShadowDialog.getLatestDialog();
        View close = premium.findViewById(R.id.close_button);
        ViewGroup column = (ViewGroup) close.getParent();
        assertTrue(close.getHeight() >= close.getMinimumHeight());
        // getBottom is in the column's coordinates, so it is compared with the column's height
        // less its bottom padding: with 600 and 24, the close button must end at 576 or above.
        assertTrue(close.getBottom() <= column.getHeight() - column.getPaddingBottom());
        assertTrue(onScreen(premium.findViewById(R.id.premium_text_corner)).bottom
                <= onScreen(premium.findViewById(R.id.purchase_button_sub)).top);

        premium.findViewById(R.id.reward_video_button).performClick();
        Host.idle();
        Dialog reward = ((DialogFragment) gallery.getSupportFragmentManager().findFragmentByTag("reward_video_dialog")).getDialog();
        // Rect.intersects needs an overlap of positive area, so edges that only touch still pass.
        assertFalse(Rect.intersects(onScreen(reward.findViewById(R.id.premium_reward_close)),
                onScreen(reward.findViewById(R.id.premium_reward_dialog_text))));
        reward.findViewById(R.id.premium_reward_close).performClick();
        Host.idle();
        assertFalse(reward.isShowing());
    }
}
