/*
 * Checks that songs in the device media store show in tab id 4, sorted by title, and play when
 * tapped; the rows are inserted before the activity is built so the tab finds them on its first
 * load.
 */
package britera.free_dowloads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.provider.MediaStore;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyMusicTest {

    /**
     * Inserts one audio row into the shadowed media store, with a 3000 ms duration and a file name
     * made from the title.
     */
    private static void addDeviceSong(String title, String artist) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.DISPLAY_NAME, title + ".mp3");
        values.put(MediaStore.Audio.Media.TITLE, title);
        values.put(MediaStore.Audio.Media.ARTIST, artist);
        values.put(MediaStore.Audio.Media.DURATION, 3000);
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
    }

    @Test
    public void deviceSongsListedInMyMusicAndPlayable() throws Exception {
        MusicService service = Host.start();
        addDeviceSong("Zebra Walk", "Home Band");
        addDeviceSong("Apple Tree", "Home Band");
        GalleryActivity activity = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        Host.idle();
        ViewPager pager = activity.findViewById(R.id.viewpager);
        // Tab ids and pager positions differ, so TabsService converts the id.
        pager.setCurrentItem(TabsService.inst().getPositionById(4));
        Host.idle();

        RecyclerView list = TabsService.inst().getById(4).getRecyclerView();
        assertEquals(2, list.getAdapter().getItemCount());
        String rows = Host.texts(list);
        // Apple Tree was inserted second but must come first, so the order follows titles, not
        // insertion.
        assertTrue(rows, rows.indexOf("Apple Tree") >= 0 && rows.indexOf("Apple Tree") < rows.indexOf("Zebra Walk"));

        // Row 0 is Apple Tree, per that order.
        list.getChildAt(0).findViewById(R.id.clickArea).performClick();
        Host.idle();
        assertEquals("Apple Tree", ((TextView) activity.findViewById(R.id.controllersTitle)).getText().toString());
        assertTrue(service.isPlaying());
    }
}
