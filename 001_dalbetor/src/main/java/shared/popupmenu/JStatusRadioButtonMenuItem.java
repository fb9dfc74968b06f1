package shared.popupmenu;

import javax.swing.JRadioButtonMenuItem;

import shared.statusbar.JStatusBar;

/**
 * A radio button menu item that shows its help text in the status bar while it is armed.
 */
public class JStatusRadioButtonMenuItem extends JRadioButtonMenuItem {
    public JStatusRadioButtonMenuItem(String text, String help, JStatusBar statusBar) {
        super(text);
        getModel().addChangeListener(new StatusHelp(getModel(), help, statusBar));
    }
}
