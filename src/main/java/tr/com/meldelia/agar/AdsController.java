/*
 * Declares callbacks that shared code uses to show or hide a banner ad.
 */
package tr.com.meldelia.agar;

public interface AdsController {
    public void showBannerAd();
    public void hideBannerAd();
}
