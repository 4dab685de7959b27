package gui;

/**
 * Queued at the end of a test run; ends it as an update ends.
 */
final class StartupTask extends CompletionTask {
    /**
     * No override: the run of CompletionTask is used as is.
     */
    StartupTask(Updater updater) {
        super(updater);
    }
}
