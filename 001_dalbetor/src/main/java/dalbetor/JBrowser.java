/*
 * Help window that shows the given documentation URL, with a title taken from the resource bundle,
 * an 820 by 700 preferred size, and a position 20 pixels right of and below its owner.
 */
package dalbetor;

import java.awt.Dimension;
import java.awt.Point;
import java.net.URL;

import javax.swing.JFrame;

import shared.browser.JBrowserHelper;

/**
 * Show html documentation file.
 */
public class JBrowser extends JBrowserHelper {
    public JBrowser(JFrame owner, URL url) {
        super(owner, url);

        setTitle(Main.getString("help_caption"));
        setPreferredSize(new Dimension(820, 700));
        setResizable(true);

        Point p = owner.getLocationOnScreen();
        setLocation((int) p.getX() + 20, (int) p.getY() + 20);

        pack();
    }
}
