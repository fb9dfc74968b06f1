package shared.settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

/**
 * Base class of a program's settings: reads and writes the properties file, holds the language
 * resource bundle, the look and feel and the debug flag. The subclass adds its own values.
 */
public abstract class JSettingsHelper {
    /* Keys */
    private final static String VERSION = "Version";
    private final static String LOOKANDFEEL = "LookAndFeel";
    private final static String DEBUG = "Debug";

    /* Problems are told in a message box (GUI) or on stderr */
    private boolean m_gui;
    private String m_version;
    private ResourceBundle m_resBundle;
    private String m_lookAndFeel = UIManager.getCrossPlatformLookAndFeelClassName();
    private boolean m_isDebug;

    /* Constructor */
    public JSettingsHelper(boolean gui) {
        m_gui = gui;
    }

    /* Comment written at the top of the settings file */
    protected abstract String getComment();

    /* Read the subclass' values */
    protected abstract void doLoad(Properties props);

    /* Write the subclass' values */
    protected abstract void doSave(Properties props);

    /* Load settings; a missing file gives the defaults */
    public boolean load(String fileName, String version) {
        m_version = version;
        Properties props = new Properties();
        boolean ok = true;
        if (new File(fileName).exists()) {
            try (InputStream in = new FileInputStream(fileName)) {
                props.load(in);
            } catch (IOException e) {
                showError("Cannot read the settings file '" + fileName + "': " + e.getMessage());
                ok = false;
            }
        }
        m_lookAndFeel = props.getProperty(LOOKANDFEEL, m_lookAndFeel);
        m_isDebug = Boolean.parseBoolean(props.getProperty(DEBUG, Boolean.toString(m_isDebug)));
        doLoad(props);
        return ok;
    }

    /* Save settings */
    public boolean save(String fileName) {
        Properties props = new Properties();
        if (m_version != null) {
            props.setProperty(VERSION, m_version);
        }
        props.setProperty(LOOKANDFEEL, m_lookAndFeel);
        props.setProperty(DEBUG, Boolean.toString(m_isDebug));
        doSave(props);
        try (OutputStream out = new FileOutputStream(fileName)) {
            props.store(out, getComment());
        } catch (IOException e) {
            showError("Cannot write the settings file '" + fileName + "': " + e.getMessage());
            return false;
        }
        return true;
    }

    /* Load the resource bundle and apply the look and feel */
    public boolean init(String bundleName) {
        try {
            m_resBundle = ResourceBundle.getBundle(bundleName);
        } catch (MissingResourceException e) {
            showError("Cannot load the resource bundle '" + bundleName + "'");
            return false;
        }
        try {
            UIManager.setLookAndFeel(m_lookAndFeel);
        } catch (Exception e) {
            showError("Cannot set the look and feel '" + m_lookAndFeel + "': " + e);
        }
        return true;
    }

    public ResourceBundle getResBundle() {
        return m_resBundle;
    }

    public String getResBundleString(String key) {
        return m_resBundle.getString(key);
    }

    /* Class name of the look and feel */
    public String getLookAndFeel() {
        return m_lookAndFeel;
    }

    public void setLookAndFeel(String className) {
        m_lookAndFeel = className;
    }

    public boolean isDebug() {
        return m_isDebug;
    }

    public void setIsDebug(boolean b) {
        m_isDebug = b;
    }

    /* Tell a problem where the user sees it */
    private void showError(String msg) {
        if (m_gui) {
            JOptionPane.showMessageDialog(null, msg, "Error", JOptionPane.ERROR_MESSAGE);
        } else {
            System.err.println(msg);
        }
    }
}
