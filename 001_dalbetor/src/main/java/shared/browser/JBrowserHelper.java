package shared.browser;

import java.io.IOException;
import java.net.URL;

import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JScrollPane;

/**
 * A window of the owner that shows an HTML page. The subclass sets title, size and place.
 */
public class JBrowserHelper extends JDialog {
    public JBrowserHelper(JFrame owner, URL url) {
        super(owner);

        JEditorPane pane = new JEditorPane();
        pane.setEditable(false);
        try {
            pane.setPage(url);
        } catch (IOException e) {
            pane.setText("Cannot show the page " + url + ": " + e.getMessage());
        }
        getContentPane().add(new JScrollPane(pane));
    }
}
