package shared.popupmenu;

import javax.swing.ButtonModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import shared.statusbar.JStatusBar;

/**
 * Shows a menu item's help text in the status bar while the item is armed, and the welcome text
 * when it is no longer armed.
 */
class StatusHelp implements ChangeListener {
    private final ButtonModel m_model;
    private final String m_help;
    private final JStatusBar m_statusBar;
    private boolean m_shown;

    StatusHelp(ButtonModel model, String help, JStatusBar statusBar) {
        m_model = model;
        m_help = help;
        m_statusBar = statusBar;
    }

    public void stateChanged(ChangeEvent e) {
        if (m_model.isArmed() != m_shown) {
            m_shown = m_model.isArmed();
            if (m_shown) {
                m_statusBar.setText(m_help);
            } else {
                m_statusBar.showWelcome();
            }
        }
    }
}
