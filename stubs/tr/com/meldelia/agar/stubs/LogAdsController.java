package tr.com.meldelia.agar.stubs;

import com.badlogic.gdx.Gdx;

import tr.com.meldelia.agar.AdsController;

/**
 * Stand-in for the banner ad network, which cannot be had here: it only logs each call.
 */
public class LogAdsController implements AdsController {
    @Override
    public void showBannerAd() {
        Gdx.app.log("Ads", "banner shown");
    }

    @Override
    public void hideBannerAd() {
        Gdx.app.log("Ads", "banner hidden");
    }
}
