/*
 * Downloads audio into app-private storage on AsyncTasks and copies finished files into shared
 * storage. downloadMusicInBackground runs DownloadMusicTask, which shows a progress dialog, hides
 * the banner, fetches the URL with an HTTP GET and reports to the helper-level DownloadListener
 * given to setListener. downloadFavoriteMusic runs DownloadFavoriteMusicTask, which saves under a
 * "fav_" prefix with no dialog and reports to a listener passed with the call. saveToPublic copies
 * a private file to the configured download directory or to a public directory and reports through
 * the same helper-level listener, so setListener must come first. Both tasks skip the network when
 * their target file already exists.
 */
package britera.free_dowloads.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import britera.free_dowloads.R;

public class DownloadHelper {
    private static String TAG = "DownloadHelper";
    /**
     * Shared by DownloadMusicTask's results and by saveToPublic; DownloadFavoriteMusicTask has its
     * own listener field and never uses this one.
     */
    private DownloadListener listener;

    public void setListener(DownloadListener listener) {
        this.listener = listener;
    }

    /**
     * The saved name is fileName plus the extension of the URL's last path segment, e.g.
     * "a.com/x/song.mp3" with "Hit" gives "Hit.mp3"; a segment with no '.' adds none.
     */
    public void downloadMusicInBackground(String downloadURL, String fileName, Context context) {
        DownloadMusicTask downloadTask = new DownloadMusicTask(context);
        // The String[] is taken as the varargs array itself, so doInBackground receives it
        // unchanged and casts it back; index 0 is the URL and index 1 the base file name.
        downloadTask.execute(new String[]{downloadURL, fileName});
    }

    /**
     * Unlike downloadMusicInBackground, this needs no setListener call: results go only to the
     * listener passed here, and the file is stored as "fav_" plus fileName with no extension
     * added.
     */
    public void downloadFavoriteMusic(String downloadURL, String fileName,
                                      DownloadFavoriteMusicListener listener, Context context) {
        DownloadFavoriteMusicTask downloadTask = new DownloadFavoriteMusicTask(context, listener);
        downloadTask.execute(new String[]{downloadURL, fileName});
    }

    public String saveToPublic(String filePath, String fileType, Context context){
        // Only the last path segment of filePath is used, looked up in getFilesDir; e.g.
        // ".../files/Hit.mp3" reads files/Hit.mp3 whatever directory the path names.
        File sourceFile = new File(context.getFilesDir(), filePath.substring(filePath.lastIndexOf('/') + 1));
        String filename = filePath.substring(filePath.lastIndexOf('/') + 1);
        boolean success = true;
        // A non-null "download_dir" property replaces the public directory as the target, though
        // the public directory for fileType is still created below.
        String downloadDirPath = PersistantStorage.getPropertyString("download_dir");

        if (!Environment.getExternalStoragePublicDirectory(fileType).exists()) {
            // mkdir creates only the last directory level and its result is not checked; a failure
            // shows up as an exception when the output stream opens.
            Environment.getExternalStoragePublicDirectory(fileType).mkdir();
        }
        File outFile = (downloadDirPath != null) ? new File(downloadDirPath, filename) :
                new File(Environment.getExternalStoragePublicDirectory(fileType), filename);

        // An existing target is neither overwritten nor compared: success stays true and its path
        // is returned as if the copy had just happened.
        if (!outFile.exists()) {
            try {
                InputStream in = new BufferedInputStream(new FileInputStream(sourceFile));
                OutputStream out = new FileOutputStream(outFile);
                byte[] data = new byte[1024];
                int count;
                while ((count = in.read(data)) != -1) {
                    out.write(data, 0, count);
                }
                out.flush();
                out.close();
                in.close();
            } catch (Exception e) {
                Log.e("SavePublic error: ", e.getMessage());
                success = false;
            }
        }

        // Reports through the helper-level listener, so setListener must have been called or this
        // throws. The target path is returned only when the copy succeeded, null otherwise.
        if (success) {
            listener.saveToPublicSuccess();
        } else {
            listener.saveToPublicFailed();
        }

        return success ? outFile.getAbsolutePath() : null;
    }

    public interface DownloadListener {
        void downloadSuccess(String filePath);
        void downloadFailed();
        void saveToPublicSuccess();
        void saveToPublicFailed();
    }

    public interface DownloadFavoriteMusicListener {
        void downloadSuccess(String filePath);
        void downloadFailed();
    }

    /**
     * Non-static inner class, so its results reach the enclosing helper's listener; as a raw
     * AsyncTask, its parameters and result travel as Object and are cast in doInBackground and
     * onPostExecute.
     */
    public class DownloadMusicTask extends AsyncTask {

        ProgressDialog progressDialog;
        String url;
        String fileName;
        Context context;
        /**
         * Written in doInBackground on the worker thread and read in deliverResult on the UI
         * thread afterwards; reusing an existing file also sets it true.
         */
        boolean success = false;

        public DownloadMusicTask(Context context) {
            this.context = context;
        }

        protected String downloadFile(String... params) {
            url = params[0];
            fileName = params[1];
            String segment = url.substring(url.lastIndexOf('/') + 1);
            String fn = fileName + (segment.contains(".") ? segment.substring(segment.lastIndexOf('.')) : "");
            // Built from the same name fn that openFileOutput writes below inside getFilesDir, so
            // the existence check, the written file and the returned path all refer to one file.
            File destFile = new File(context.getFilesDir(), fn);

            // A file already in private storage is reused without a network request; a failed
            // download deletes its partial file, so only complete ones are reused.
            if (!destFile.exists()) {
                try {
                    HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
                    con.setRequestMethod("GET");
                    con.setUseCaches(false);
                    con.setDoInput(true);
                    con.setDoOutput(false);
                    // Redirects are followed, so the file holds the audio that the final address
                    // serves.
                    con.setInstanceFollowRedirects(true);
                    con.setRequestProperty("user-agent",
                            "Mozilla/5.0 (Linux; Android 8.0; Pixel 2 Build/OPD3.170816.012) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/84.0.4147.135 Mobile Safari/537.36");
                    con.connect();

                    // Reads through an 8 KB buffer and copies in 1 KB chunks; openFileOutput with
                    // MODE_PRIVATE replaces any file of that name.
                    InputStream in = new BufferedInputStream(con.getInputStream(), 8 * 1024);
                    OutputStream out = context.openFileOutput(fn, Context.MODE_PRIVATE);
                    byte[] data = new byte[1024];
                    int count;
                    while ((count = in.read(data)) != -1) {
                        out.write(data, 0, count);
                    }
                    out.flush();
                    out.close();
                    in.close();

                    success = true;
                    return destFile.getAbsolutePath();
                } catch (IOException e) {
                    e.printStackTrace();
                    destFile.delete();
                    success = false;
                }
            } else {
                success = true;
                return destFile.getAbsolutePath();
            }
            return null;
        }

        /**
         * Runs on the UI thread before the download: it shows an indeterminate dialog with an
         * empty title and hides the banner until deliverResult shows it again.
         */
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = ProgressDialog.show(
                    context,
                    "",
                    context.getString(R.string.music_loading_progress),
                    true);
            AdHelper.getInstance().hideBanner();
        }

        /**
         * Called from onPostExecute on the UI thread; the listener runs before the progress dialog
         * is dismissed, so any dialog the listener opens is created while the progress dialog is
         * still up.
         */
        protected void deliverResult(String filePath) {
            super.onPostExecute(filePath);
            if (success) {
                listener.downloadSuccess(filePath);
            } else {
                listener.downloadFailed();
            }

            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            AdHelper.getInstance().showBanner();
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            String[] params = (String[])objects;
            return downloadFile(params);
        }

        @Override
        protected void onPostExecute(Object result) {
            String r = (String)result;
            deliverResult(r);
        }
    }

    /**
     * Works like DownloadMusicTask but silently: there is no progress dialog or banner change, and
     * results go to its own listener field, which shadows the helper's.
     */
    public class DownloadFavoriteMusicTask extends AsyncTask {

        String url;
        String fileName;
        Context context;
        boolean success = false;
        DownloadFavoriteMusicListener listener;

        public DownloadFavoriteMusicTask(Context context, DownloadFavoriteMusicListener listener) {
            this.context = context;
            this.listener = listener;
        }

        protected String downloadFile(String... params) {
            url = params[0];
            fileName = params[1];
            // The "fav_" prefix plus fileName, with no URL extension added, names both the file
            // checked here and the one written below.
            File destFile = new File(context.getFilesDir(), "fav_" + fileName);

            if (!destFile.exists()) {
                try {
                    URL urlModel = new URL(url);
                    URLConnection connection = urlModel.openConnection();
                    connection.connect();

                    // Data is read from urlModel.openStream(), buffered at 8 KB and copied in 1 KB
                    // chunks into "fav_" + fileName.
                    InputStream input = new BufferedInputStream(urlModel.openStream(), 8*1024);
                    OutputStream output = context.openFileOutput("fav_" + fileName, Context.MODE_PRIVATE);
                    byte[] data = new byte[1024];
                    int count;
                    while ((count = input.read(data)) != -1) {
                        output.write(data, 0, count);
                    }
                    output.flush();
                    output.close();
                    input.close();

                    success = true;
                    return destFile.getAbsolutePath();
                } catch (Exception ex) {
                    Log.e("DownloadMusic error: ", ex.getMessage());
                    destFile.delete();
                    success = false;
                }
            } else {
                success = true;
                return destFile.getAbsolutePath();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected void deliverResult(String filePath) {
            super.onPostExecute(filePath);
            if (success) {
                listener.downloadSuccess(filePath);
            } else {
                listener.downloadFailed();
            }
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            String[] params = (String[])objects;
            return downloadFile(params);
        }

        @Override
        protected void onPostExecute(Object result) {
            String r = (String)result;
            deliverResult(r);
        }
    }

}
