/*
 * Test helpers that run Swing work on the event thread and poll for results. open and log use
 * invokeAndWait, so queued tasks such as a LogAppender have run before anything is read. waitUntil
 * polls every 50 ms for up to a minute. answerUntilLogged keeps clicking and reading the log until
 * the text appears.
 */
package gui;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Window;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;

/**
 * Opens updater windows in the test's JVM and answers the dialogs they show.
 */
final class Windows {
    static UpdaterGUI open(String... args) throws Exception {
        UpdaterGUI[] gui = new UpdaterGUI[1];
        // The constructor runs on the event thread, and the one-element array carries the window
        // out of the lambda.
        EventQueue.invokeAndWait(() -> gui[0] = new UpdaterGUI(args));
        return gui[0];
    }

    /** The log once every message queued so far is appended. */
    static String log(UpdaterGUI gui) throws Exception {
        // An empty task returns only after every event queued before it, including pending log
        // appends.
        EventQueue.invokeAndWait(() -> { });
        return gui.textBuffer.toString();
    }

    static void waitUntil(BooleanSupplier done, String what) throws Exception {
        // 60000 ms is one minute, after which the test fails, naming what it waited for.
        long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out waiting for " + what);
            Thread.sleep(50);
        }
    }

    /** Clicks the button in every showing dialog of that title (other runs' dialogs too) until the log holds the text. */
    static String answerUntilLogged(UpdaterGUI gui, String title, String button, String text) throws Exception {
        waitUntil(() -> {
            click(title, button);
            try {
                return log(gui).contains(text);
            } catch (Exception e) {
                // BooleanSupplier cannot throw checked exceptions, so the ones from log are
                // wrapped.
                throw new IllegalStateException(e);
            }
        }, "'" + text + "' in the log");
        return log(gui);
    }

    static boolean click(String title, String button) {
        boolean clicked = false;
        for (Window window : Window.getWindows()) {
            // Only showing dialogs whose title matches exactly are searched.
            if (window instanceof Dialog && window.isShowing() && title.equals(((Dialog) window).getTitle())) {
                clicked |= click(window, button);
            }
        }
        return clicked;
    }

    private static boolean click(Container container, String button) {
        boolean clicked = false;
        for (Component c : container.getComponents()) {
            if (c instanceof AbstractButton && button.equals(((AbstractButton) c).getText())) {
                // The click is only queued on the event thread, so true means a click was queued,
                // not that it has run.
                EventQueue.invokeLater(((AbstractButton) c)::doClick);
                clicked = true;
            } else if (c instanceof Container) {
                // Buttons are searched for in nested containers too.
                clicked |= click((Container) c, button);
            }
        }
        return clicked;
    }
}
