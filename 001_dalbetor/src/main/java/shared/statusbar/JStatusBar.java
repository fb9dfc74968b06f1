package shared.statusbar;

import javax.swing.BorderFactory;
import javax.swing.JLabel;

/**
 * The status line at the bottom of a window. It shows the welcome text unless a help text is
 * shown.
 */
public class JStatusBar extends JLabel {
    private final String m_welcome;

    public JStatusBar(String welcome) {
        super(welcome);
        m_welcome = welcome;
        setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 4));
    }

    /* Show the welcome text again */
    public void showWelcome() {
        setText(m_welcome);
    }
}
