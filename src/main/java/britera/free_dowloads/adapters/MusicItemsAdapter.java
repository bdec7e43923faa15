/*
 * Shows a list of songs with play state, a favorite toggle and a download button, each row
 * rebinding from the SongModel it holds. Rows read and write flags on the model (isPlaying,
 * isLoading, isFavorite, favUri) and send play, pause and favorite events through AppEvents.
 * Favorite state is looked up from ContentProvider on every bind, and adding a favorite first
 * downloads the sound file. updateVH sets the playing flag in both this list and ContentProvider's
 * per-tab list, then redraws every row.
 */
package britera.free_dowloads.adapters;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import java.util.Collection;
import java.util.List;

import britera.free_dowloads.ContentProvider;
import britera.free_dowloads.R;
import britera.free_dowloads.TabsService;
import britera.free_dowloads.datamodels.FavoriteItem;
import britera.free_dowloads.datamodels.SongModel;
import britera.free_dowloads.events.OnFavResultEvent;
import britera.free_dowloads.events.OnPauseEvent;
import britera.free_dowloads.events.OnPlayEvent;
import britera.free_dowloads.interfaces.DownloadClickListener;
import britera.free_dowloads.interfaces.MusicItemsAdapterInterface;
import britera.free_dowloads.utils.AppEvents;
import britera.free_dowloads.utils.AppmetricaEventsHelper;
import britera.free_dowloads.utils.DownloadHelper;
import britera.free_dowloads.utils.PersistantStorage;

public class MusicItemsAdapter extends RecyclerView.Adapter<MusicItemsAdapter.ViewHolder> implements MusicItemsAdapterInterface {

    /**
     * The list passed in is kept and changed in place.
     */
    private List<SongModel> items;
    private int currentTab = 0;
    Context context;
    private DownloadClickListener downloadListener;

    public MusicItemsAdapter(List<SongModel> items, Context context) {
        this.items = items;
        this.context = context;
    }

    @Override
    public void setItems(Collection<SongModel> items) {
        // Appends to the current items rather than replacing them; clearItems empties the list
        // first when the items are to be replaced.
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public void clearItems() {
        if (items != null) {
            items.clear();
            notifyDataSetChanged();
        }
    }

    @Override
    public void setCurrentTab(int tab) {
        currentTab = tab;
    }

    @Override
    public SongModel getItem(int position) {
        return items.get(position);
    }

    @Override
    public void setDownloadClickListener(DownloadClickListener listener) {
        downloadListener = listener;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        private View view;
        //Views
        private ImageView imageView;
        private TextView title, subtitle;
        private ImageView imageViewStart;
        private ImageView downloadButton;
        ImageView favButton;
        FrameLayout loadSoundSpinner;
        private View clickArea;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            view = itemView;
            imageView = itemView.findViewById(R.id.image);
            title = itemView.findViewById(R.id.title);
            subtitle = itemView.findViewById(R.id.subtitle);
            downloadButton = itemView.findViewById(R.id.downloadButton);
            imageViewStart = itemView.findViewById(R.id.imagePlay);
            favButton = itemView.findViewById(R.id.favorite_item);
            loadSoundSpinner = itemView.findViewById(R.id.loadSoundSpinner);
            clickArea = itemView.findViewById(R.id.clickArea);
        }

        ObjectAnimator pulseAnimator;

        /**
         * position is captured by the click lambdas below, so they report the position the row had
         * when it was bound.
         */
        void bind(SongModel model, int position) {
            title.setText(model.title);
            subtitle.setText(model.subtitle);
            // The image loads from model.image_id, cropped to 200 by 200 pixels, with a gradient
            // shown until it arrives.
            Picasso.get()
                    .load(model.image_id)
                    .placeholder(R.drawable.gradient_drawable)
                    .resize(200, 200)
                    .centerCrop()
                    .into(imageView);

            if (model.isLoading) {
                loadSoundSpinner.setVisibility(View.VISIBLE);
            } else
                loadSoundSpinner.setVisibility(View.GONE);

            //Animate Download Button
            downloadButton.setScaleX(1);
            downloadButton.setScaleY(1);
            downloadButton.clearAnimation();
            downloadButton.animate().cancel();

            if (pulseAnimator != null)
                pulseAnimator.cancel();

            if (!model.isPlaying) {
                view.setBackgroundColor(context.getResources().getColor(R.color.listItemBgColor));
                imageViewStart.setImageResource(R.drawable.ic_play_arrow_grey_400_24dp);
                title.setSelected(false);

                downloadButton.animate().cancel();
            } else {
                view.setBackgroundColor(context.getResources().getColor(R.color.listItemBgColorActive));
                imageViewStart.setImageResource(R.drawable.ic_stop_grey_400_24dp);
                title.setSelected(true);

                // Pulses the playing row's download button between scale 1 and 1.4, 310 ms each
                // way, until the holder is rebound.
                pulseAnimator = ObjectAnimator.ofPropertyValuesHolder
                        (downloadButton,
                                PropertyValuesHolder.ofFloat("scaleX", 1.4f),
                                PropertyValuesHolder.ofFloat("scaleY", 1.4f));
                pulseAnimator.setDuration(310);
                pulseAnimator.setRepeatCount(ObjectAnimator.INFINITE);
                pulseAnimator.setRepeatMode(ObjectAnimator.REVERSE);
                pulseAnimator.start();
            }


            // Favorite state is read from the store on every bind and written onto the model, so
            // the click handler below sees it.
            FavoriteItem fav = ContentProvider.getInstance(context).getIfFavorite(model, context);

            model.isFavorite = fav != null;

            if (model.isFavorite)
                model.favUri = fav.uri;

            if (model.isFavorite)
                favButton.setImageResource(R.drawable.ic_heart_fav_red);
            else favButton.setImageResource(R.drawable.ic_heart_fav);

            favButton.setOnClickListener(v -> {
                DownloadHelper dh = new DownloadHelper();
                if (!model.isFavorite) {
                    // The file name is the text after the last slash of the URL, e.g.
                    // "music/a.mp3" gives "a.mp3"; without a slash the whole URL is used.
                    String name = model.sound_url.substring(model.sound_url.lastIndexOf('/') + 1);

                    loadSoundSpinner.setVisibility(View.VISIBLE);

                    dh.downloadFavoriteMusic(model.sound_url, name, new DownloadHelper.DownloadFavoriteMusicListener() {
                        @Override
                        public void downloadSuccess(String fileName) {
                            model.favUri = fileName;
                            ContentProvider.getInstance(context).addToFavorite(model, context);

                            loadSoundSpinner.setVisibility(View.GONE);

                            // Reads model.isFavorite as it stands after addToFavorite, showing the
                            // red heart and reporting a favorite, or else clearing favUri.
                            if (model.isFavorite) {
                                favButton.setImageResource(R.drawable.ic_heart_fav_red);
                                AppEvents.send(new OnFavResultEvent(true, true));
                                AppmetricaEventsHelper.favoriteEventReport(model.tab, model.id);
                            } else {
                                model.favUri = null;
                                favButton.setImageResource(R.drawable.ic_heart_fav);
                                AppEvents.send(new OnFavResultEvent(true, false));
                            }

                            TabsService.inst().onTabDataChange(model.tab);
                        }

                        @Override
                        public void downloadFailed() {
                            loadSoundSpinner.setVisibility(View.GONE);
                        }
                    }, context);
                } else {
                    // Already a favorite: nothing is downloaded; favUri is cleared and the same
                    // addToFavorite call is made, with the event's second flag false, as in the
                    // non-favorite branch above.
                    model.favUri = null;
                    favButton.setImageResource(R.drawable.ic_heart_fav);
                    ContentProvider.getInstance(context).addToFavorite(model, context);
                    AppEvents.send(new OnFavResultEvent(true, false));

                    TabsService.inst().onTabDataChange(model.tab);
                }
            });
                // A listener is attached only if one was set before binding; the inner check
                // covers a later null.
                if (downloadListener != null){
                    downloadButton.setOnClickListener(v -> {
                        if (downloadListener != null) {
                            downloadListener.onDownloadButtonClick(position, model);
                        }
                    });
                }


            // Sends pause or play for this row, then rebinds every row so each redraws from its
            // model's current flags.
            clickArea.setOnClickListener(v -> {
                if (model.isPlaying)
                    AppEvents.send(new OnPauseEvent(position));
                else
                    AppEvents.send(new OnPlayEvent(position, model.tab));
                notifyDataSetChanged();
            });
        }

        public ImageView getDownloadButton() {
            return downloadButton;
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The persisted list or grid mode picks the row layout.
        View view;
        if (PersistantStorage.getProperty("viewModeList"))
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item, parent, false);
        else
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.bind(items.get(position), position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void updateVH(int position, int tab, boolean isPlaying) {
        try {

            // Looks up the same position in ContentProvider's list for the tab; that model and
            // this adapter's item both get the flag.
            SongModel model = ContentProvider.getInstance(context).getUrls().get(tab).get(position);

            items.get(position).isPlaying = isPlaying;

            model.isPlaying = isPlaying;

            notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
