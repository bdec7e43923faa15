/*
 * Opens SettingsActivity through Robolectric and drives its two switches, its language picker and
 * its download folder chooser. Each test checks what the control stores through PersistantStorage,
 * the alarms left scheduled, the ads consent status or the text the recreated activity shows. The
 * items and choose helpers read and click a list dialog by the text of its rows, so tests name
 * choices as the user sees them. Each test starts with Host.start. restoreLocale puts back the JVM
 * default locale captured for that test, so a language change cannot leak into later tests.
 */
package britera.free_dowloads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Switch;

import androidx.appcompat.app.AlertDialog;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import britera.free_dowloads.utils.PersistantStorage;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Captured anew for each test, since JUnit builds a fresh instance for every test method.
     */
    private final Locale locale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    /**
     * Each call builds a new activity, so a second call shows state read back from storage rather
     * than state left in the old views.
     */
    private static SettingsActivity open() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Host.idle();
        return settings;
    }

    /**
     * Row texts in adapter order, for example English then Русский in the language dialog.
     */
    private static List<String> items(AlertDialog dialog) {
        ListAdapter adapter = dialog.getListView().getAdapter();
        List<String> items = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++)
            items.add(adapter.getItem(i).toString());
        return items;
    }

    private static void choose(AlertDialog dialog, String item) {
        ListView list = dialog.getListView();
        // The item must be listed; otherwise indexOf gives -1 and that position is asked of the
        // adapter.
        int position = items(dialog).indexOf(item);
        // The clicked row comes from the adapter's getView, and the position also serves as the
        // row id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        Host.idle();
    }

    @Test
    public void switchesCancelRemindersAndSetAdsConsent() {
        Host.start();
        // Setting firstUP beforehand sends the splash down its later-launch path, which with
        // pushes on leaves five reminder alarms, as StartTest also checks.
        PersistantStorage.addProperty("firstUP", true);
        PersistantStorage.addProperty("pushes", true);
        Robolectric.buildActivity(SplashScreen.class).setup();
        Host.idle();
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        assertEquals(5, shadowOf(alarms).getScheduledAlarms().size());

        SettingsActivity settings = open();
        Switch reminders = settings.findViewById(R.id.switch1);
        Switch ads = settings.findViewById(R.id.switch2);
        assertTrue(reminders.isChecked());
        assertTrue(ads.isChecked());
        // Switch.performClick toggles the switch before its listener runs; the checks follow with
        // no Host.idle, so the stored flag and the cancelled alarms must come from the click
        // itself.
        reminders.performClick();
        assertFalse(PersistantStorage.getProperty("pushes"));
        assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());

        // Turning the ads switch off sets non-personalized consent; turning it back on restores
        // personalized.
        ads.performClick();
        assertEquals(ConsentStatus.NON_PERSONALIZED, ConsentInformation.getInstance(app).getConsentStatus());
        settings = open();
        assertFalse(((Switch) settings.findViewById(R.id.switch1)).isChecked());
        ads = settings.findViewById(R.id.switch2);
        assertFalse(ads.isChecked());
        ads.performClick();
        assertEquals(ConsentStatus.PERSONALIZED, ConsentInformation.getInstance(app).getConsentStatus());
    }

    @Test
    public void consentNotYetGivenKeepsPersonalAdsOff() {
        Host.start();
        // With consent still unknown, showing a banner must not turn the ads switch on.
        ConsentInformation.getInstance(app).setConsentStatus(ConsentStatus.UNKNOWN);
        ViewGroup banner = Robolectric.buildActivity(GalleryActivity.class).setup().get().findViewById(R.id.adBannerView);
        Host.waitFor(() -> banner.getChildCount() > 0);
        assertFalse(((Switch) open().findViewById(R.id.switch2)).isChecked());
    }

    @Test
    public void languagePickerRestartsTheAppInRussian() {
        Host.start();
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity settings = controller.get();
        settings.findViewById(R.id.changeSourcesBtn).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(List.of("English", "Русский"), items(dialog));
        assertEquals(0, dialog.getListView().getCheckedItemPosition());

        choose(dialog, "Русский");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertEquals("ru", PersistantStorage.getPropertyString("locale"));
        assertTrue(MyApplication.needRecreate);
        // The controller now returns a different instance, which shows that the activity was
        // recreated after the language change.
        SettingsActivity restarted = controller.get();
        assertNotSame(settings, restarted);
        assertEquals("Настройки", restarted.getTitle().toString());
        // setLocale applies the stored locale to a context, so strings read through it come out in
        // Russian.
        assertEquals("Премиум", MyApplication.setLocale(app).getString(R.string.donate));

        restarted.findViewById(R.id.changeSourcesBtn).performClick();
        assertEquals(1, ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getCheckedItemPosition());
    }

    @Test
    public void downloadFolderChooserStoresTheChosenFolder() {
        Host.start();
        File music = new File(Environment.getExternalStorageDirectory(), "Music");
        // mkdirs also makes Music, and returns false if the folders could not be made or already
        // exist.
        assertTrue(new File(music, "Pop").mkdirs());
        SettingsActivity settings = open();

        settings.findViewById(R.id.changeDownloadBtn).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(items(dialog).contains("Music"));
        choose(dialog, "Music");
        // Opening a folder shows a new dialog listing the parent entry and the subfolders, so the
        // latest dialog is read again.
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(List.of("..", "Pop"), items(dialog));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertEquals(music.getAbsolutePath(), PersistantStorage.getPropertyString("download_dir"));
        assertEquals(music.getAbsolutePath(), ShadowToast.getTextOfLatestToast());

        settings.findViewById(R.id.changeDownloadBtn).performClick();
        // Opened again, the chooser starts in the stored folder.
        assertEquals(List.of("..", "Pop"), items((AlertDialog) ShadowDialog.getLatestDialog()));
    }
}
