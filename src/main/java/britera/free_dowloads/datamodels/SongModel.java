/*
 * Describes one track row as public, mutable fields: identity (id, tab, title, sound_url), display
 * data (image id, local bitmap uri, drawable) and per-row UI flags. Instances come from either a
 * resource-based constructor or a local-file constructor, or are copied from an existing model,
 * and the copy keeps a link back to its source in original. Equality and hashing use only id, tab,
 * title and sound_url, so the flags and display data can change without changing a model's
 * identity in sets or maps.
 */
package britera.free_dowloads.datamodels;

import android.graphics.drawable.Drawable;
import android.net.Uri;

public class SongModel {


    public boolean isPlaying = false;
    public boolean isFavorite = false;
    public boolean isLoading = false;
    public boolean isLocal = false;
    public boolean isSearchResult = false;

    /**
     * Starts at -1 and is set by none of the constructors, so it stays -1 until a caller assigns
     * it.
     */
    public int itemPosition = -1;
    public int id;
    public int tab;
    public int image_id;

    public Uri bitmapLocalUrl;
    public String favUri;
    public Drawable drawable;

    public String title;
    public String subtitle;
    public String sound_url;

    public SongModel original;

    /**
     * Leaves bitmapLocalUrl null and every flag false.
     */
    public SongModel(int id, int tab, int image_id, String title, String sound_url, String subtitle) {
        this.id = id;
        this.tab = tab;
        this.image_id = image_id;
        this.title = title;
        this.sound_url = sound_url;
        this.subtitle = subtitle;
    }

    /**
     * Leaves id and image_id at 0, so two local models with the same tab, title and sound_url
     * count as equal.
     */
    public SongModel(int tab, boolean isLocal, String title, String sound_url, Uri bitmapLocalUrl, String subtitle) {
        this.tab = tab;
        this.isLocal = isLocal;
        this.title = title;
        this.sound_url = sound_url;
        this.bitmapLocalUrl = bitmapLocalUrl;
        this.subtitle = subtitle;
    }

    /**
     * Copies the field references, so both models share the same Uri and Drawable objects;
     * isSearchResult and itemPosition are not copied and stay false and -1.
     */
    public SongModel(SongModel songModel) {
        this.id = songModel.id;
        this.tab = songModel.tab;
        this.image_id = songModel.image_id;
        this.isPlaying = songModel.isPlaying;
        this.isFavorite = songModel.isFavorite;
        this.isLoading = songModel.isLoading;
        this.isLocal = songModel.isLocal;
        this.bitmapLocalUrl = songModel.bitmapLocalUrl;
        this.favUri = songModel.favUri;
        this.drawable = songModel.drawable;
        this.title = songModel.title;
        this.subtitle = songModel.subtitle;
        this.sound_url = songModel.sound_url;
        // Points back to the model this copy was made from; a copy of a copy points to the
        // intermediate copy.
        this.original = songModel;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;
        SongModel item = (SongModel) obj;
        if (id != item.id)
            return false;
        if (tab != item.tab)
            return false;
        // Both models need a non-null title here and a non-null sound_url on the next line, or the
        // comparison throws NullPointerException.
        if (!title.equals(item.title))
            return false;
        return sound_url.equals(item.sound_url);
    }

    @Override
    public int hashCode() {
        // Mixes the same four fields that equals compares, so equal models always hash equally;
        // for example id 1 and tab 2 give 1*31+2 = 33 before the title and sound_url hashes are
        // folded in.
        int result = id;
        result = 31 * result + tab;
        result = 31 * result + title.hashCode();
        result = 31 * result + sound_url.hashCode();
        return result;
    }
}
