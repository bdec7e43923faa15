/*
 * Shows songs stored on the device, with play state but no favorite or download controls. Each row
 * binds its title, subtitle, local image and its loading and playing flags from the SongModel, and
 * a tap sends a play or pause event through AppEvents. updateVH marks a row playing or stopped in
 * both this list and ContentProvider's per-tab list, then redraws all rows.
 */
package britera.free_dowloads.adapters;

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
import britera.free_dowloads.datamodels.SongModel;
import britera.free_dowloads.events.OnPauseEvent;
import britera.free_dowloads.events.OnPlayEvent;
import britera.free_dowloads.interfaces.DownloadClickListener;
import britera.free_dowloads.interfaces.MusicItemsAdapterInterface;
import britera.free_dowloads.utils.AppEvents;
import britera.free_dowloads.utils.PersistantStorage;

public class MusicLocalItemsAdapter extends RecyclerView.Adapter<MusicLocalItemsAdapter.ViewHolder> implements MusicItemsAdapterInterface {

    /**
     * Kept and changed in place; setItems appends to it and clearItems empties it.
     */
    private List<SongModel> items;
    private int currentTab = 0;
    private Context context;

    public MusicLocalItemsAdapter(List<SongModel> items, Context context) {
        this.items = items;
        this.context = context;
    }

    @Override
    public void setItems(Collection<SongModel> items) {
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

    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        private View view;
        //Views
        private ImageView imageView;
        private TextView title, subtitle;
        private ImageView imageViewStart;
        private FrameLayout loadSoundSpinner;
        private View clickArea;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            view = itemView;
            imageView = itemView.findViewById(R.id.image);
            title = itemView.findViewById(R.id.title);
            subtitle = itemView.findViewById(R.id.subtitle);
            imageViewStart = itemView.findViewById(R.id.imagePlay);
            loadSoundSpinner = itemView.findViewById(R.id.loadSoundSpinner);
            clickArea = itemView.findViewById(R.id.clickArea);
        }

        void bind(SongModel model, int position) {
            title.setText(model.title);
            subtitle.setText(model.subtitle);

            // The image is only loaded when a local URL exists; otherwise the placeholder is shown.
            if (model.bitmapLocalUrl != null) {
                // A failed load falls back to the same placeholder as a missing URL.
                Picasso.get()
                        .load(model.bitmapLocalUrl)
                        .placeholder(R.drawable.placeholder_song_dark)
                        .error(R.drawable.placeholder_song_dark)
                        .resize(200, 200)
                        .centerCrop()
                        .into(imageView);
            } else {
                imageView.setImageResource(R.drawable.placeholder_song_dark);
            }

            // The spinner shows while the model is marked as loading.
            if (model.isLoading) {
                loadSoundSpinner.setVisibility(View.VISIBLE);
            } else
                loadSoundSpinner.setVisibility(View.GONE);


            // Stopped rows get the normal background and play icon; the playing row gets the
            // active background, the stop icon and a selected title.
            if (!model.isPlaying) {
                view.setBackgroundColor(context.getResources().getColor(R.color.listItemBgColor));
                imageViewStart.setImageResource(R.drawable.ic_play_arrow_grey_400_24dp);
                title.setSelected(false);
            } else {
                view.setBackgroundColor(context.getResources().getColor(R.color.listItemBgColorActive));
                imageViewStart.setImageResource(R.drawable.ic_stop_grey_400_24dp);
                title.setSelected(true);
            }

            // position is the one captured at bind time; after the event is sent every row is
            // rebound, so highlights follow the models' flags.
            clickArea.setOnClickListener(v -> {
                if (model.isPlaying)
                    AppEvents.send(new OnPauseEvent(position));
                else
                    AppEvents.send(new OnPlayEvent(position, model.tab));
                notifyDataSetChanged();
            });
        }

    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        // The persisted list or grid mode picks the local row layout.
        if (PersistantStorage.getProperty("viewModeList"))
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_local, parent, false);
        else
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_item_local, parent, false);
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
