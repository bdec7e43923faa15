/*
 * Checks the equalizer menu item: it opens a fragment tied to the MusicService audio session, a
 * band slider sets the Equalizer's level, and closing the fragment shows the banner again and
 * leaves the bottom controllers on top. DeviceEqualizer stands in for Robolectric's equalizer so
 * that the level range and band levels have real values.
 */
package britera.free_dowloads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.media.audiofx.AudioEffect;
import android.media.audiofx.Equalizer;
import android.view.ViewGroup;
import android.widget.SeekBar;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEqualizer;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Optional;

import britera.free_dowloads.utils.AdHelper;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = EqualizerTest.DeviceEqualizer.class)
public class EqualizerTest {

    /**
     * The device's equalizer: Robolectric's answers 4 zero bytes for any parameter it does not
     * know, which leaves no level range and breaks short-valued band levels.
     */
    @Implements(Equalizer.class)
    public static class DeviceEqualizer extends ShadowEqualizer {
        @Override
        protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer parameter) {
            // Reads the parameter id as the first int in native order; the duplicate lets the
            // order be set without changing the caller's buffer.
            switch (parameter.duplicate().order(ByteOrder.nativeOrder()).getInt(0)) {
                case Equalizer.PARAM_LEVEL_RANGE:
                    // A level range of -1500 to 1500 as two shorts, and 0 as the band level, both
                    // sized as the Equalizer reads them.
                    return Optional.of(ByteBuffer.wrap(AudioEffect.concatArrays(
                            AudioEffect.shortToByteArray((short) -1500), AudioEffect.shortToByteArray((short) 1500))));
                case Equalizer.PARAM_BAND_LEVEL:
                    return Optional.of(ByteBuffer.wrap(AudioEffect.shortToByteArray((short) 0)));
                default:
                    return super.getDefaultParameter(parameter);
            }
        }
    }

    @Test
    public void menuOpensEqualizerForPlayersSession() throws Exception {
        MusicService service = Host.start();
        GalleryActivity activity = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        Host.idle();

        shadowOf(activity).clickMenuItem(R.id.action_equalizer);
        Host.idle();
        Fragment eq = activity.getSupportFragmentManager().findFragmentByTag("equalizerFragment");
        // The fragment sits in eqFrame, and its arguments carry the service's session id.
        assertEquals(R.id.eqFrame, ((ViewGroup) eq.getView().getParent()).getId());
        assertEquals(service.getSessionId(), eq.getArguments().getInt("audioSessionId"));
        // Reads the fragment's private equalizer field to check the level that the slider set.
        Field field = eq.getClass().getDeclaredField("equalizer");
        field.setAccessible(true);
        Equalizer equalizer = (Equalizer) field.get(eq);

        // Child 1 of the fragment's root is the first band's slider; at its maximum, band 0 must
        // be at the top of the range, 1500.
        SeekBar band = (SeekBar) ((ViewGroup) eq.getView()).getChildAt(1);
        band.setProgress(band.getMax());
        assertEquals(1500, equalizer.getBandLevel((short) 0));

        // Counts banner shows before closing, so that the wait below passes only on a new show.
        long bannerShows = bannerShows();
        activity.getSupportFragmentManager().popBackStackImmediate();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("equalizerFragment"));
        Host.waitFor(() -> bannerShows() > bannerShows);
        ViewGroup root = (ViewGroup) activity.findViewById(R.id.bottomControllersLayout).getParent();
        // The bottom controllers must be their parent's last child, so they are drawn above
        // everything else.
        assertEquals(R.id.bottomControllersLayout, root.getChildAt(root.getChildCount() - 1).getId());
    }

    /**
     * Counts the "BANNER VISIBLE" lines logged under AdHelper's tag.
     */
    private static long bannerShows() {
        return ShadowLog.getLogsForTag(AdHelper.LOG_TAG).stream().filter(l -> l.msg.equals("BANNER VISIBLE")).count();
    }
}
