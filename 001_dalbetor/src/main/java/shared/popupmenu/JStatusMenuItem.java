package shared.popupmenu;

import javax.swing.JMenuItem;

import shared.statusbar.JStatusBar;

/**
 * A menu item that shows its help text in the status bar while it is armed.
 */
public class JStatusMenuItem extends JMenuItem {
    public JStatusMenuItem(String text, String help, JStatusBar statusBar) {
        super(text);
        getModel().addChangeListener(new StatusHelp(getModel(), help, statusBar));
    }
}
