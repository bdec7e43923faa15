/*
 * Tells DownloadMusicHandler what to do with a downloaded song.
 */
package britera.free_dowloads.utils;

public enum DownloadingTarget {
    RINGTONE,
    ALARM,
    MUSIC
}
