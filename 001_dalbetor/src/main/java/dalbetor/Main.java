/*
 * Entry point. It parses the command line, then either starts the Swing GUI with settings from the
 * file in the home directory, or, with -ng, builds one password from the defaults plus the given
 * options and prints it. Options start with - or / and are ng, d (debug), v (print version and
 * exit), m n and M n (minimum and maximum length), and s1 to s6 followed by that set's characters.
 * The static m_settings must exist before getString, getMessageBoxCaption or doCreatePassword is
 * called. Both modes share doCreatePassword.
 */
package dalbetor;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Properties;
import java.util.Random;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import shared.files.JPathHelper;

/**
 * Main class with start function.
 */
public class Main {
    /* Version string */
    public final static String m_version = "1.1";
    public final static String m_versionString
            = "Author: Jan Example\n"
            + "Version: " + m_version + "\n"
            + "Copyright \u00a9 2006-2009 by Jan Example\n"
            + "License: GPL";

    /* Main GUI */
    public static JMainFrame m_mainFrame;
    /* Settings */
    public static JSettings m_settings;

    /* Get message box caption */
    public static String getMessageBoxCaption() {
        String s = null;
        try {
            // A missing key or a failed lookup leaves s null, and the fixed name below is used
            // instead.
            s = m_settings.getResBundle().getString("caption");
        } catch (Exception e) {
        }
        if (s == null) {
            s = "DalbeTor";
        }
        return s;
    }

    /* Abkürzungsfunktion für getResBundle().getString(); */
    public static String getString(String key) {
        return m_settings.getResBundleString(key);
    }

    /* Number of sets */
    public final static int m_numberOfSets = 6;

    /* Icons */
    public static ImageIcon m_icon16;
    public static ImageIcon m_icon32;

    /* Main start function */
    public static void main(String[] arguments) {
        boolean noGUI = false;
        String[] sets;

        boolean debug = false;
        int min = 0;
        int max = 0;

        sets = new String[m_numberOfSets];

        if (arguments.length > 0) {
            out:
            for (int i = 0; i < arguments.length; ) {
                String a = arguments[i++];
                if (a.charAt(0) == '-' || a.charAt(0) == '/') {
                    String o = a.substring(1);
                    if (o.equals("ng")) {
                        noGUI = true;
                    } else if (o.equals("d")) {
                        debug = true;
                        System.err.println("Debug");
                    } else if (o.equals("v")) {
                        System.out.println(Main.m_versionString);
                        System.exit(0);
                    } else if (o.equals("m")) {
                        if (i < arguments.length) {
                            min = Integer.parseInt(arguments[i++]);
                        }
                    } else if (o.equals("M")) {
                        if (i < arguments.length) {
                            max = Integer.parseInt(arguments[i++]);
                        }
                    } else {
                        for (int j = 0; j < m_numberOfSets; j++) {
                            if (o.equals(String.format("s%1$d", (j + 1)))) {
                                if (i < arguments.length) {
                                    sets[j] = arguments[i++];
                                }
                                // Once an sN option matches, the rest of the set loop is skipped
                                // and parsing moves to the next argument.
                                continue out;
                            }
                        }
                    }
                }
            }

        }

        /* Load settings */
        m_settings = new JSettings(!noGUI);

        // Only the GUI path reads the settings file. Command-line mode uses the defaults and what
        // is given on the command line.
        if (!noGUI) {
            /* Icons laden */
            m_icon16 = new ImageIcon(Main.class.getResource("icon16x16.png"));
            m_icon32 = new ImageIcon(Main.class.getResource("icon32x32.png"));

            /* Settings from file */
            m_settings.load(JPathHelper.addSeparator(System.getProperty("user.home")) + JSettings.SETTINGS_FILE, m_version);

            /* GUI starten */
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    initGui(arguments);
                }
            });
        } else {
            /* Default settings */
            m_settings.doLoad(new Properties());

	        /* Min, Max */
            if (min > 0) {
                // Only positive values override. 0, also the value when -m or -M is absent, keeps
                // the default.
                m_settings.setMin(min);
            }
            if (max > 0) {
                m_settings.setMax(max);
            }

            if (debug) {
                // The -d flag is applied only in this command-line branch.
                m_settings.setIsDebug(debug);
            }

            // Only the sets given with -sN are used here and every other set is switched off,
            // including the default ones, so -ng without any -sN prints an empty line.
            for (int nr = 0; nr < m_numberOfSets; nr++) {
                if (sets[nr] != null) {
                    m_settings.setIsSet(nr, true);
                    m_settings.setSet(nr, sets[nr]);
                } else {
                    m_settings.setIsSet(nr, false);
                }
            }

            System.out.println(Main.doCreatePassword());
        }
    }

    /* Init GUI */
    private static void initGui(String[] arguments) {
        /* If the GUI initialize fails */
        if (!m_settings.init("DalbeTorLang")) {
            // When the settings' GUI init reports failure, the program ends with status 1 before
            // any window is built.
            System.exit(1);
        }

        m_mainFrame = new JMainFrame();
        m_mainFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        m_mainFrame.setVisible(true);
    }

    /* Create password */
    public static String doCreatePassword() {
        int min = m_settings.getMin();
        int max = m_settings.getMax();

        // A minimum above the maximum is swapped rather than rejected: min 12 and max 8 become a
        // range of 8 to 12.
        if (max < min) {
            int tmp = max;
            max = min;
            min = tmp;
        }

        assert (min <= max);

        /* Letters array */
        ArrayList<Character> letters = new ArrayList<Character>();
        int length = 0;
        // Every character of every used set goes into one list, and duplicates are kept, so a
        // character that appears in two used sets is drawn twice as often.
        for (int nr = 0; nr < m_numberOfSets; nr++) {
            if (m_settings.isSet(nr)) {
                char[] chars = m_settings.getSet(nr).toCharArray();
                for (int i = 0; i < chars.length; i++) {
                    letters.add(Character.valueOf(chars[i]));
                }
            }
        }

        if (m_settings.isDebug()) {
            StringBuilder msg = new StringBuilder();
            for (Character ch : letters) {
                msg.append(ch);
            }
            System.err.println(msg);
        }

        /* Initialize PRNG */
        Random random;
        try {
            /* Secure random */
            random = SecureRandom.getInstance("SHA1PRNG");
        } catch (NoSuchAlgorithmException ex) {
            random = new Random();
        }

        int passwordLength = 0;
        if (max == min) {
            passwordLength = min;
        } else {
            // nextInt(bound) returns 0 to bound − 1, so min 8 and max 12 give nextInt(5) + 8, a
            // length from 8 to 12.
            passwordLength = random.nextInt(max - min + 1) + min;
        }

        if (m_settings.isDebug()) {
            System.err.println("Length: " + passwordLength);
        }

        StringBuilder password = new StringBuilder();
        // Each position is drawn on its own from the whole list, with replacement, so characters
        // can repeat.
        while (passwordLength-- > 0 && !letters.isEmpty()) {
            // With no active or only empty sets, letters is empty and the password is empty, as it
            // is for a length of 0.
            int idx = random.nextInt(letters.size());
            password.append(letters.get(idx));
        }

        return password.toString();
    }
}
