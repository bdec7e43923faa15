/*
 * Keeps app storage in bounds. checkCache adds up the bytes under the cache directory, walking
 * subfolders recursively, and deletes the whole tree once it exceeds the limit. checkFavorites
 * deletes files in the files directory whose names contain "fav_" when no favorite song in the
 * favorite tab's list maps to that name.
 */
package britera.free_dowloads.utils;

import android.content.Context;

import java.io.File;
import java.util.List;

import britera.free_dowloads.ContentProvider;
import britera.free_dowloads.TabsService;
import britera.free_dowloads.datamodels.SongModel;

public class CacheHelper {

    /**
     * 524288000 bytes is 500 × 1024 × 1024, i.e. 500 MiB.
     */
    private static final long maxCacheSize = 524288000L;

    /**
     * Returns 0 for null, unlistable or empty directories, and otherwise sums file lengths,
     * recursing into subdirectories.
     */
    private static long folderSize(File directory) {
        if (directory == null
                || directory.listFiles() == null) {
            return 0;
        }

        if (directory.listFiles().length == 0) {
            return 0;
        }

        long length = 0;
        for (File file : directory.listFiles()) {
            if (file.isFile())
                length += file.length();
            else
                length += folderSize(file);
        }
        return length;
    }

    public static void checkCache(Context context) {
        File[] cacheFiles = context.getCacheDir().listFiles();
        long cacheSize = 0;
        for (File cacheFile : cacheFiles) {
            if (cacheFile.isFile())
                cacheSize += cacheFile.length();
            else
                cacheSize += folderSize(cacheFile);
        }
        // Clearing is all or nothing: nothing is trimmed below the limit, the whole cache goes.
        if (cacheSize > CacheHelper.maxCacheSize) {
            deleteCache(context);
        }
    }

    private static void deleteCache(Context context) {
        try {
            deleteDir(context.getCacheDir());
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Deletes children depth-first and stops at the first failure, leaving the remaining entries
     * in place. Called on the cache directory, it removes that directory itself as well.
     */
    private static boolean deleteDir(File dir) {
        if (dir != null
                && dir.isDirectory()
        ) {
            String[] children = dir.list();
            for (String aChildren : children) {
                boolean success = deleteDir(new File(dir, aChildren));
                if (!success) {
                    return false;
                }
            }
            return dir.delete();
        } else if(dir != null
                && dir.isFile()
        ) {
            return dir.delete();
        } else {
            return false;
        }
    }

    public static void checkFavorites(Context context) {
        // When this lookup yields null, the loop below deletes nothing.
        List<SongModel> songModels = ContentProvider.getInstance(context).getUrls().get(TabsService.inst().getIdByName(TabNames.FAVORITE_TAB));
        File dir = context.getFilesDir();
        if (dir != null && dir.listFiles() != null) {
            for (File file : dir.listFiles()) {
                // Takes the text after the last '/', which is the bare file name.
                String saveFileName = file.getAbsolutePath().substring(file.getAbsolutePath().lastIndexOf('/') + 1);
                if (saveFileName.contains("fav_") && songModels != null) {
                    boolean isExist = false;
                    for (SongModel songModel : songModels) {
                        String blobAbsUrl = songModel.sound_url;
                        // Expected name is "fav_" plus the last segment of sound_url, e.g.
                        // ".../songs/abc.mp3" gives "fav_abc.mp3"; a match counts only if that
                        // song is still marked favorite.
                        String saveFileNameOld = "fav_" + blobAbsUrl.substring(songModel.sound_url.lastIndexOf('/') + 1);
                        if (saveFileNameOld.equals(saveFileName)
                                && songModel.isFavorite) {
                            isExist = true;
                        }
                    }
                    if (!isExist) {
                        if (file.delete()) {
                            System.out.println("File is delete");
                        }
                    }
                }
            }
        }
    }
}
