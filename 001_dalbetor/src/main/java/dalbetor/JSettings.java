/*
 * Holds the generator's options: the characters and used flag of each of the six sets, the minimum
 * and maximum password length, and the password font size. doLoad fills the fields from a
 * Properties object and falls back to the DEF_ values for any missing key; doSave writes them back
 * under the same keys. Main calls doLoad with an empty Properties to get pure defaults in
 * command-line mode.
 */
package dalbetor;

import java.util.Properties;

import shared.settings.JSettingsHelper;

/**
 * Class to read settings from and save settings to properties file.
 */
public class JSettings extends JSettingsHelper {
    /* Settings file name */
    public final static String SETTINGS_FILE = "dalbetor.properties";

    /* Comment */
    public final static String COMMENT = "DalbeTor settings";

    /* Keys */
    private final static String[] SET = {
        "SET1",
        "SET2",
        "SET3",
        "SET4",
        "SET5",
        "SET6"
    };
    /**
     * ISSET pairs with SET by index: SET[i] names the characters of set i, ISSET[i] whether it is
     * used. Both are read up to Main.m_numberOfSets − 1, so neither may be shorter.
     */
    private final static String[] ISSET = {
        "ISSET1",
        "ISSET2",
        "ISSET3",
        "ISSET4",
        "ISSET5",
        "ISSET6"
    };
    private final static String MIN = "Min";
    private final static String MAX = "Max";
    private final static String PASSFONTSIZE = "PassFontSize";

    /* Default values */
    private final static String[] DEF_SET = {
        "ABCDEFGHIJKLMNOPQRSTUVWXYZ", /* A-Z */
        "abcdefghijklmnopqrstuvwxyz", /* a-z */
        "0123456789", /* 0-9 */
        "/\\#*+-_.:,;!\"\u00a7$%&(){[]}?@~|<>", /* Sonderzeichen */
        "", /* User 1 */
        ""    /* User 2 */
    };
    /**
     * Defaults turn on the first four sets and leave the two empty user sets off. They are strings
     * because they serve as Properties defaults.
     */
    private final static String[] DEF_ISSET = {
        "true",
        "true",
        "true",
        "true",
        "false",
        "false"
    };
    /**
     * Equal default minimum and maximum give a fixed length of 8.
     */
    private final static String DEF_MIN = "8";
    private final static String DEF_MAX = "8";
    private final static String DEF_PASSFONTSIZE = "36";

    /* Private members */
    private String[] m_set = new String[Main.m_numberOfSets];
    /**
     * Sized by Main.m_numberOfSets; the index checks in the accessors are asserts, which run only
     * with assertions enabled, otherwise a bad index throws ArrayIndexOutOfBoundsException.
     */
    private boolean[] m_bSet = new boolean[Main.m_numberOfSets];
    private int m_min, m_max;
    private int m_passFontSize;

    /* Constructor */
    public JSettings(boolean gui) {
        super(gui);
    }

    /* Get comment */
    protected String getComment() {
        return COMMENT;
    }

    /* Get set default value */
    public String getDefSet(int nr) {
        assert (nr >= 0 && nr < Main.m_numberOfSets);
        return DEF_SET[nr];
    }

    /* Get set */
    public String getSet(int nr) {
        assert (nr >= 0 && nr < Main.m_numberOfSets);
        return m_set[nr];
    }

    /* Set set */
    public void setSet(int nr, String set) {
        assert (nr >= 0 && nr < Main.m_numberOfSets);
        m_set[nr] = set;
    }

    /* (Not) used? */
    public boolean isSet(int nr) {
        assert (nr >= 0 && nr < Main.m_numberOfSets);
        return m_bSet[nr];
    }

    /* Set set usage */
    public void setIsSet(int nr, boolean b) {
        assert (nr >= 0 && nr < Main.m_numberOfSets);
        m_bSet[nr] = b;
    }

    /* Get minimum */
    public int getMin() {
        return m_min;
    }

    /* Set minimum */
    public void setMin(int n) {
        m_min = n;
    }

    /* Get maximum */
    public int getMax() {
        return m_max;
    }

    /* Set maximum */
    public void setMax(int n) {
        m_max = n;
    }

    /* Get password font size */
    public int getPassFontSize() {
        return m_passFontSize;
    }

    /* Set password font size */
    public void setPassFontSize(int n) {
        m_passFontSize = n;
    }

    /* Load settings */
    protected void doLoad(Properties props) {
        /* Set */
        for (int i = 0; i < Main.m_numberOfSets; i++) {
            m_set[i] = props.getProperty(SET[i], DEF_SET[i]);
            // parseBoolean yields true only for "true", ignoring case; any other stored text marks
            // the set as unused.
            m_bSet[i] = Boolean.parseBoolean(props.getProperty(ISSET[i], DEF_ISSET[i]));
        }
        /* Minimum, maximum and password font size */
        m_min = Integer.parseInt(props.getProperty(MIN, DEF_MIN));
        // A stored value that is not a decimal integer makes parseInt throw NumberFormatException.
        m_max = Integer.parseInt(props.getProperty(MAX, DEF_MAX));
        m_passFontSize = Integer.parseInt(props.getProperty(PASSFONTSIZE, DEF_PASSFONTSIZE));
    }

    /* Save settings */
    protected void doSave(Properties props) {
        /* Set */
        for (int i = 0; i < Main.m_numberOfSets; i++) {
            // Properties rejects null values with NullPointerException, so every set text must be
            // non-null here; doLoad fills each entry from a default.
            props.setProperty(SET[i], m_set[i]);
            props.setProperty(ISSET[i], Boolean.toString(m_bSet[i]));
        }
        /* Minimum, maximum and password font size */
        props.setProperty(MIN, Integer.toString(m_min));
        props.setProperty(MAX, Integer.toString(m_max));
        props.setProperty(PASSFONTSIZE, Integer.toString(m_passFontSize));
    }
}
