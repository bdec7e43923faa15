/*
 * Builds a single-choice language dialog from ContentProvider's list with the current language
 * preselected. Pressing OK after tapping an item stores its locale, recreates the activity and
 * arranges ad suppression through AdHelper. The dialog is returned unshown.
 */
package britera.free_dowloads.utils;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import britera.free_dowloads.ContentProvider;
import britera.free_dowloads.MyApplication;
import britera.free_dowloads.R;
import britera.free_dowloads.datamodels.LngItem;

public class LngsDialogController {
    public static AlertDialog get(final Activity activity) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.settings_language_btn);

        List<LngItem> lngItems =
            ContentProvider.getInstance(activity).getLngItemList();
        // AtomicReference lets the click lambda record the tapped item, since lambdas capture only
        // effectively final locals.
        AtomicReference<LngItem> selectedLngItem = new AtomicReference<>();
        String[] listItems = new String[lngItems.size()];
        // Stays -1, so no item is checked, when no locale equals the current language; if several
        // match, the last one is checked.
        int selection = -1;
        for (int i = 0; i < lngItems.size(); i++) {
            LngItem item = lngItems.get(i);
            listItems[i] = item.getTitle();
            if (MyApplication.getLanguage().equals(item.getLocale())) {
                selection = i;
            }
        }

        builder.setSingleChoiceItems(listItems, selection,
            (dialog, which) -> selectedLngItem.set(lngItems.get(which)));

        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
            // Null unless an item was tapped; the preselection alone does not set it, so OK then
            // changes nothing.
            if (selectedLngItem.get() != null) {
                PersistantStorage.addProperty("locale", selectedLngItem.get().getLocale());
                activity.recreate();
                MyApplication.needRecreate = true;
                AdHelper.disableNextInterAd = true;
                AdHelper.scheduleEnableAd(10);
            }
        });

        builder.setNegativeButton(android.R.string.cancel, null);
        AlertDialog alertDialog = builder.create();
        return alertDialog;
    }
}
