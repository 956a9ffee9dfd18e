/*
 * Reads the preferred channel, checks for updates, restarts the JVM by channel or by session, and
 * detects other running launchers.
 */
package twslaunch.autoupdate;

public interface IAutoUpdateService {

	PreferredChannel getPreferredChannel();

	boolean isNightlyChannelEnabled();

	void restartJvm(PreferredChannel channel) throws AutoUpdateException;

	void restartJvm(String sessionId) throws AutoUpdateException;

	void checkForUpdate() throws InstalledLaunchersRunningException, UpdateFailedException;

	boolean areInstalledLaunchersRunning();
}
