package gui;

/**
 * Queued by completeStep after each step; marks one more step complete and redraws the list.
 */
final class StartTask implements Runnable {
    private final UpdaterGUI updaterGui;

    StartTask(final UpdaterGUI updaterGui) {
        this.updaterGui = updaterGui;
    }

    public final void run() {
        // One per completed step; both tests expect 5 after a whole run.
        updaterGui.completedSteps++;
        updaterGui.refreshSteps();
        // a bold label can be wider than the one it replaces
        updaterGui.pack();
        updaterGui.stepsPanel.repaint();
    }
}
