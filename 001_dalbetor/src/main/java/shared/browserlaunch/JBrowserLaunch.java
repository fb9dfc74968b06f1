package shared.browserlaunch;

import java.awt.Desktop;
import java.net.URI;
import java.util.concurrent.TimeUnit;

/**
 * Opens a URL in the system's web browser.
 */
public class JBrowserLaunch {
    /* Open the URL with java.awt.Desktop where it can browse, else with xdg-open; false when neither could */
    public static boolean openURL(String url) {
        try {
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(new URI(url));
                return true;
            }
        } catch (Exception e) {
        }
        try {
            Process p = new ProcessBuilder("xdg-open", url).start();
            // xdg-open that is still running after a while has handed the URL on to a browser
            return !p.waitFor(5, TimeUnit.SECONDS) || p.exitValue() == 0;
        } catch (Exception e) {
            return false;
        }
    }
}
