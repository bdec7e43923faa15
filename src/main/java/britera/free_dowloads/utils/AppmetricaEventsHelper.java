/*
 * Reports analytics events through YandexMetrica. Each method sends one fixed event name, with its
 * attributes, if any, built as a JSON string by concatenation.
 */
package britera.free_dowloads.utils;

import com.yandex.metrica.YandexMetrica;

public class AppmetricaEventsHelper {

    public static void setOnAlarmEventReport(String tab) {
        // The tab name is placed between quotes as given, e.g. "Songs" yields {"Tab":"Songs"}.
        YandexMetrica.reportEvent("Set On Alarm", "{\"Tab\":\"" + tab + "\"}");
    }

    public static void setOnRingtoneEventReport(String tab) {
        YandexMetrica.reportEvent("Set On Ringtone", "{\"Tab\":\"" + tab + "\"}");
    }

    public static void downloadEventReport(String tab) {
        YandexMetrica.reportEvent("Download", "{\"Tab\":\"" + tab + "\"}");
    }

    /**
     * The song's tab and id, written under the "Tab" and "Id" keys.
     */
    public static void favoriteEventReport(int tab, int id) {
        // Both ints are written as JSON strings, so tab 2 and id 15 give {"Tab":"2", "Id":"15"}.
        YandexMetrica.reportEvent("Added to Favorite", "{\"Tab\":\"" + tab + "\", \"Id\":\"" + id + "\"}");
    }

    public static void adRemoveIntentEventReport(String sku) {
        YandexMetrica.reportEvent("Ad Remove", "{\"Purchase SKU\":\"" + sku + "\"}");
    }

    public static void onboardEventReport(int screen) {
        // The screen number is also sent as a string, e.g. 3 gives {"Onboard screen":"3"}.
        YandexMetrica.reportEvent("Onboard Event Screen Set", "{\"Onboard screen\":\"" + screen + "\"}");
    }

    public static void shareEventReport() {
        // Events without attributes use the single-argument reportEvent.
        YandexMetrica.reportEvent("Share");
    }

    public static void loadMoreEventReport() {
        YandexMetrica.reportEvent("Load More Click");
    }


}
