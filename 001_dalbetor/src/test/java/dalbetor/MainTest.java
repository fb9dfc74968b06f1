/*
 * Tests the command-line mode from outside and the password rules from inside. run starts Main in
 * a child JVM with this test's class path and collects the exit code, standard output and standard
 * error. The rule tests call Main.doCreatePassword directly after putting a fresh JSettings for
 * the command-line mode into the static Main.m_settings.
 */
package dalbetor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

import shared.jinfohelper.JInfoHelper;

/**
 * The command-line mode, run as its own process, and the password rules.
 */
class MainTest {
    /* Runs dalbetor.Main in a new JVM; returns exit code, stdout and stderr */
    private static String[] run(String... args) throws Exception {
        String[] cmd = new String[args.length + 4];
        cmd[0] = JInfoHelper.getJavaExecutablePath();
        cmd[1] = "-cp";
        cmd[2] = System.getProperty("java.class.path");
        cmd[3] = "dalbetor.Main";
        System.arraycopy(args, 0, cmd, 4, args.length);
        // Standard error goes to a file while standard output is read through the pipe, so the
        // child cannot block on an unread pipe.
        File err = File.createTempFile("err", ".txt");
        Process p = new ProcessBuilder(cmd).redirectError(err).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        int rc = p.waitFor();
        String errText = new String(java.nio.file.Files.readAllBytes(err.toPath()), StandardCharsets.UTF_8);
        err.delete();
        return new String[] { Integer.toString(rc), out, errText };
    }

    @Test
    void versionIsPrinted() throws Exception {
        String[] r = run("-v");
        assertEquals("0", r[0]);
        assertEquals(Main.m_versionString, r[1].trim());
    }

    @Test
    void noGuiPrintsOnePasswordFromTheGivenSets() throws Exception {
        String[] r = run("-ng", "-m", "8", "-M", "12", "-s1", "ABC", "-s3", "0123456789", "-d");
        assertEquals("0", r[0]);
        String password = r[1].trim();
        assertTrue(password.matches("[ABC0-9]{8,12}"), password);
        // With -d the joined sets and the length go to standard error, which keeps the password
        // alone on standard output.
        assertTrue(r[2].contains("ABC0123456789"), r[2]);
        assertTrue(r[2].contains("Length: " + password.length()), r[2]);
    }

    @Test
    void noGuiWithoutLengthsUsesTheDefaultLength() throws Exception {
        String[] r = run("-ng", "-s1", "ABC");
        assertEquals("0", r[0]);
        assertTrue(r[1].trim().matches("[ABC]{8}"), r[1]);
    }

    /* Settings as the command-line mode has them: no file read */
    private static void settings(int min, int max) {
        Main.m_settings = new JSettings(false);
        Main.m_settings.setMin(min);
        Main.m_settings.setMax(max);
    }

    @Test
    void minimumAboveMaximumIsSwapped() {
        // With min 12, max 8 and a one-character set, 200 passwords must cover every length from 8
        // to 12 and none outside, so the bounds are swapped and both ends can be reached.
        settings(12, 8);
        Main.m_settings.setIsSet(0, true);
        Main.m_settings.setSet(0, "x");
        Set<Integer> lengths = new HashSet<>();
        for (int i = 0; i < 200; i++) {
            lengths.add(Main.doCreatePassword().length());
        }
        assertEquals(Set.of(8, 9, 10, 11, 12), lengths);
    }

    @Test
    void onlyActiveSetsAreUsed() {
        settings(30, 30);
        Main.m_settings.setIsSet(0, false);
        Main.m_settings.setSet(0, "abc");
        Main.m_settings.setIsSet(1, true);
        Main.m_settings.setSet(1, "Z");
        assertEquals("Z".repeat(30), Main.doCreatePassword());
        Main.m_settings.setIsSet(1, false);
        // With no active set the result is the empty string, not an error.
        assertEquals("", Main.doCreatePassword());
    }
}
