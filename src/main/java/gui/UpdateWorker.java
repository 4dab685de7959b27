package gui;

/**
 * Started by the UpdaterGUI constructor; drives the update, or only the steps in test mode.
 */
final class UpdateWorker extends Thread {
    private final UpdaterGUI owner;
    private final UpdaterGUI updaterGui;

    UpdateWorker(final UpdaterGUI owner, final UpdaterGUI updaterGui) {
        this.owner = owner;
        this.updaterGui = updaterGui;
    }

    public final void run() {
        Updater updater = new Updater( updaterGui );
        if (owner.testMode) {
            updater.runTest();
        } else {
            updater.runUpdate();
        }
    }
}
