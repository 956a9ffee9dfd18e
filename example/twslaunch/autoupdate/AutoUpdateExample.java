/*
 * Drives an Install4jAutoUpdateService from the command line. The first argument picks one of four
 * jobs, defaulting to channel, and the result is printed to standard output. An unknown job exits
 * with status 2, and any exception exits with status 1 after its class name and message are
 * printed.
 */
package twslaunch.autoupdate;

import com.ib.tws.twslaunch.install4j.Install4jAutoUpdateService;

/** Plays the launcher's part: runs one job of the auto-update service, named by the first argument. */
public class AutoUpdateExample {

	public static void main(String[] args) {
		String job = (args.length > 0) ? args[0] : "channel";

		try {
			IAutoUpdateService service = new Install4jAutoUpdateService();

			if ("channel".equals(job)) {
				System.out.println("preferred channel: " + service.getPreferredChannel());
				System.out.println("nightly channel enabled: " + service.isNightlyChannelEnabled());
			} else if ("running".equals(job)) {
				System.out.println("installed launchers running: " + service.areInstalledLaunchersRunning());
			} else if ("check".equals(job)) {
				service.checkForUpdate();
				System.out.println("update check done");
			} else if ("restart".equals(job)) {
				// With a second argument the session overload restarts; otherwise the channel
				// overload gets the preferred channel.
				if (args.length > 1) {
					service.restartJvm(args[1]);
				} else {
					service.restartJvm(service.getPreferredChannel());
				}
				System.out.println("restart launched");
			} else {
				System.err.println("unknown job '" + job + "': use channel, running, check or restart [SESSION]");
				System.exit(2);
			}
		}
		catch (Exception e) {
			System.err.println(e.getClass().getName() + ": " + e.getMessage());
			System.exit(1);
		}
	}
}
