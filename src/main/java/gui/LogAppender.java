package gui;

/**
 * Queued by log; adds the message to the log and shows the whole log when the Log window is open.
 */
final class LogAppender implements Runnable {
    private final UpdaterGUI updaterGui;
    private final String msg;

    LogAppender(final UpdaterGUI updaterGui, final String msg) {
        this.updaterGui = updaterGui;
        this.msg = msg;
    }

    public final void run() {
        updaterGui.textBuffer.append( msg );
        // Before the Log window exists the message is only buffered; setText then shows all of it,
        // earlier messages included.
        if (updaterGui.logArea != null) {
            updaterGui.logArea.setText( updaterGui.textBuffer.toString() );
        }
    }
}
