package tr.com.meldelia.agar.desktop;

import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;

import tr.com.meldelia.agar.AgarMobile;
import tr.com.meldelia.agar.stubs.LogAdsController;

/**
 * Desktop start: the LWJGL3 backend stands in for the phone.
 */
public class DesktopLauncher {
    public static void main(String[] args) {
        Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
        config.setWindowedMode(1280, 720);
        new Lwjgl3Application(new AgarMobile(new LogAdsController()), config);
        // The WebSocket client's threads would keep the JVM alive after the window closes.
        System.exit(0);
    }
}
