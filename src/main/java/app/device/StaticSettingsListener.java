package app.device;

/** Receives static-session settings; CountdownClickListener passes both numbers above zero. */
public interface StaticSettingsListener {
    void onStaticSettingsSet(String pointName, int duration, boolean autoSaveEnabled,
            boolean verticalStakingEnabled, double instrumentHeight);
}
