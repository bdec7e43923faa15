/*
 * Background loader that caches a remote sound file in the app's private files directory and
 * reports its path. The file name is the last path segment of the URL passed under the "url"
 * bundle key. If a file with that name already exists, the download is skipped entirely. The
 * result always carries the absolute path, and success is false only when the download throws.
 */
package britera.free_dowloads;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import androidx.loader.content.AsyncTaskLoader;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class SoundLoader extends AsyncTaskLoader<SoundLoader.Result> {

    private String file_url = null;

    public SoundLoader(Context context, Bundle args){
        super(context);
        if(args != null){
            file_url = args.getString("url");
        }
    }

    @Override
    public Result loadInBackground() {
        // Example: ".../a/b.mp3" yields "b.mp3". Names are not made unique, so two URLs with the
        // same last segment share one cached file.
        String fileName = file_url.substring(file_url.lastIndexOf('/') + 1, file_url.length());
        File file = new File(getContext().getFilesDir(), fileName);

        if(!file.exists()) {
            try {
                URL url = new URL(file_url);
                URLConnection connection = url.openConnection();
                connection.connect();
                connection.getContentLength();
                InputStream input = new BufferedInputStream(url.openStream(),
                        8192);
                OutputStream output = getContext().openFileOutput(fileName, Context.MODE_PRIVATE);
                byte data[] = new byte[1024];
                int count;
                // read returns -1 at end of stream, and only the count bytes actually read are
                // written from the 1 KB buffer.
                while ((count = input.read(data)) != -1) {
                    output.write(data, 0, count);
                }

                output.flush();
                output.close();
                input.close();

                return new Result(file.getAbsolutePath(), true);
            } catch (Exception e) {
                Log.e("Error: ", e.getMessage());
                // A partial file would be taken as loaded next time.
                file.delete();
                return new Result(file.getAbsolutePath(), false);
            }
        }
        // File already loaded
        return new Result(file.getAbsolutePath(), true);
    }

    public static class Result{
        public String path;
        public boolean success = false;

        public Result(String path, boolean success){
            this.path = path;
            this.success = success;
        }
    }
}
