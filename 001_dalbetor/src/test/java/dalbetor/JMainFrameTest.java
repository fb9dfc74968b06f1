/*
 * Tests the main window end to end by starting the program through Main.main with user.home set to
 * a fresh temporary folder, then waiting until Main.m_mainFrame is showing and reading private
 * fields of JMainFrame by reflection. Swing components are read and clicked through onEdt, so the
 * work runs on the event dispatch thread. Clicks that may open a modal dialog are queued with
 * clickLater instead, which leaves the test thread free to find the dialog with optionPane and
 * answer it. The settings file is written before a start or read after a close to check what the
 * program stores. After each test closeWindows disposes every window, so the next start finds no
 * leftover frames or dialogs.
 */
package dalbetor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.Desktop;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import shared.jinfohelper.JInfoHelper;
import shared.statusbar.JStatusBar;

/**
 * The window's jobs, started through Main as the program starts it, with user.home in a temporary
 * folder. Needs a display (Xvfb).
 */
class JMainFrameTest {
    /**
     * Class name of the Swing Nimbus look and feel, written into the settings file and compared
     * with the class of UIManager's current look and feel.
     */
    private static final String NIMBUS = "javax.swing.plaf.nimbus.NimbusLookAndFeel";

    /**
     * JUnit gives each test a new empty folder; setHome makes it user.home, so settings written by
     * one test are never read by another.
     */
    @TempDir
    Path m_home;
    /**
     * Window of the latest start; start replaces it when a test starts the program a second time.
     */
    private JMainFrame m_frame;

    @BeforeEach
    void setHome() {
        // Runs before each test body, and so before start, which lets the program find its
        // settings in the temporary folder.
        System.setProperty("user.home", m_home.toString());
    }

    @AfterEach
    void closeWindows() throws Exception {
        // Window.getWindows also lists hidden windows, so dialogs and frames left by a failed test
        // are disposed too.
        onEdt(() -> {
            for (Window w : Window.getWindows()) {
                w.dispose();
            }
            return null;
        });
    }

    /* Runs on the event dispatch thread and returns the result */
    private static <T> T onEdt(Callable<T> c) throws Exception {
        // invokeAndWait takes a Runnable with no result, so the value is carried out through this
        // list; an exception from the callable is wrapped and reaches the caller as the
        // InvocationTargetException of invokeAndWait.
        List<T> result = new ArrayList<>();
        // Must not be called from the event dispatch thread itself, since invokeAndWait refuses to
        // run there.
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.add(c.call());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        return result.get(0);
    }

    /* Waits up to 10 s until the condition holds */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // 200 tries of 50 ms give the 10 seconds; the condition is called once more for the
        // assertion, so one that turns true during the last sleep still passes.
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.call(), "timed out");
    }

    private void start() throws Exception {
        // Cleared first so the wait below cannot succeed on the window of an earlier start in the
        // same JVM.
        Main.m_mainFrame = null;
        Main.main(new String[0]);
        // The window may show only after Main.main returns, so the field is polled rather than
        // read at once.
        waitFor(() -> Main.m_mainFrame != null && Main.m_mainFrame.isShowing());
        m_frame = Main.m_mainFrame;
    }

    @SuppressWarnings("unchecked")
    private <T> T get(String name) throws Exception {
        // getDeclaredField finds only fields declared in JMainFrame itself, and the cast to T is
        // unchecked, so a wrong type fails later with a ClassCastException where the caller uses
        // the value.
        Field f = JMainFrame.class.getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(m_frame);
    }

    private JCheckBox checkBox(int i) throws Exception {
        // Keys in the settings file count the sets from 1 and these arrays from 0: ISSET1 switches
        // box 0, which the tests expect to be labelled A-Z.
        return this.<JCheckBox[]>get("m_setCheckBox")[i];
    }

    private JTextField setField(int i) throws Exception {
        // Likewise SET5 fills field 4; with no stored text the tests expect field 1 to hold the
        // lowercase letters and field 2 the digits.
        return this.<JTextField[]>get("m_setTextField")[i];
    }

    private JMenuItem menuItem(String text) {
        return find(m_frame.getJMenuBar(), text);
    }

    private static JMenuItem find(MenuElement e, String text) {
        // Only leaf items match, not menus, so a menu and an item with the same text do not clash;
        // the search is depth first and returns null when no item has the text.
        if (e instanceof JMenuItem && !(e instanceof JMenu) && ((JMenuItem) e).getText().equals(text)) {
            return (JMenuItem) e;
        }
        for (MenuElement sub : e.getSubElements()) {
            JMenuItem item = find(sub, text);
            if (item != null) {
                return item;
            }
        }
        return null;
    }

    /* All components of the type below the container, depth first */
    private static <T extends Component> List<T> components(Container c, Class<T> type) {
        // Each child is added before its own descendants, so findComponent returns the first,
        // outermost match.
        List<T> found = new ArrayList<>();
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            }
            // Every Swing component is a Container, so the search descends into all of them, not
            // only into panels.
            if (child instanceof Container) {
                found.addAll(components((Container) child, type));
            }
        }
        return found;
    }

    private static <T extends Component> T findComponent(Container c, Class<T> type) {
        List<T> found = components(c, type);
        return found.isEmpty() ? null : found.get(0);
    }

    /* Clicks later, since the click may open a modal dialog */
    private static void clickLater(JMenuItem item) {
        // Calling doClick inside onEdt would leave invokeAndWait waiting until a modal dialog it
        // opens is closed; queuing it lets the caller go on to find and answer the dialog.
        SwingUtilities.invokeLater(item::doClick);
    }

    /* Waits for the message or question box and returns its pane */
    private static JOptionPane optionPane() throws Exception {
        // waitFor calls the condition once more after it has succeeded, so the list can hold the
        // same pane twice; get(0) takes the first.
        List<JOptionPane> panes = new ArrayList<>();
        waitFor(() -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing()) {
                    JOptionPane pane = findComponent((JDialog) w, JOptionPane.class);
                    if (pane != null) {
                        panes.add(pane);
                        return true;
                    }
                }
            }
            return false;
        });
        return panes.get(0);
    }

    private static void answer(JOptionPane pane, int value) throws Exception {
        onEdt(() -> {
            // Setting the value closes the dialog JOptionPane made, and its show method returns
            // this value as if the matching button had been pressed.
            pane.setValue(value);
            return null;
        });
    }

    private void pressKey(int key) throws Exception {
        onEdt(() -> {
            // Press and release go to the root pane with dispatchEvent, with the same time stamp
            // and without needing keyboard focus; no KEY_TYPED event is sent.
            long when = System.currentTimeMillis();
            m_frame.getRootPane().dispatchEvent(new KeyEvent(m_frame.getRootPane(), KeyEvent.KEY_PRESSED, when, 0, key, KeyEvent.CHAR_UNDEFINED));
            m_frame.getRootPane().dispatchEvent(new KeyEvent(m_frame.getRootPane(), KeyEvent.KEY_RELEASED, when, 0, key, KeyEvent.CHAR_UNDEFINED));
            return null;
        });
    }

    private Properties savedSettings() throws Exception {
        Properties props = new Properties();
        // Fails with an exception when the program has not yet saved its settings file in the
        // temporary user.home.
        try (FileInputStream in = new FileInputStream(new File(m_home.toFile(), JSettings.SETTINGS_FILE))) {
            props.load(in);
        }
        return props;
    }

    @Test
    void startsWithStoredSettingsTextsAndLookAndFeel() throws Exception {
        // Set switches, lengths, a set text and the look and feel are stored before the start;
        // keys the file lacks, such as SET2, must give the defaults checked below.
        Properties props = new Properties();
        props.setProperty("LookAndFeel", NIMBUS);
        props.setProperty("Min", "10");
        props.setProperty("Max", "14");
        props.setProperty("ISSET1", "false");
        props.setProperty("ISSET5", "true");
        props.setProperty("SET5", "xyz");
        try (FileOutputStream out = new FileOutputStream(new File(m_home.toFile(), JSettings.SETTINGS_FILE))) {
            props.store(out, null);
        }
        start();

        assertEquals("DalbeTor", m_frame.getTitle());
        assertEquals(NIMBUS, UIManager.getLookAndFeel().getClass().getName());
        assertTrue(menuItem("Nimbus").isSelected());
        assertFalse(menuItem("Metal").isSelected());
        assertEquals(10, this.<JSpinner>get("m_spinnerMin").getValue());
        assertEquals(14, this.<JSpinner>get("m_spinnerMax").getValue());
        assertFalse(checkBox(0).isSelected());
        // A set that is switched off also has its text field disabled.
        assertFalse(setField(0).isEnabled());
        assertEquals("A-Z", checkBox(0).getText());
        assertTrue(checkBox(4).isSelected());
        assertEquals("xyz", setField(4).getText());
        assertEquals("abcdefghijklmnopqrstuvwxyz", setField(1).getText());
        assertEquals("Welcome to DalbeTor", this.<JStatusBar>get("m_statusBar").getText());
        String year = Integer.toString(java.time.Year.now().getValue());
        // The clock label shows the current time in the default locale's format, so only the
        // current year is looked for.
        waitFor(() -> this.<JLabel>get("m_dateTimeDisplay").getText().contains(year));
    }

    @Test
    void createShowsPasswordAndCopiesItToTheClipboard() throws Exception {
        start();
        // No settings file: the defaults, 8 characters from A-Z, a-z, 0-9 and special characters
        assertEquals(8, this.<JSpinner>get("m_spinnerMin").getValue());
        // Box 3 is on by default; the steps below switch it off together with boxes 0 and 1.
        assertTrue(checkBox(3).isSelected());
        JTextField pass = get("m_pass");
        // After switching off boxes 0, 1 and 3, only set 2 is left, cut down to "01", and min =
        // max = 20 fixes the length, so the password must be exactly 20 characters of 0 and 1.
        onEdt(() -> {
            checkBox(0).doClick();
            checkBox(1).doClick();
            checkBox(3).doClick();
            setField(2).setText("01");
            this.<JSpinner>get("m_spinnerMin").setValue(20);
            this.<JSpinner>get("m_spinnerMax").setValue(20);
            findButton("Create").doClick();
            return null;
        });
        String password = onEdt(pass::getText);
        assertTrue(password.matches("[01]{20}"), password);
        // Reads the system clipboard, so this check needs a desktop session that has one.
        assertEquals(password, Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));

        onEdt(() -> {
            // With the field emptied, the Enter key must fill it again with a password that
            // follows the same rules.
            pass.setText("");
            return null;
        });
        pressKey(KeyEvent.VK_ENTER);
        assertTrue(onEdt(pass::getText).matches("[01]{20}"));
    }

    private JButton findButton(String text) {
        // Only the content pane is searched; get throws NoSuchElementException when no button has
        // the text.
        return components(m_frame.getContentPane(), JButton.class).stream().filter(b -> b.getText().equals(text)).findFirst().get();
    }

    @Test
    void checkboxSwitchesTheSetAndResetRestoresItsDefault() throws Exception {
        start();
        // Reset button 2 belongs to set 2, the digits.
        JButton reset = this.<JButton[]>get("m_resetButton")[2];
        onEdt(() -> {
            // One click switches the set off, which disables both its field and its reset button.
            checkBox(2).doClick();
            return null;
        });
        assertFalse(setField(2).isEnabled());
        assertFalse(reset.isEnabled());
        onEdt(() -> {
            // A second click switches it on again; the field is then changed to "5", and the reset
            // must bring back the default digits.
            checkBox(2).doClick();
            setField(2).setText("5");
            reset.doClick();
            return null;
        });
        assertTrue(setField(2).isEnabled());
        assertTrue(reset.isEnabled());
        assertEquals("0123456789", setField(2).getText());
    }

    @Test
    void lookAndFeelChoiceIsStoredAndNoKeepsTheWindow() throws Exception {
        start();
        // The look and feel choice brings a question whose message spans more than one line; No
        // must keep the choice in the settings object and in the menu, with the window still open.
        clickLater(menuItem("Nimbus"));
        JOptionPane ask = optionPane();
        assertTrue(((String) ask.getMessage()).contains("\n"));
        answer(ask, JOptionPane.NO_OPTION);
        waitFor(() -> !ask.isShowing());
        assertEquals(NIMBUS, Main.m_settings.getLookAndFeel());
        assertTrue(menuItem("Nimbus").isSelected());
        assertFalse(menuItem("Metal").isSelected());
        assertTrue(m_frame.isShowing());
    }

    @Test
    void lookAndFeelYesSavesAndRelaunchesTheJar() throws Exception {
        start();
        List<String> launched = new ArrayList<>();
        // Records the command of each exec and then refuses it, so the relaunch is seen but never
        // runs; checkPermission allows everything else so the test JVM keeps working.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExec(String cmd) {
                launched.add(cmd);
                throw new SecurityException("no relaunch in a test");
            }
        });
        try {
            clickLater(menuItem("Nimbus"));
            answer(optionPane(), JOptionPane.YES_OPTION);
            waitFor(() -> !launched.isEmpty());
        } finally {
            // Removed in finally, so a failed wait does not leave exec refused for later tests.
            System.setSecurityManager(null);
        }
        // checkExec receives only the program of the command, so this checks that the launcher of
        // the running JVM was started; the saved file must hold the new choice.
        assertEquals(List.of(JInfoHelper.getJavaExecutablePath()), launched);
        assertEquals(NIMBUS, savedSettings().getProperty("LookAndFeel"));
        // The launch failed here, so the window is shown again
        waitFor(m_frame::isShowing);
    }

    @Test
    void helpMenuAndF1OpenTheHelpPage() throws Exception {
        start();
        onEdt(() -> {
            // Clicked inside onEdt, so the click must return without waiting on the help window.
            menuItem("Help").doClick();
            return null;
        });
        assertHelpWindowShown();
        closeHelpWindows();
        // F1 is sent only after the first help window is gone, so the second check cannot pass on
        // the window the menu opened.
        pressKey(KeyEvent.VK_F1);
        assertHelpWindowShown();
    }

    private static void assertHelpWindowShown() throws Exception {
        waitFor(() -> {
            for (Window w : Window.getWindows()) {
                // Only the first showing JBrowser is examined and its result returned at once; a
                // page that is still loading fails this try, and waitFor tries again.
                if (w instanceof JBrowser && w.isShowing()) {
                    JEditorPane page = findComponent((JBrowser) w, JEditorPane.class);
                    return ((JBrowser) w).getTitle().equals("DalbeTor Help") && page.getText().contains("command line");
                }
            }
            return false;
        });
    }

    private static void closeHelpWindows() throws Exception {
        onEdt(() -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof JBrowser) {
                    w.dispose();
                }
            }
            return null;
        });
    }

    @Test
    void aboutShowsVersionHomepageAndJavaWithMemoryInDebug() throws Exception {
        start();
        // The first pass expects no memory line; the second, after debug is switched on, expects
        // memory and OS lines.
        clickLater(menuItem("About"));
        JOptionPane about = optionPane();
        String msg = (String) about.getMessage();
        assertTrue(msg.startsWith(Main.m_versionString), msg);
        assertTrue(msg.contains("http://jpasswordgen.example/"), msg);
        assertTrue(msg.contains("Java: " + System.getProperty("java.version")), msg);
        assertFalse(msg.contains("Memory"), msg);
        answer(about, JOptionPane.OK_OPTION);
        waitFor(() -> !about.isShowing());

        // Changed in the running settings object without a restart, so About must read the flag
        // each time it opens.
        Main.m_settings.setIsDebug(true);
        clickLater(menuItem("About"));
        JOptionPane debugAbout = optionPane();
        msg = (String) debugAbout.getMessage();
        assertTrue(msg.contains("Memory: (total, free, max)"), msg);
        assertTrue(msg.contains("OS: "), msg);
        answer(debugAbout, JOptionPane.OK_OPTION);
    }

    @Test
    void webShowsTheMessageWhenNoBrowserCanBeLaunched() throws Exception {
        // The test runs only where java.awt.Desktop cannot browse and no executable xdg-open is on
        // PATH, the two ways JBrowserLaunch.openURL tries; elsewhere a real browser would open, so
        // the test is skipped.
        boolean canBrowse = Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE);
        boolean xdgOpen = false;
        for (String dir : System.getenv("PATH").split(File.pathSeparator)) {
            // With |= the flag stays set once any PATH directory holds xdg-open.
            xdgOpen |= new File(dir, "xdg-open").canExecute();
        }
        assumeFalse(canBrowse || xdgOpen, "a browser could be launched here");
        start();
        clickLater(menuItem("Web"));
        JOptionPane msg = optionPane();
        assertEquals("The web browser could not be started.\nPlease open http://jpasswordgen.example/ by hand.", msg.getMessage());
        answer(msg, JOptionPane.OK_OPTION);
    }

    @Test
    void armedMenuItemShowsItsHelpInTheStatusBar() throws Exception {
        start();
        JStatusBar statusBar = get("m_statusBar");
        JMenuItem about = menuItem("About");
        onEdt(() -> {
            // Arming an item as the mouse would must show the item's help text in the status bar.
            about.setArmed(true);
            return null;
        });
        assertEquals("Show version, homepage and Java information", statusBar.getText());
        onEdt(() -> {
            about.setArmed(false);
            // Disarming an item brings back the welcome text, as the last check expects, so About
            // is disarmed before Nimbus is armed; in the other order the welcome text could
            // replace Nimbus's help.
            menuItem("Nimbus").setArmed(true);
            return null;
        });
        assertEquals("Use the look and feel Nimbus", statusBar.getText());
        onEdt(() -> {
            menuItem("Nimbus").setArmed(false);
            return null;
        });
        assertEquals("Welcome to DalbeTor", statusBar.getText());
    }

    @Test
    void closingSavesTheSettingsAndTheNextStartShowsThem() throws Exception {
        start();
        onEdt(() -> {
            checkBox(5).doClick();
            setField(5).setText("#+");
            checkBox(0).doClick();
            this.<JSpinner>get("m_spinnerMin").setValue(5);
            this.<JSpinner>get("m_spinnerMax").setValue(21);
            // With DISPOSE_ON_CLOSE, closing only disposes the window, so no other close operation
            // the window had can end the test JVM; the WINDOW_CLOSING event starts the save.
            m_frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
            m_frame.dispatchEvent(new WindowEvent(m_frame, WindowEvent.WINDOW_CLOSING));
            return null;
        });
        // SET6 holds the text of field 5, since the keys count sets from 1.
        assertEquals("#+", savedSettings().getProperty("SET6"));

        JMainFrame closed = m_frame;
        // A second start in the same JVM must build a new window and fill it from the saved file.
        start();
        assertNotEquals(closed, m_frame);
        assertTrue(checkBox(5).isSelected());
        assertEquals("#+", setField(5).getText());
        assertFalse(checkBox(0).isSelected());
        assertEquals(5, this.<JSpinner>get("m_spinnerMin").getValue());
        assertEquals(21, this.<JSpinner>get("m_spinnerMax").getValue());
    }
}
