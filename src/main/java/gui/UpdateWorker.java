package gui;

/**
 * Started by the UpdaterGUI constructor; drives the update, or only the steps in test mode.
 */
final class UpdateWorker extends Thread {
    private final UpdaterGUI updaterGui;

    UpdateWorker(final UpdaterGUI updaterGui) {
        this.updaterGui = updaterGui;
    }

    public final void run() {
        Updater updater = new Updater( updaterGui );
        // testMode is read once, so changing it during a run doesn't switch what this worker does.
        if (updaterGui.testMode) {
            updater.runTest();
        } else {
            updater.runUpdate();
        }
    }
}
