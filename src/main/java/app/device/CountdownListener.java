/*
 * Callback receiving validated countdown seconds, site name, two flags and instrument height.
 */
package app.device;

public interface CountdownListener {
    void onCountdownSet(int countdownSeconds, String siteName, boolean autoSaveEnabled,
            boolean verticalStakingEnabled, double instrumentHeight);
}
