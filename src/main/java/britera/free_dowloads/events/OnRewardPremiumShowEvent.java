/*
 * Holds one flag, showAdsAfterClose, which the no-argument constructor leaves false.
 */
package britera.free_dowloads.events;

public class OnRewardPremiumShowEvent {

    private boolean showAdsAfterClose;

    public OnRewardPremiumShowEvent() {
    }

    public OnRewardPremiumShowEvent(boolean showAdsAfterClose) {
        this.showAdsAfterClose = showAdsAfterClose;
    }

    public boolean isShowAdsAfterClose() {
        return showAdsAfterClose;
    }
}
