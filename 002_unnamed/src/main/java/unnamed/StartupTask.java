package unnamed;

/** The task {@link ModuleSettingsPanel#main} puts on the event queue; it starts nothing. */
class StartupTask implements Runnable {

    @Override
    public void run() {
    }
}
