package shared.popupmenu;

import javax.swing.JMenu;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import shared.statusbar.JStatusBar;

/**
 * A menu that puts the welcome text back into the status bar when it closes.
 */
public class JStatusMenu extends JMenu {
    public JStatusMenu(String text, final JStatusBar statusBar) {
        super(text);
        addMenuListener(new MenuListener() {
            public void menuSelected(MenuEvent e) {
            }

            public void menuDeselected(MenuEvent e) {
                statusBar.showWelcome();
            }

            public void menuCanceled(MenuEvent e) {
                statusBar.showWelcome();
            }
        });
    }
}
