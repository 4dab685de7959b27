/*
 * Tests start-up, window layout, the spinner, the log window, the close prompt and argument
 * parsing. Paths that exit or only print run in a child JVM, so they cannot end the test JVM. The
 * rest open windows in this JVM through Windows, which also polls for results and answers dialogs.
 * Most tests pass -test, so the worker only walks the steps instead of updating.
 */
package gui;

import static gui.Windows.answerUntilLogged;
import static gui.Windows.click;
import static gui.Windows.log;
import static gui.Windows.open;
import static gui.Windows.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.WindowEvent;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UpdaterGUITest {
    /**
     * Runs UpdaterGUI.main in a child JVM on the test's class path and returns stdout and stderr
     * merged, failing unless the exit code is 0. The output is read to the end before waitFor, so
     * a full pipe cannot stall the child.
     */
    private static String run(String... args) throws Exception {
        // Four fixed slots (java binary, -cp, class path, main class) come before the arguments;
        // run("-version") gives a five-element command.
        String[] command = new String[args.length + 4];
        command[0] = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        command[1] = "-cp";
        command[2] = System.getProperty("java.class.path");
        command[3] = "gui.UpdaterGUI";
        System.arraycopy(args, 0, command, 4, args.length);
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(process.getInputStream().readAllBytes());
        assertEquals(0, process.waitFor());
        return out;
    }

    @Test
    void versionPrintsItAndFewerThanThreeArgumentsExitQuietly() throws Exception {
        assertEquals("Examplesoft Updater Version: 1.7.0", run("-version").trim());
        assertEquals("", run("Example", "2.0"));
    }

    @Test
    void startOpensTheWindowAndTestModeCompletesTheStepsThenReopens(@TempDir File dir) throws Exception {
        // main returns once the window is queued, so the test polls the frames for the one whose
        // path is the temp folder plus a trailing separator.
        UpdaterGUI.main(new String[] { "Example", "2.0", dir.getPath(), "-test", "-log" });
        UpdaterGUI[] found = new UpdaterGUI[1];
        waitUntil(() -> {
            for (Frame frame : Frame.getFrames()) {
                if (frame instanceof UpdaterGUI && (dir.getPath() + File.separator).equals(((UpdaterGUI) frame).getPath())) {
                    found[0] = (UpdaterGUI) frame;
                }
            }
            return found[0] != null && found[0].isShowing();
        }, "the window");
        // the window shows before its constructor has started the spinner
        java.awt.EventQueue.invokeAndWait(() -> { });
        UpdaterGUI gui = found[0];
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        // With a 1080-pixel screen and a 400-pixel-high window, y is expected to be 1080 - 400 -
        // 100 = 580.
        assertEquals(new Point(100, screen.height - gui.getHeight() - 100), gui.getLocation());
        // Ten components are checked in pairs two apart (3 against 1, 5 against 3, up to 9 against
        // 7), each expected on a lower row than the one before.
        assertEquals(10, gui.stepsPanel.getComponentCount());
        for (int i = 3; i < 10; i += 2) {
            assertTrue(gui.stepsPanel.getComponent(i).getY() > gui.stepsPanel.getComponent(i - 2).getY(), "one step a row");
        }
        SpinnerPanel spinner = gui.getSpinner();
        // The first bar's bounds are kept so the wait can see them change once the ring has
        // turned.
        Rectangle2D bar = spinner.areas[0].getBounds2D();
        waitUntil(() -> spinner.animating && !bar.equals(spinner.areas[0].getBounds2D()), "the spinner to turn");
        assertEquals(0, gui.completedSteps);

        // Clicks OK on 'Update Complete' until the open command is logged. The logged command must
        // start with the first element of a fresh Updater's launch command.
        String log = answerUntilLogged(gui, "Update Complete", "OK", "Open command: ");
        assertEquals(5, gui.completedSteps);
        assertTrue(log.contains("Open command: " + new Updater(gui).getLaunchCommand()[0]), log);
        waitUntil(() -> !spinner.animating, "the spinner to stop");
    }

    @Test
    void spinnerWithoutAFadeStillTurnsAndStops() throws Exception {
        // A null image is skipped by paintComponent. setSize must come before start, which centres
        // the bars on the current size (here 100, 100). A duration of 0 leaves no fade time, yet
        // the ring must still turn and stop.
        SpinnerPanel spinner = new SpinnerPanel(null);
        spinner.setSize(200, 200);
        spinner.duration = 0;
        spinner.start();
        Rectangle2D bar = spinner.areas[0].getBounds2D();
        waitUntil(() -> !bar.equals(spinner.areas[0].getBounds2D()), "the spinner to turn");
        spinner.stop();
        waitUntil(() -> !spinner.animating, "the spinner to stop");
    }

    @Test
    void logWindowShowsTheWholeLog() throws Exception {
        // With -log the log area is expected to be showing.
        UpdaterGUI gui = open("Example", "2.0", "&&&&", "-log", "-test");
        String log = log(gui);
        assertTrue(gui.logArea.isShowing());
        assertTrue(log.startsWith("Examplesoft Updater 1.7.0\n"), log);
        // The area must equal the whole buffer, since LogAppender replaces its text with the full
        // log on every append.
        assertEquals(log, gui.logArea.getText());
    }

    @Test
    void closingAsksAndNoLeavesTheRunGoing() throws Exception {
        UpdaterGUI gui = open("Example", "2.0", "&&&&", "-test", "-log");
        // The close event is dispatched on the event thread, as a real close would be. After No is
        // answered, the steps must carry on and the window stay open.
        java.awt.EventQueue.invokeLater(() -> gui.dispatchEvent(new WindowEvent(gui, WindowEvent.WINDOW_CLOSING)));
        waitUntil(() -> click("Interrupting Update", "No"), "the question");
        waitUntil(() -> gui.completedSteps > 0, "the next step");
        assertTrue(gui.isShowing());
    }

    @Test
    void argumentRules() throws Exception {
        // Takes the jar name from the first arg.contains( "..." ) call in the UpdaterGUI source,
        // so the test follows whatever name the code checks. The relative path needs the project
        // root as working folder.
        Matcher jarName = Pattern.compile("arg\\.contains\\( \"(\\w+)\" \\)")
                .matcher(Files.readString(Path.of("src/main/java/gui/UpdaterGUI.java")));
        assertTrue(jarName.find());
        // These system properties are JVM-wide, so values left by other tests are cleared before
        // checking that -proxyIP alone sets nothing.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");

        // An argument naming that jar is expected to be skipped. The plain arguments are taken in
        // order wherever the flags fall, and the third comes back as a bare File.separator.
        UpdaterGUI gui = open("/opt/" + jarName.group(1) + ".jar", "-test", "-log", "-proxyIP=127.0.0.1", "Example", "2.0", "&&&&");
        assertEquals("Example", gui.getProduct());
        assertEquals("2.0", gui.getVersion());
        assertEquals(File.separator, gui.getPath());
        assertNull(System.getProperty("http.proxyHost"));

        // Flags may sit between the plain arguments. With both proxy flags given, both properties
        // are set, and the path gains a trailing separator.
        gui = open("Example", "-proxyPort=8123", "2.0", "-test", "/opt/app", "-log", "-proxyIP=127.0.0.1");
        assertEquals("2.0", gui.getVersion());
        assertEquals("/opt/app" + File.separator, gui.getPath());
        assertEquals("127.0.0.1", System.getProperty("http.proxyHost"));
        assertEquals("8123", System.getProperty("http.proxyPort"));
    }
}
