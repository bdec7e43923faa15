/*
 * Wraps another RecyclerView adapter and mixes native ad rows into its list, showing the combined
 * list thirty rows at a time behind a "more" button. Ads live in a SparseArray keyed by their
 * position in this adapter, and every other position is mapped back to the wrapped adapter for
 * view types and binding. Whenever the wrapped adapter reports a change, an OnFillNativeAdsEvent
 * is sent. fillListWithAd receives it while this adapter is attached and moves ads from AdHelper
 * into the next free slots within the rows now counted. The scroll listener and the button's click
 * decide when another page is shown.
 */
package britera.free_dowloads.adapters;

import android.app.Activity;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;

import britera.free_dowloads.MyApplication;
import britera.free_dowloads.R;
import britera.free_dowloads.events.OnFillNativeAdsEvent;
import britera.free_dowloads.utils.AdHelper;
import britera.free_dowloads.utils.AppEvents;
import britera.free_dowloads.utils.AppmetricaEventsHelper;
import britera.free_dowloads.utils.PersistantStorage;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AdWrapperAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type returned for ad rows; the wrapped adapter's own view types must differ from it, or
     * its rows would be inflated as ads.
     */
    private static final int VIEW_HOLDER_NATIVE_AD_TYPE = 600;

    private RecyclerView.Adapter userAdapter;
    /**
     * How many rows from the end the last visible row may be before the more button appears.
     */
    private int visibleThreshold = 2;
    /**
     * Written by the scroll listener from the layout manager on each scroll.
     */
    private int lastVisibleItem, totalItemCount;
    /**
     * Ads keyed by their position in this adapter; keys stay in ascending order, so the last entry
     * is the ad furthest down the list, from which the next slot is found.
     */
    private SparseArray<UnifiedNativeAd> nativeAdList = new SparseArray<>();
    /**
     * Stored as the constructor's argument plus one: the spacing between consecutive ad positions,
     * so each ad follows that many wrapped rows.
     */
    private int nativeStep;
    /**
     * Number of thirty-row pages shown; raised only by the more button.
     */
    private int page = 1;
    /**
     * Recomputed by every getItemCount call; true once the whole list fits in the pages shown.
     */
    private boolean lastPage = false;

    public AdWrapperAdapter(RecyclerView.Adapter userAdapter, RecyclerView recyclerView, int nativeStep, Activity activity, View moreButton) {
        this.userAdapter = userAdapter;
        this.nativeStep = nativeStep + 1;
        // Starts loading ads now; they are placed later, when fill events arrive.
        AdHelper.getInstance().loadNativeAds(activity);

        // After the page is raised, getItemCount allows thirty more rows; both adapters are
        // refreshed, then an interstitial is shown and the load-more event reported.
        moreButton.setOnClickListener(v -> {
                    this.page++;
                    this.notifyDataSetChanged();
                    userAdapter.notifyDataSetChanged();
                    AdHelper.getInstance().showInterstitialAd();
                    AppmetricaEventsHelper.loadMoreEventReport();
                }
        );

        if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {

            final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

            // Removes every scroll listener already on the RecyclerView, so only the one added
            // below toggles the button.
            recyclerView.clearOnScrollListeners();
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    totalItemCount = linearLayoutManager.getItemCount();
                    lastVisibleItem = linearLayoutManager
                            .findLastVisibleItemPosition();

                    // The button shows near the end of a page that is not the last, e.g. with 30
                    // rows counted and row 28 last visible, 30 <= 28 + 2; on the last page it
                    // always hides.
                    if (!lastPage && totalItemCount <= (lastVisibleItem
                            + visibleThreshold)) {
                        // Fades only when the visibility actually changes, so repeated scroll
                        // callbacks don't restart the animation.
                        if (moreButton.getVisibility() != View.VISIBLE) {
                            moreButton.startAnimation(
                                    AnimationUtils.loadAnimation(activity, android.R.anim.fade_in)
                            );
                        }
                        moreButton.setVisibility(View.VISIBLE);
                    } else {
                        if (moreButton.getVisibility() != View.GONE){
                            moreButton.startAnimation(
                                    AnimationUtils.loadAnimation(activity, android.R.anim.fade_out)
                            );
                        }
                        moreButton.setVisibility(View.GONE);
                    }
                }
            });
        }

        userAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                // Ads placed past a list that has shrunk are dropped, as fillListWithAd would not
                // place them now, so every remaining position maps to a row or an ad.
                for (int i = nativeAdList.size() - 1; i >= 0 && nativeAdList.keyAt(i) >= getUserAdapterItemCount() + i; i--)
                    nativeAdList.removeAt(i);
                // After pruning, every row is rebound and a fill request is sent so any newly free
                // slots get ads.
                AdWrapperAdapter.this.notifyDataSetChanged();
                AppEvents.send(new OnFillNativeAdsEvent());
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                super.onItemRangeInserted(positionStart, itemCount);
                // Inserted rows may open new ad slots, so the same fill request is sent; nothing
                // is pruned here because the list only grew.
                AdWrapperAdapter.this.notifyDataSetChanged();
                AppEvents.send(new OnFillNativeAdsEvent());
            }
        });
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // Paired with onAttachedToRecyclerView, so fill events reach fillListWithAd only while
        // this adapter is attached.
        AppEvents.unregister(this);
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        AppEvents.register(this);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == VIEW_HOLDER_NATIVE_AD_TYPE) {
            View view;
            // The persisted list or grid mode picks the ad layout.
            if (PersistantStorage.getProperty("viewModeList")) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_ad, parent, false);
            } else {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_item_ad, parent, false);
            }

            return new NativeCustomAdViewHolder(view);
        } else {
            return userAdapter.onCreateViewHolder(parent, viewType);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof NativeCustomAdViewHolder) {
            NativeCustomAdViewHolder viewHolder = (NativeCustomAdViewHolder) holder;
            // The holder's type came from getItemViewType, so an ad is stored at this position.
            viewHolder.bind(nativeAdList.get(position));
        } else {
            userAdapter.onBindViewHolder(holder, getPositionInUserAdapter(position));
        }
    }

    @Override
    public int getItemCount() {
        // Example: 50 wrapped rows and 8 ads give 58; page 1 returns 30, and on page 2, since 60 >
        // 58, the last page is marked and 58 is returned.
        int itemCount = getNativeAdsCount() + getUserAdapterItemCount();
        // Worked out anew on each call, so a list that grows past the page is paged again;
        // disabling ads shows all items at once.
        lastPage = page * 30 > itemCount || MyApplication.getInstance().adDisabled;
        return !lastPage ? page * 30 : itemCount;
    }

    @Override
    public int getItemViewType(int position) {
        if (isNativeAdPosition(position)) {
            return VIEW_HOLDER_NATIVE_AD_TYPE;
        } else {
            return userAdapter.getItemViewType(getPositionInUserAdapter(position));
        }
    }

    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
        if (holder instanceof NativeCustomAdViewHolder) {
            ((NativeCustomAdViewHolder) holder).recycle();
        }
    }

    /**
     * Destroys every placed ad and empties the map; positions then map straight to wrapped rows
     * until new ads are filled.
     */
    public void destroyNativeAds(){
        if (nativeAdList != null){
            for(int i = 0; i < nativeAdList.size(); i++) {
                nativeAdList.valueAt(i).destroy();
            }
            nativeAdList.clear();
        }
    }

    private int getNativeAdsCount() {
        return nativeAdList != null ? nativeAdList.size() : 0;
    }

    private int getUserAdapterItemCount() {
        return userAdapter != null ? userAdapter.getItemCount() : 0;
    }

    private boolean isNativeAdPosition(int position) {
        return nativeAdList.get(position) != null;
    }

    /**
     * Subtracts one ad per full step of positions above, capped at the number of ads placed. With
     * an argument of 4 (step 5) and ads at 4 and 9, position 10 gives 10 - 2 = 8 and position 3
     * stays 3.
     */
    private int getPositionInUserAdapter(int position) {
        return position - Math.min(nativeAdList.size(), position / nativeStep);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void fillListWithAd(OnFillNativeAdsEvent event) {
        // Example: with an argument of 4 and 20 wrapped rows on one page, ads go to 4, 9, 14 and
        // 19, each raising the count by one; slot 24 ends the loop because the count is then 24.
        int index = findNextAdPosition();
        while (canUseThisPosition(index)) {
            UnifiedNativeAd nativeAd = AdHelper.getInstance().getNativeAd();
            // The helper has no ad ready; remaining slots wait for the next fill event.
            if(nativeAd == null) {
                return;
            }
            nativeAdList.put(index, nativeAd);
            notifyItemInserted(index);
            // While the count is capped at the page, the ad pushes the page's last row out.
            if (!lastPage)
                notifyItemRemoved(page * 30);

            index = findNextAdPosition();
        }
    }

    private int findNextAdPosition() {
        // The next slot is one step past the highest placed ad, or step minus one (the
        // constructor's argument) for the first ad.
        return nativeAdList.size() > 0 ? nativeAdList.keyAt(nativeAdList.size() - 1) + nativeStep : nativeStep - 1;
    }

    private boolean canUseThisPosition(int index){
        // The getItemCount call also refreshes lastPage before fillListWithAd reads it.
        return nativeAdList.get(index) == null && getItemCount() > index;
    }

    /**
     * Holder for an ad row; its constructor registers the headline, call-to-action, media and
     * advertiser views with the UnifiedNativeAdView, so the SDK knows which view shows which
     * asset.
     */
    static class NativeCustomAdViewHolder extends RecyclerView.ViewHolder {

        private UnifiedNativeAdView adView;
        private TextView adTitle;
        private TextView adCallToAction;
        private MediaView nativeIconView;

        public UnifiedNativeAdView getAdView() {
            return adView;
        }

        NativeCustomAdViewHolder(final View v) {
            super(v);

            adView = v.findViewById(R.id.custom_native_view);

            adTitle = v.findViewById(R.id.ad_title);
            adCallToAction = v.findViewById(R.id.ad_call_to_action);
            nativeIconView = v.findViewById(R.id.ad_image);

            adView.setMediaView(nativeIconView);
            adView.setHeadlineView(adTitle);
            adView.setCallToActionView(adCallToAction);
            // The advertiser view is looked up inside the ad view rather than the whole row.
            adView.setAdvertiserView(adView.findViewById(R.id.ad_sponsored));
        }

        void bind(UnifiedNativeAd nativeAd) {
            if (adView.getHeadlineView() != null) {
                ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());
            }
            // Selecting the title lets it scroll if its layout ellipsizes it as a marquee.
            adTitle.setSelected(true);
            if(adView.getCallToActionView() != null){
                ((TextView) adView.getCallToActionView()).setText(nativeAd.getCallToAction());
            }
            // The ad is attached last, after its text views have been filled.
            adView.setNativeAd(nativeAd);
        }

        void recycle() {}
    }
}
