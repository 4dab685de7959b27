/*
 * Runs whole updates in this JVM against the server in stubs/UpdateServer.java, which is started
 * once per class in a child process. startServer builds a zip whose top folder is the one the
 * launch command names. update points the updater at that server through the proxy flags and at
 * per-test temp folders. Each test answers the last dialog, then checks the install folder, the
 * temp folder and the logged lines.
 */
package gui;

import static gui.Windows.answerUntilLogged;
import static gui.Windows.open;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Whole updates against the stand-in update server, started in a process of its own.
 */
class UpdaterTest {
    /**
     * The served file must carry the name the updater asks for; the 3.0 test adds its own file
     * under the same pattern.
     */
    private static final String ZIP = "Example-linux-2.0.zip";
    @TempDir
    static File served;
    private static Process server;
    private static int port;
    private static String top;

    /**
     * Binding port 0 lets the OS pick a free port, which is released on return. The no-server test
     * relies on nothing listening there afterwards.
     */
    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @BeforeAll
    static void startServer() throws Exception {
        // the zip's top folder is the one the launch command starts
        top = new File(new Updater(open("Example", "2.0", "&&&&", "-test", "-log")).getLaunchCommand()[0]).getName();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(served, ZIP)))) {
            zip.putNextEntry(new ZipEntry(top + "/old.txt"));
            zip.write("new".getBytes());
            zip.putNextEntry(new ZipEntry(top + "/sub/added.txt"));
            zip.write("added".getBytes());
        }
        port = freePort();
        // Uses the java launcher's single-file source mode from the project root and sends the
        // server's output to server.log. The poll below waits until a connection succeeds.
        server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "stubs/UpdateServer.java",
                served.getPath(), String.valueOf(port)).redirectErrorStream(true).redirectOutput(new File(served, "server.log")).start();
        Windows.waitUntil(() -> {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return true;
            } catch (Exception e) {
                return false;
            }
        }, "the update server");
    }

    @AfterAll
    static void stopServer() {
        server.destroy();
    }

    private static UpdaterGUI update(File tmp, File install, int port, String version, String... flags) throws Exception {
        // java.io.tmpdir is JVM-wide and is set on each call, so the download and unpacking land
        // in this test's tmp folder.
        System.setProperty("java.io.tmpdir", tmp.getPath());
        String[] args = { "Example", version, install.getPath(), "-log", "-proxyIP=127.0.0.1", "-proxyPort=" + port };
        String[] all = new String[args.length + flags.length];
        System.arraycopy(args, 0, all, 0, args.length);
        System.arraycopy(flags, 0, all, args.length, flags.length);
        return open(all);
    }

    /**
     * The line text is used as a regex, and the word after 'line: ' is returned. The test fails
     * with the whole log if no match is found.
     */
    private static String md5(String log, String line) {
        Matcher m = Pattern.compile(line + ": (\\w+)").matcher(log);
        assertTrue(m.find(), log);
        return m.group(1);
    }

    @Test
    void wholeUpdateInstallsChecksAndCleansUp(@TempDir File tmp, @TempDir File install) throws Exception {
        Files.writeString(new File(install, "old.txt").toPath(), "old");
        UpdaterGUI gui = update(tmp, install, port, "2.0");
        String log = answerUntilLogged(gui, "Update Complete", "OK", "Open command: ");

        assertEquals("new", Files.readString(new File(install, "old.txt").toPath()));
        assertEquals("added", Files.readString(new File(install, "sub/added.txt").toPath()));
        assertTrue(log.contains("Replaced: ") && log.contains("Added: "), log);
        // Without -nodelete, the zip and its unpacked folder must be gone from tmp.
        assertFalse(new File(tmp, ZIP).exists());
        assertFalse(new File(tmp, top).exists());
        assertEquals(5, gui.completedSteps);
        // The logged checksum of the download must equal the one the server returned for the MD5
        // request.
        assertEquals(md5(log, "MD5 Checksum of Downloaded Zip"), md5(log, "MD5 Checksum from Database"));
        assertTrue(log.contains("Open command: " + install.getPath() + File.separator + top), log);
    }

    @Test
    void noDeleteKeepsTheFilesAndDevelopmentUsesTheDevServer(@TempDir File tmp, @TempDir File install) throws Exception {
        String log = answerUntilLogged(update(tmp, install, port, "2.0", "-nodelete", "-development"), "Update Complete", "OK", "Open command: ");

        // -development changes the host in the logged download URL; the proxy still routes it to
        // the local server.
        assertTrue(log.contains("downloading from: http://dev.updates.example/downloads/" + ZIP), log);
        assertTrue(new File(tmp, ZIP).isFile());
        assertTrue(new File(tmp, top + "/sub/added.txt").isFile());
        assertTrue(new File(install, "sub/added.txt").isFile());
    }

    @Test
    void noServerLogsTheExceptionAndInstallsNothing(@TempDir File tmp, @TempDir File install) throws Exception {
        // A port with nothing listening makes the first request fail. The test waits for EXCEPTION
        // after OK on 'Updater Error', then expects an empty install folder.
        answerUntilLogged(update(tmp, install, freePort(), "2.0"), "Updater Error", "OK", "EXCEPTION");

        assertEquals(0, install.list().length);
    }

    @Test
    void aZipThatWontUnpackOrAFileThatWontCopyEndsInTheError(@TempDir File tmp, @TempDir File install) throws Exception {
        // A 3.0 file that is not a zip must fail before UPDATING is logged.
        Files.writeString(new File(served, "Example-linux-3.0.zip").toPath(), "not a zip");
        String log = answerUntilLogged(update(tmp, install, port, "3.0"), "Updater Error", "OK", "EXCEPTION");
        assertFalse(log.contains("UPDATING"), log);

        // A folder where old.txt must be copied makes the copy fail, so COMPLETE is never logged.
        new File(install, "old.txt").mkdir();
        log = answerUntilLogged(update(tmp, install, port, "2.0"), "Updater Error", "OK", "EXCEPTION");
        assertFalse(log.contains("COMPLETE"), log);
    }

    @Test
    void xmlWriterWithoutATargetOrAnHttpUrl() {
        // A file URL gives -1, and a writer made with no target still builds elements.
        assertEquals(-1, XmlWriter.getContentLength("file:///" + ZIP));
        assertEquals("root", new XmlWriter().createRoot("root").getTagName());
    }
}
