// Stand-in for the AppMetrica Push SDK class YandexMetricaPush: init does nothing (no push service).
package com.yandex.metrica.push;

import android.content.Context;

public class YandexMetricaPush {

    private YandexMetricaPush() {
    }

    public static void init(Context context) {
    }
}
