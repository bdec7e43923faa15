/*
 * Five notification variants, each holding resource ids for a title string, a description string
 * and a picture drawable that NotificationHelper resolves when building a notification.
 */
package britera.free_dowloads.utils;

import britera.free_dowloads.R;

public enum NotificationType {
    NOTIFY_1(R.string.notify_1, R.string.notify_1_desc, R.drawable.notify_1_photo),
    NOTIFY_2(R.string.notify_2, R.string.notify_2_desc, R.drawable.notify_2_photo),
    NOTIFY_3(R.string.notify_3, R.string.notify_3_desc, R.drawable.notify_3_photo),
    NOTIFY_4(R.string.notify_4, R.string.notify_4_desc, R.drawable.notify_4_photo),
    NOTIFY_5(R.string.notify_5, R.string.notify_5_desc, R.drawable.notify_5_photo);

    /**
     * These hold resource ids, not text or images, and resolve only through a Context's getString
     * or a resource decode.
     */
    private int title;
    private int desc;
    private int img;

    NotificationType(int title, int desc, int img) {
        this.title = title;
        this.desc = desc;
        this.img = img;
    }

    public int getTitle() {
        return title;
    }

    public int getDesc() {
        return desc;
    }

    public int getImg() {
        return img;
    }
}
