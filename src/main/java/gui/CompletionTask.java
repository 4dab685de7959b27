package gui;

/**
 * Queued at the end of the update: stops the spinner and reopens the product.
 */
class CompletionTask implements Runnable {
    private final Updater updater;

    CompletionTask(Updater updater) {
        this.updater = updater;
    }

    public final void run() {
        // stop waits for the spinning thread, then fades out on a new thread while reopen runs.
        updater.updaterGui.getSpinner().stop();
        updater.updaterGui.reopen(updater.getLaunchCommand());
    }
}
