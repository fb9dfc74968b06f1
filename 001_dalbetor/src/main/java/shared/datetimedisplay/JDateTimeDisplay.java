package shared.datetimedisplay;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DateFormat;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.Timer;

/**
 * A label that shows the current date and time, updated every second. The formats are the
 * java.text.DateFormat styles (0 FULL, 1 LONG, 2 MEDIUM, 3 SHORT).
 */
public class JDateTimeDisplay extends JLabel {
    private int m_dateFormat = DateFormat.MEDIUM;
    private int m_timeFormat = DateFormat.MEDIUM;
    private String m_separator = " ";

    public JDateTimeDisplay() {
        setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 4));
        new Timer(1000, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                update();
            }
        }).start();
        update();
    }

    public void setDateFormat(int style) {
        m_dateFormat = style;
        update();
    }

    public void setTimeFormat(int style) {
        m_timeFormat = style;
        update();
    }

    /* Text between date and time */
    public void setSeparator(String separator) {
        m_separator = separator;
        update();
    }

    private void update() {
        Date now = new Date();
        setText(DateFormat.getDateInstance(m_dateFormat).format(now) + m_separator
                + DateFormat.getTimeInstance(m_timeFormat).format(now));
    }
}
