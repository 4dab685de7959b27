package gui;

/**
 * Queued by UpdaterGUI.main; opens the updater window on the event thread.
 */
final class LauncherTask implements Runnable {
    private final String[] args;

    LauncherTask(final String[] args) {
        this.args = args;
    }

    public final void run() {
        // The args array is handed on as it is, not copied.
        new UpdaterGUI( args );
    }
}
