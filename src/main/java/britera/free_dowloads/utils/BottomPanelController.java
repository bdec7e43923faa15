/*
 * Drives the bottom playback panel as a lazily created singleton that registers with AppEvents
 * when constructed; init must run first, because show, hide, the seek handlers and the menu all
 * use the views it looks up. show records the song, tab and position being played, reveals the
 * panel and loads its artwork. Play and pause clicks post OnPauseEvent or OnPlayEvent, while the
 * next button and the menu toggles call the music service on MyApplication directly. Event
 * handlers move the seek bar and hide the panel when search results change, and updateMargins
 * keeps the registered list and load-more button above the panel and any ad banner.
 */
package britera.free_dowloads.utils;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import britera.free_dowloads.BaseTab;
import britera.free_dowloads.MyApplication;
import britera.free_dowloads.R;
import britera.free_dowloads.datamodels.SongModel;
import britera.free_dowloads.events.OnNotificationCancelEvent;
import britera.free_dowloads.events.OnPauseEvent;
import britera.free_dowloads.events.OnPlayEvent;
import britera.free_dowloads.events.OnSearchTabUpdateEvent;
import britera.free_dowloads.events.OnUpdateSeekBarEvent;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BottomPanelController {

    /**
     * Created on the first inst() call and reused after that.
     */
    private static BottomPanelController inst;

    private TextView title;
    private TextView tab;
    private ImageView pauseBtn;
    private ImageView menuBtn;
    private ImageView nextBtn;
    private ImageView image;
    private View controllersLoadSoundSpinner;
    private LinearLayout controllersLayout;
    private String currentTabName;
    private SongModel currentItem;

    private SeekBar seekBar;
    /**
     * True while the user drags the thumb, so that setSeekProgress leaves the bar alone and
     * position events do not pull it away mid-drag.
     */
    boolean seekTracking = false;
    private int playTabId;
    private BaseTab playTab;
    private int playPosition;

    /**
     * updateMargins reserves the panel's height only while this is true.
     */
    boolean shown = false;

    private RecyclerView recyclerView;
    private Button loadMoreBtn;
    private Activity activity;
    /**
     * Decides both the icon on the play/pause button and which event its next click sends.
     */
    private boolean isPlay = false;

    public static BottomPanelController inst() {
        if (inst == null) {
            inst = new BottomPanelController();
        }
        return inst;
    }

    /**
     * Because registration happens here, the instance receives subscribed events from the first
     * inst() call onward.
     */
    private BottomPanelController() {
        AppEvents.register(this);
    }

    /**
     * Looks up every panel view under bottomControllersLayout, starts the panel and spinner
     * hidden, and wires the listeners.
     */
    public void init(Activity activity) {
        this.activity = activity;

        controllersLayout = activity.findViewById(R.id.bottomControllersLayout);
        controllersLayout.setVisibility(View.GONE);

        title =  controllersLayout.findViewById(R.id.controllersTitle);
        tab = controllersLayout.findViewById(R.id.controllersTabTitle);

        pauseBtn = controllersLayout.findViewById(R.id.controllersPlayStop);
        nextBtn = controllersLayout.findViewById(R.id.controllersNext);
        image = controllersLayout.findViewById(R.id.controllersImage);
        menuBtn = controllersLayout.findViewById(R.id.controllersMenu);

        controllersLoadSoundSpinner = controllersLayout.findViewById(R.id.controllersLoadSoundSpinner);
        controllersLoadSoundSpinner.setVisibility(View.GONE);

        // The spinner shown here stays visible until show() hides it again for the next song.
        nextBtn.setOnClickListener(view -> {
            MyApplication.getInstance().musicSrv.playNext();
            controllersLoadSoundSpinner.setVisibility(View.VISIBLE);
        });

        menuBtn.setOnClickListener(view -> showPopupMenu(view));

        pauseBtn.setOnClickListener(r -> {
            // Clicks do nothing while no service is set or a sound is loading; otherwise isPlay
            // flips, the icon follows, and the event carries the stored position, plus the tab id
            // when playing.
            if (MyApplication.getInstance().musicSrv != null && !MyApplication.getInstance().musicSrv.isSoundLoading()) {
                if (isPlay) {
                    isPlay = false;
                    pauseBtn.setImageResource(R.drawable.ic_play_arrow_white_24dp);
                    AppEvents.send(new OnPauseEvent(playPosition));
                } else {
                    pauseBtn.setImageResource(R.drawable.ic_pause_white_24dp);
                    isPlay = true;
                    AppEvents.send(
                            new OnPlayEvent(
                                    playPosition, playTabId
                            )
                    );
                }
            }
        });

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(controllersLayout.getLayoutParams());
        // Lifts the panel 55 dp above the screen bottom unless ads are disabled, when it sits at
        // 0.
        layoutParams.bottomMargin = CommonUtils.dpToPx(activity, MyApplication.getInstance().adDisabled ? 0f : 55f);
        layoutParams.gravity = Gravity.BOTTOM;
        controllersLayout.setLayoutParams(layoutParams);

        this.seekBar = controllersLayout.findViewById(R.id.progress);
        this.seekBar.setProgress(0);
        this.seekBar.setVisibility(View.VISIBLE);
        // Clickability serves as the "track ready" flag: initSeek sets it, resetSeek clears it,
        // and onStopTrackingTouch reads it.
        this.seekBar.setClickable(false);
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                System.out.println("onStartTrackingTouch!");
                seekTracking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                System.out.println("onStopTrackingTouch!");
                seekTracking = false;
                // A drag made before initSeek snaps back to 0; after it, the progress is passed to
                // the service in the same units as the max set by initSeek.
                if (!seekBar.isClickable()) {
                    seekBar.setProgress(0);
                } else {
                    MyApplication.getInstance().musicSrv.setCurrentPosition(seekBar.getProgress());
                }
            }
        });
    }

    /**
     * pause and resume only bring the flag and icon into line; unlike a button click, they send no
     * event.
     */
    public void pause() {
        if (this.isPlay) {
            this.isPlay = false;
            pauseBtn.setImageResource(R.drawable.ic_play_arrow_white_24dp);
        }
    }

    public void resume() {
        if (!this.isPlay) {
            this.isPlay = true;
            pauseBtn.setImageResource(R.drawable.ic_pause_white_24dp);
        }
    }

    public void loading() {
        // The null check lets this run before init has found the spinner.
        if (controllersLoadSoundSpinner != null) {
            controllersLoadSoundSpinner.setVisibility(View.VISIBLE);
        }
    }

    public void toFront() {
        controllersLayout.bringToFront();
    }

    /**
     * Stores the tab, tab id, position and song that the menu and the play/pause events use later,
     * then resets the panel to the playing state with the spinner hidden.
     */
    public void show(SongModel item, BaseTab tab, int playPosition, int tabId) {
        this.playTab = tab;
        this.playTabId = tabId;
        this.playPosition = playPosition;
        this.currentItem = item;

        controllersLayout.setVisibility(View.VISIBLE);
        controllersLoadSoundSpinner.setVisibility(View.GONE);
        isPlay = true;
        shown = true;
        pauseBtn.setImageResource(R.drawable.ic_pause_white_24dp);
        // Posted so that it runs after the panel's layout, when its height is known.
        controllersLayout.post(() -> updateMargins(recyclerView, loadMoreBtn));
        title.setText(item.title);

        this.tab.setText(item.subtitle);
        // The subtitle doubles as the current tab name that getCurrentTabName returns.
        currentTabName = item.subtitle;

        // Local songs load bitmapLocalUrl with placeholder_song on failure, and remote songs load
        // image_id; both are cropped to 200×200.
        if (item.isLocal) {
            Picasso.get()
                    .load(item.bitmapLocalUrl)
                    .placeholder(R.drawable.gradient_drawable)
                    .resize(200, 200)
                    .centerCrop()
                    .error(R.drawable.placeholder_song)
                    .into(this.image);
        } else {
            Picasso.get()
                    .load(item.image_id)
                    .placeholder(R.drawable.gradient_drawable)
                    .resize(200, 200)
                    .centerCrop()
                    .into(this.image);
        }
    }

    public String getCurrentTabName() {
        return currentTabName;
    }

    public void setCurrentTabName(String currentTabName) {
        this.currentTabName = currentTabName;
    }

    /**
     * Margins can be updated at once here, since with shown false the panel height no longer
     * counts.
     */
    public void hide() {
        controllersLayout.setVisibility(View.GONE);
        shown = false;
        updateMargins(recyclerView, loadMoreBtn);
    }

    public void setRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    public void setLoadMoreBtn(Button loadMoreBtn) {
        this.loadMoreBtn = loadMoreBtn;
    }

    /**
     * The IfNull variants keep the first view registered, whereas the plain setters replace it.
     */
    public void setRecyclerViewIfNull(RecyclerView recyclerView) {
        if (this.recyclerView == null) {
            this.recyclerView = recyclerView;
        }
    }

    public void setLoadMoreBtnIfNull(Button loadMoreBtn) {
        if (this.loadMoreBtn == null) {
            this.loadMoreBtn = loadMoreBtn;
        }
    }

    /**
     * Setting max to the duration keeps the progress values in the units that setCurrentPosition
     * receives.
     */
    public void initSeek(int duration) {
        this.seekBar.setMax(duration);
        this.seekBar.setClickable(true);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSearchTabUpdate(OnSearchTabUpdateEvent event) {
        // Search results become stale when the search tab updates, so the panel and notification
        // for such a song are dropped. Before any song is shown there is nothing to drop.
        if (this.currentItem != null && this.currentItem.isSearchResult) {
            this.hide();
            AppEvents.send(new OnNotificationCancelEvent());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void setSeekProgress(OnUpdateSeekBarEvent event) {
        // Updates that arrive during a drag are dropped and not queued, so after release the bar
        // shows the dragged value until the next event.
        if (!seekTracking) {
            this.seekBar.setProgress(event.getPos());
        }
    }

    /**
     * Returns the bar to the state it had before initSeek, so drags snap back to 0 again.
     */
    public void resetSeek() {
        this.seekBar.setProgress(0);
        this.seekBar.setClickable(false);
    }

    public boolean isShown() {
        return shown;
    }

    /**
     * Does nothing unless both views are passed, and any exception is swallowed. Example with ads
     * on: shown with a 150 px panel and a 50 dp banner at density 2 gives 100 + 150 = 250 px;
     * hidden gives 100 px.
     */
    public void updateMargins(RecyclerView recyclerView, Button loadMoreBtn) {
        try {
            if (recyclerView != null && loadMoreBtn != null) {
                // The copy starts from the list's current params, so if activity is null its
                // existing bottom margin is kept and passed to the button.
                FrameLayout.LayoutParams rec = new FrameLayout.LayoutParams(recyclerView.getLayoutParams());
                FrameLayout.LayoutParams btn = new FrameLayout.LayoutParams(loadMoreBtn.getLayoutParams());
                int height = shown
                        ? controllersLayout.getHeight()
                        : 0;
                if (activity != null) {
                    rec.bottomMargin = MyApplication.getInstance().adDisabled
                            ? height
                            : CommonUtils.dpToPx(activity, AdHelper.getInstance().getBannerHeight()) + height;
                }

                // The button shares the list's margin and is pinned to the bottom, so it sits just
                // above the panel or banner.
                btn.bottomMargin = rec.bottomMargin;
                btn.gravity = Gravity.BOTTOM;
                loadMoreBtn.setLayoutParams(btn);
                loadMoreBtn.requestLayout();
                recyclerView.setLayoutParams(rec);
                recyclerView.requestLayout();
            }
        } catch (Exception e) { }
    }

    /**
     * Needs show() to have run first, because it reads playTab and currentItem. Checked states
     * come from the service, and download, ringtone and share actions go through the playing tab
     * with the stored position.
     */
    private void showPopupMenu(View view) {
        this.playTab.initiateCheckPermission();
        PopupMenu dropDownMenu = new PopupMenu(activity, view);
        dropDownMenu.inflate(R.menu.dropdown_grid_item);
        dropDownMenu.getMenu().findItem(R.id.item_auto_repeat).setChecked(MyApplication.getInstance().musicSrv.getLooping());
        dropDownMenu.getMenu().findItem(R.id.item_random_play).setChecked(MyApplication.getInstance().musicSrv.getRandom());

        // Local songs hide the download, ringtone and alarm items.
        if (this.currentItem.isLocal) {
            dropDownMenu.getMenu().findItem(R.id.item_menu_download).setVisible(false);
            dropDownMenu.getMenu().findItem(R.id.item_menu_ringtone).setVisible(false);
            dropDownMenu.getMenu().findItem(R.id.item_menu_alarm).setVisible(false);
        }

        dropDownMenu.setOnMenuItemClickListener(menuItem -> {
            switch (menuItem.getItemId()) {
                case R.id.item_menu_download: {
                    playTab.initiateDownload(playPosition, DownloadingTarget.MUSIC);
                    return true;
                }
                case R.id.item_menu_ringtone: {
                    playTab.initiateDownload(playPosition, DownloadingTarget.RINGTONE);
                    return true;
                }
                case R.id.item_menu_alarm: {
                    playTab.initiateDownload(playPosition, DownloadingTarget.ALARM);
                    return true;
                }
                case R.id.item_auto_repeat: {
                    // The flag is flipped and then read back, so the check mark shows the
                    // service's actual state.
                    MyApplication.getInstance().musicSrv.setLooping(!MyApplication.getInstance().musicSrv.getLooping());
                    menuItem.setChecked(MyApplication.getInstance().musicSrv.getLooping());
                    return true;
                }
                case R.id.item_menu_hide: {
                    hide();
                    return true;
                }
                case R.id.item_random_play: {
                    MyApplication.getInstance().musicSrv.setRandom(!MyApplication.getInstance().musicSrv.getRandom());
                    menuItem.setChecked(MyApplication.getInstance().musicSrv.getRandom());
                    return true;
                }
                case R.id.item_menu_share: {
                    playTab.initiateShare(playPosition);
                    return true;
                }
                default: {
                    return false;
                }
            }
        });
        dropDownMenu.setOnDismissListener(menu -> { });

        dropDownMenu.show();
    }
}
