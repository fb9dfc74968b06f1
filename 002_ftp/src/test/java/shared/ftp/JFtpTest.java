/*
 * Tests JFtp end to end against an embedded Apache FtpServer listening on loopback on a port the
 * system picks. Before each test, fresh home and local folders are made under a per-test temporary
 * folder, a server is started whose one user may write to home, and JFtp is opened and logged in.
 * After each test, the client is closed and every server started is stopped. Tests check the
 * server replies kept in getMessages or the files on disk on either side. The class timeout runs
 * each test in its own thread, so a hung transfer fails the test instead of blocking the run.
 */
package shared.ftp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.Listener;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import shared.proglistener.ProgNotify;

/**
 * JFtp's jobs against Apache FtpServer, embedded on 127.0.0.1 and a free port.
 */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class JFtpTest {
    private static final String HOST = "127.0.0.1";

    /**
     * JUnit makes a new folder for each test and removes it afterwards, so home and local start
     * empty every time.
     */
    @TempDir
    Path m_tmp;
    /**
     * Holds every server started during a test, including the second one in the FXP test, so
     * stop() can shut them all down.
     */
    private final List<FtpServer> m_servers = new ArrayList<>();
    /**
     * m_home is the server user's root on disk and m_local is the client-side folder; m_port
     * belongs to the first server.
     */
    private Path m_home;
    private Path m_local;
    private int m_port;
    private JFtp m_ftp;

    /* Starts a server with user "user", password "secret" and the given home; returns its port */
    private int startServer(Path home) throws Exception {
        FtpServerFactory serverFactory = new FtpServerFactory();
        ListenerFactory listenerFactory = new ListenerFactory();
        listenerFactory.setServerAddress(HOST);
        // Port 0 asks the system for a free port; the real port is read from the listener only
        // after the server has started.
        listenerFactory.setPort(0);
        Listener listener = listenerFactory.createListener();
        serverFactory.addListener("default", listener);
        UserManager users = new PropertiesUserManagerFactory().createUserManager();
        BaseUser user = new BaseUser();
        user.setName("user");
        user.setPassword("secret");
        user.setHomeDirectory(home.toString());
        // Write permission is needed for the store, rename, delete and make-directory commands
        // that the tests use.
        user.setAuthorities(List.of(new WritePermission()));
        users.save(user);
        serverFactory.setUserManager(users);
        FtpServer server = serverFactory.createServer();
        server.start();
        m_servers.add(server);
        return listener.getPort();
    }

    @BeforeEach
    void open() throws Exception {
        // createDirectory fails if the folder already exists, which cannot happen because the
        // temporary folder is new for each test.
        m_home = Files.createDirectory(m_tmp.resolve("home"));
        m_local = Files.createDirectory(m_tmp.resolve("local"));
        m_port = startServer(m_home);
        m_ftp = new JFtp();
        // Every test begins logged in; a failed login stops the test here.
        assertTrue(m_ftp.open(HOST, m_port, "user", "secret"));
    }

    @AfterEach
    void stop() {
        // Closes the client before stopping the servers, so its QUIT still reaches a running
        // server.
        m_ftp.close();
        m_servers.forEach(FtpServer::stop);
    }

    /**
     * Builds deterministic text of exactly n characters from counting numbers, for example n=5
     * gives "0 1 2". The text is ASCII only, so its byte count equals n, which the size checks
     * depend on.
     */
    private static String content(int n) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; s.length() < n; i++) {
            s.append(i).append(' ');
        }
        return s.substring(0, n);
    }

    private static void write(Path file, String text) throws Exception {
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(Path file) throws Exception {
        return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
    }

    /**
     * Looks for an exact, complete reply line among the messages the client has kept.
     */
    private boolean hasReply(String reply) {
        return m_ftp.getMessages().contains(reply);
    }

    @Test
    void openLogsInAndCloseQuits() throws Exception {
        assertTrue(m_ftp.isOpen());
        assertTrue(hasReply("230 User logged in, proceed."));
        // A successful close returns true and records the server's 221 reply.
        assertTrue(m_ftp.close());
        assertFalse(m_ftp.isOpen());
        assertTrue(hasReply("221 Goodbye."));

        JFtp wrong = new JFtp();
        // With a wrong password, open returns false and leaves the client closed.
        assertFalse(wrong.open(HOST, m_port, "user", "wrong"));
        assertFalse(wrong.isOpen());

        // Active data connections and ASCII type chosen at open
        assertTrue(m_ftp.open(HOST, m_port, "user", "secret", null, JFtp.TYPE_ASCII, false, 0));
        // The kept messages are passed as the failure text, so the server replies appear if the
        // listing fails.
        assertTrue(m_ftp.listDirectory("."), m_ftp.getMessages().toString());
        // The PORT reply shows that the listing used an active data connection.
        assertTrue(hasReply("200 Command PORT okay."));
        assertTrue(m_ftp.close());

        assertTrue(m_ftp.open(HOST, m_port, "user", "secret", "account", true));
        assertTrue(m_ftp.isOpen());
    }

    @Test
    void serverCommandsKeepTheirReplies() throws Exception {
        assertTrue(m_ftp.noop());
        assertTrue(m_ftp.ping());
        // The user's home folder appears as "/" because it is the server root for this user.
        assertEquals("/", m_ftp.getCurrentDirectory());
        assertTrue(m_ftp.makeDirectory("sub"));
        assertTrue(m_ftp.setCurrentDirectory("sub"));
        assertEquals("/sub", m_ftp.getCurrentDirectory());
        assertTrue(m_ftp.changeToParentDirectory());
        assertEquals("/", m_ftp.getCurrentDirectory());
        assertTrue(m_ftp.system());
        assertTrue(hasReply("215 UNIX Type: Apache FtpServer"));
        assertTrue(m_ftp.setDataType(JFtp.TYPE_ASCII));
        assertTrue(m_ftp.setTransferMode(JFtp.MODE_STREAM));
        // Aborting when no transfer is running still gets a success reply.
        assertTrue(m_ftp.abort());

        // Multi-line replies are read to their last line: the next command gets its own reply
        assertTrue(m_ftp.help(""));
        assertTrue(hasReply("214 End of help."));
        assertTrue(m_ftp.site("HELP"));
        assertTrue(hasReply("200 End."));
        assertTrue(m_ftp.getStatus(""));
        assertTrue(hasReply("211 End of status."));
        assertTrue(m_ftp.noop());

        // Refused commands
        assertFalse(m_ftp.setCurrentDirectory("missing"));
        // 'X' is neither a valid type nor a valid mode, so the server refuses both; the noop that
        // follows shows the client is still in step with the replies.
        assertFalse(m_ftp.setDataType('X'));
        assertFalse(m_ftp.setTransferMode('X'));
        assertTrue(m_ftp.noop());
    }

    @Test
    void renameDeleteAndDirectories() throws Exception {
        write(m_home.resolve("a.txt"), "a");
        assertTrue(m_ftp.rename("a.txt", "b.txt"));
        assertTrue(Files.exists(m_home.resolve("b.txt")));
        // The source name is already gone, so the rename is refused; the same applies to the
        // second delete below.
        assertFalse(m_ftp.rename("a.txt", "c.txt"));
        assertTrue(m_ftp.deleteFile("b.txt"));
        assertFalse(Files.exists(m_home.resolve("b.txt")));
        assertFalse(m_ftp.deleteFile("b.txt"));

        assertTrue(m_ftp.makeDirectory("dir"));
        assertTrue(Files.isDirectory(m_home.resolve("dir")));
        assertTrue(m_ftp.deleteDirectory("dir"));
        assertFalse(Files.exists(m_home.resolve("dir")));
        assertFalse(m_ftp.deleteDirectory("dir"));
    }

    @Test
    void listDirectoryPassiveAndActive() throws Exception {
        write(m_home.resolve("file.txt"), content(1234));
        Files.createDirectory(m_home.resolve("dir"));
        // Runs the listing twice: first before any setActive call, then after switching to active
        // data connections.
        for (boolean active : new boolean[] { false, true }) {
            if (active) {
                m_ftp.setActive(0);
            }
            assertTrue(m_ftp.listDirectory(null));
            List<String> lines = m_ftp.getLastListOutput();
            // Expects exactly two lines, one for each entry made above.
            assertEquals(2, lines.size());
            for (String line : lines) {
                JFtpFile file = m_ftp.parseListLine(line);
                Calendar today = Calendar.getInstance();
                // Both entries were just created, so their listed date is today; only the year and
                // the day of the month are compared.
                assertEquals(today.get(Calendar.YEAR), file.getTimeStamp().get(Calendar.YEAR));
                assertEquals(today.get(Calendar.DATE), file.getTimeStamp().get(Calendar.DATE));
                if (file.getName().equals("file.txt")) {
                    assertEquals(1, file.getType());
                    assertEquals(1234, file.getSize());
                } else {
                    assertEquals("dir", file.getName());
                    assertEquals(2, file.getType());
                }
            }
        }
    }

    @Test
    void getFilePassiveActiveTempAndResumed() throws Exception {
        String text = content(5000);
        write(m_home.resolve("remote.txt"), text);

        assertTrue(m_ftp.getFile("remote.txt", m_local.resolve("passive.txt").toString()));
        assertEquals(text, read(m_local.resolve("passive.txt")));

        m_ftp.setActive(0);
        // The boolean selects a temporary local file that is then renamed to the target; the file
        // count at the end of this block confirms that no temporary file is left.
        assertTrue(m_ftp.getFile("remote.txt", m_local.resolve("active.txt").toString(), true));
        assertEquals(text, read(m_local.resolve("active.txt")));
        m_ftp.setPassive();
        assertTrue(m_ftp.getFile("remote.txt", m_local.resolve("temp.txt").toString(), true));
        assertEquals(text, read(m_local.resolve("temp.txt")));
        // The temporary files were renamed to their targets
        assertEquals(3, m_local.toFile().list().length);

        // Resumed: the local part beyond the position is cut, the rest comes from the server
        write(m_local.resolve("passive.txt"), text.substring(0, 3000) + "garbage");
        // Resumes at 3000: the local file holds the first 3000 correct characters plus "garbage".
        // The exact match afterwards shows the extra part was cut and characters 3000 to 4999 came
        // from the server.
        assertTrue(m_ftp.getFile("remote.txt", m_local.resolve("passive.txt").toString(), 3000));
        assertEquals(text, read(m_local.resolve("passive.txt")));
        // Resumed into a temporary file that then replaces the target
        write(m_local.resolve("temp.txt"), text.substring(0, 3000) + "garbage");
        assertTrue(m_ftp.getFile("remote.txt", m_local.resolve("temp.txt").toString(), true, 3000));
        assertEquals(text, read(m_local.resolve("temp.txt")));

        // A missing remote file gives false, and the noop confirms the connection still works.
        assertFalse(m_ftp.getFile("missing.txt", m_local.resolve("missing.txt").toString()));
        assertTrue(m_ftp.noop());
    }

    @Test
    void sendFilePassiveActiveUniqueNameAndResumed() throws Exception {
        String text = content(5000);
        Path source = m_local.resolve("source.txt");
        write(source, text);

        assertTrue(m_ftp.sendFile(source.toString(), "passive.txt"));
        assertTrue(m_ftp.sendFile(source.toString(), "passiveTemp.txt", true));
        m_ftp.setActive(0);
        assertTrue(m_ftp.sendFile(source.toString(), "active.txt"));
        for (int i = 0; i < 5; i++) {
            // Five uploads in active mode through unique temporary names with start position 0;
            // together with the three above they make the count of 8.
            assertTrue(m_ftp.sendFile(source.toString(), "activeTemp" + i + ".txt", true, 0));
        }
        // Only the targets stand on the server: the unique names were renamed
        assertEquals(8, m_home.toFile().list().length);
        for (String name : m_home.toFile().list()) {
            assertEquals(text, read(m_home.resolve(name)), name);
        }

        m_ftp.setPassive();
        // The server copy holds only the first 2000 characters; sending from position 2000 must
        // add the remaining 3000.
        write(m_home.resolve("passive.txt"), text.substring(0, 2000));
        assertTrue(m_ftp.sendFile(source.toString(), "passive.txt", 2000));
        assertEquals(text, read(m_home.resolve("passive.txt")));
    }

    @Test
    void transferFileBetweenTwoServers() throws Exception {
        // The second server gets its own home and is started through startServer, so stop() also
        // stops it.
        Path otherHome = Files.createDirectory(m_tmp.resolve("other"));
        JFtp other = new JFtp();
        assertTrue(other.open(HOST, startServer(otherHome), "user", "secret"));
        write(m_home.resolve("fxp.txt"), content(3000));

        // Both passive: refused
        assertFalse(m_ftp.transferFile("fxp.txt", "copy.txt", other, false));

        // Receiver active, sender passive
        other.setActive(0);
        assertTrue(m_ftp.transferFile("fxp.txt", "copy1.txt", other, false));
        assertEquals(content(3000), read(otherHome.resolve("copy1.txt")));

        // Receiver passive, sender active
        other.setPassive();
        m_ftp.setActive(0);
        assertTrue(m_ftp.transferFile("fxp.txt", "copy2.txt", other, false));
        assertEquals(content(3000), read(otherHome.resolve("copy2.txt")));

        // Stored under a unique name, then renamed to the target
        assertTrue(m_ftp.transferFile("fxp.txt", "copy3.txt", other, true));
        assertEquals(content(3000), read(otherHome.resolve("copy3.txt")));
        // copy1, copy2 and copy3 are the only files, so the unique name used for copy3 was renamed
        // away.
        assertEquals(3, otherHome.toFile().list().length);
        assertTrue(other.close());
    }

    @Test
    void parseListLineStyles() {
        // Unix style: the name keeps its inner space, and a date given with a year and no clock
        // time yields midnight.
        JFtpFile f = m_ftp.parseListLine("-rw-r--r--   1 owner group   1234 Jan 05 2009 my file.txt");
        assertEquals(1, f.getType());
        assertEquals("rw-r--r--", f.getRights());
        assertEquals(1, f.getNumberOfHardLinks());
        assertEquals("owner", f.getUser());
        assertEquals("group", f.getGroup());
        assertEquals(1234, f.getSize());
        assertEquals("my file.txt", f.getName());
        assertDate(f, 2009, Calendar.JANUARY, 5, 0, 0);
        // The flag reports that the last parsed line had a hard-link count; after the DOS-style
        // line below it turns false.
        assertTrue(m_ftp.getHasLastListOutputHardlinks());

        f = m_ftp.parseListLine("lrwxrwxrwx 1 owner group 7 Feb 28 2011 link -> target");
        assertEquals(3, f.getType());
        assertEquals("link", f.getName());

        // Numeric user, no group
        f = m_ftp.parseListLine("-rw-r--r-- 1 1000 4567 Mar 3 2010 numeric");
        assertEquals("1000", f.getUser());
        assertNull(f.getGroup());
        assertEquals(4567, f.getSize());

        // No group
        f = m_ftp.parseListLine("drwxr-xr-x 2 owner 4096 Apr 1 2012 dir");
        assertEquals(2, f.getType());
        assertEquals(2, f.getNumberOfHardLinks());
        assertEquals("owner", f.getUser());
        assertEquals(4096, f.getSize());

        // The "@" markers around the group are stripped, leaving "group".
        f = m_ftp.parseListLine("-rw-r--r-- 1 owner @ group @ 99 May 9 2013 at.txt");
        assertEquals("group", f.getGroup());
        assertEquals(99, f.getSize());
        assertDate(f, 2013, Calendar.MAY, 9, 0, 0);

        // DOS style: "<DIR>" means a directory, 03:04PM becomes 15:04, and the two-digit year 09
        // becomes 2009; the next lines show 98 becoming 1998, 23 becoming 2023, 12:30PM staying
        // 12:30 and 12:30AM becoming 0:30.
        f = m_ftp.parseListLine("01-15-09  03:04PM       <DIR>          Folder");
        assertEquals(2, f.getType());
        assertEquals("Folder", f.getName());
        assertDate(f, 2009, Calendar.JANUARY, 15, 15, 4);
        assertFalse(m_ftp.getHasLastListOutputHardlinks());
        assertDate(m_ftp.parseListLine("06-01-98  12:30PM  77 noon.txt"), 1998, Calendar.JUNE, 1, 12, 30);
        assertDate(m_ftp.parseListLine("06-01-23  12:30AM  77 night.txt"), 2023, Calendar.JUNE, 1, 0, 30);
        f = m_ftp.parseListLine("12-31-08  11:59AM      1024 file.bin");
        assertEquals(1, f.getType());
        assertEquals(1024, f.getSize());
        assertEquals("file.bin", f.getName());

        // A summary line that is not an entry gives null.
        assertNull(m_ftp.parseListLine("total 12"));
    }

    /**
     * Compares all fields as one array, so a failure shows the whole date; MONTH uses the
     * zero-based Calendar constants.
     */
    private static void assertDate(JFtpFile f, int year, int month, int day, int hour, int minute) {
        Calendar c = f.getTimeStamp();
        assertArrayEquals(new int[] { year, month, day, hour, minute },
                new int[] { c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE) });
    }

    @Test
    void noWaitForReadyReturnsWhileTheTransferRuns() throws Exception {
        // Closes the default client, which is then replaced; stop() closes the replacement
        // instead.
        m_ftp.close();
        CountDownLatch release = new CountDownLatch(1);
        // A caller that follows the transfer through the progress notifications
        m_ftp = new JFtp() {
            @Override
            public boolean notify(ProgNotify progNotify) {
                if (progNotify.getReason() == 1) {
                    try {
                        release.await();
                    } catch (InterruptedException e) {
                        return false;
                    }
                }
                return super.notify(progNotify);
            }
        };
        assertTrue(m_ftp.open(HOST, m_port, "user", "secret"));
        write(m_home.resolve("big.txt"), content(100000));
        // With waiting switched off, getFile returns while the transfer is still running. isReady
        // is false because notify holds the transfer until countDown is called.
        m_ftp.setWaitForReady(false);
        assertFalse(m_ftp.getWaitForReady());

        assertTrue(m_ftp.getFile("big.txt", m_local.resolve("big.txt").toString()));
        assertFalse(m_ftp.isReady());
        release.countDown();
        // Blocks until the transfer ends; only then is the local file complete and the control
        // connection free for the noop.
        m_ftp.waitForReady();
        assertTrue(m_ftp.isReady());
        assertEquals(content(100000), read(m_local.resolve("big.txt")));
        assertTrue(m_ftp.noop());
    }
}
