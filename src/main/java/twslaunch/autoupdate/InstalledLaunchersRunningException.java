/*
 * Signals that other installed launchers are running, with a fixed message and no cause.
 */
package twslaunch.autoupdate;

public class InstalledLaunchersRunningException extends AutoUpdateException {

	private static final long serialVersionUID = 1L;

	public InstalledLaunchersRunningException() {
		super("Other installed launchers are running");
	}
}
