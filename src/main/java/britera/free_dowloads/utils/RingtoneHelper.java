/*
 * Registers a downloaded audio file in the MediaStore and makes it the default ringtone or alarm
 * sound. Both public methods pass to customizeSettings, which asks the media scanner to scan the
 * file, deletes any MediaStore row for the same path, inserts a fresh row flagged for the chosen
 * use, and sets the new URI as the system default.
 */
package britera.free_dowloads.utils;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;

import java.io.File;

/**
 Helper for setting up downloaded sound on ringtone or alarm
 */

public class RingtoneHelper {

  public static void setUpOnAlarm(String fullFilePath, Context ctx) {
    customizeSettings(fullFilePath, DestRingtone.ALARM, ctx);
  }

  public static void setUpOnRingtone(String fullFilePath, Context ctx) {
    customizeSettings(fullFilePath, DestRingtone.RINGTONE, ctx);
  }

  private static void customizeSettings(String fullFilePath, DestRingtone type, Context ctx) {
    File saveFile = new File(fullFilePath);

    // The title is the text after the last '/', so "/sdcard/a/b.mp3" gives "b.mp3"; with no slash,
    // lastIndexOf returns -1 and the whole path is used.
    int index = fullFilePath.lastIndexOf('/');
    String fileName = fullFilePath.substring(index + 1, fullFilePath.length());

    ctx.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
      Uri.parse("file://" + fullFilePath)));

    Uri uri;
    ContentValues values = new ContentValues();
    values.put(MediaStore.MediaColumns.DATA, saveFile.getAbsolutePath());
    values.put(MediaStore.MediaColumns.TITLE, fileName);
    values.put(MediaStore.MediaColumns.SIZE, saveFile.length());
    values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
    values.put(MediaStore.Audio.Media.IS_RINGTONE, type == DestRingtone.RINGTONE);
    values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
    values.put(MediaStore.Audio.Media.IS_ALARM, type == DestRingtone.ALARM);
    values.put(MediaStore.Audio.Media.IS_MUSIC, false);

    // Removing any row for this path first keeps a repeated set from leaving duplicate entries, so
    // the insert creates one row with the new flags.
    Uri ringUri = MediaStore.Audio.Media.getContentUriForPath(saveFile.getAbsolutePath());
    String where = MediaStore.Audio.Media.DATA + "=?";
    ctx.getContentResolver().delete(ringUri, where, new String[]{saveFile.getAbsolutePath()});

    uri = ctx.getContentResolver().insert(
      MediaStore.Audio.Media.getContentUriForPath(saveFile.getAbsolutePath()), values);

    // A failed insert leaves the user's current sounds in place.
    if (uri == null)
      return;

    // Changing system defaults needs the app to hold permission to write system settings.
    RingtoneManager.setActualDefaultRingtoneUri(ctx,
      type == DestRingtone.RINGTONE ? RingtoneManager.TYPE_RINGTONE :
        RingtoneManager.TYPE_ALARM, uri);

    // For alarms, ALARM_ALERT is also written directly.
    if (type == DestRingtone.ALARM && uri != null) {
      Settings.System.putString(ctx.getContentResolver(),
        Settings.System.ALARM_ALERT, uri.toString());
    }
  }

  /**
   * Chooses which flag is set on the row and which default is replaced.
   */
  private enum DestRingtone {
    ALARM, RINGTONE
  }
}
