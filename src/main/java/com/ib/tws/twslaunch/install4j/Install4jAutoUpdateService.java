/*
 * Reads update and restart settings from JVM system properties once, when the class loads, and
 * uses them to run install4j helper applications: an updater to check for and apply updates, and a
 * restarter to relaunch the program. Each action builds an ordered argument list (the channel, an
 * optional config directory, an optional session ID and, for updates, proxy settings) and passes
 * it to ApplicationLauncher, which waits for the helper to finish. After the updater exits, its
 * log file is scanned for error lines. A process scan on Windows and macOS blocks updates while
 * other launchers from the same install directory are running.
 */
package com.ib.tws.twslaunch.install4j;

import com.install4j.api.ProcessInfo;
import com.install4j.api.Util;
import com.install4j.api.launcher.ApplicationLauncher;
import com.install4j.api.macos.MacProcesses;
import com.install4j.api.windows.WinProcesses;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import twslaunch.autoupdate.AutoUpdateException;
import twslaunch.autoupdate.IAutoUpdateService;
import twslaunch.autoupdate.InstalledLaunchersRunningException;
import twslaunch.autoupdate.PreferredChannel;
import twslaunch.autoupdate.UpdateFailedException;

public class Install4jAutoUpdateService implements IAutoUpdateService {

	private static final Logger logger = LogManager.getLogger(Install4jAutoUpdateService.class);
	
	private static final String INSTALL4J_DIR = ".install4j";
	private static final String UPDATER_APP_ID = "443";
	private static final String RESTARTER_APP_ID = "640";
	private static final String UPDATER_LOG_ERROR_MARKER = "[ERROR]";
	
	/**
	 * These values are read once, when the class is initialised, so system properties set later in
	 * the run are never seen.
	 */
	private static final String s_updateDownloadUrl = System.getProperty("updateDownloadUrl");
	private static final String s_skipUpdateCheck = System.getProperty("skipUpdateCheck");
	private static final String s_nightlyEnabled = System.getProperty("nightlyEnabled");
	private static final String s_channelNameArg = System.getProperty("CHANNEL");
	private static final String s_channelName = System.getProperty("channel");
	private static final String s_jtsConfigDir = System.getProperty("jtsConfigDir");
	private static final String s_sessionId = System.getProperty("restart");
	
	private static final String s_installDir = System.getProperty("installDir");
	private static final String s_exeName = System.getProperty("exeName");

	/**
	 * This path is relative, so it resolves against the working directory and not against
	 * installDir.
	 */
	private static final File s_updaterLogPath = new File(INSTALL4J_DIR, "updater.log");
	private static final LauncherCallback s_launcherCallback = new LauncherCallback();

	public Install4jAutoUpdateService() {
		logger.info("updateDownloadUrl: " + s_updateDownloadUrl);
		logger.info("skipUpdateCheck: " + s_skipUpdateCheck);
		logger.info("nightlyEnabled: " + s_nightlyEnabled);
		logger.info("channelNameArg: " + s_channelNameArg);
		logger.info("channelName: " + s_channelName);
		logger.info("jtsConfigDir: " + s_jtsConfigDir);
		// Only whether the session ID is present is logged, never its value.
		logger.info("sessionId: " + ((s_sessionId != null) ? "set" : "not set"));
		logger.info("installDir: " + s_installDir);
		logger.info("exeName: " + s_exeName);
	}

	@Override
	public PreferredChannel getPreferredChannel() {
		// The command-line override is not allowed here, so only the 'channel' property is used; a
		// missing or invalid value throws an unchecked IllegalArgumentException.
		return getChannel(false);
	}

	@Override
	public boolean isNightlyChannelEnabled() {
		return isNightlyEnabled();
	}
	
	@Override
	public void restartJvm(PreferredChannel channel) throws AutoUpdateException {
		if (channel == null) {
			throw new AutoUpdateException("channel is null");
		}		
		
		logger.info(String.format("Restarting JVM [channel: %s, customJtsConfigDir: %s]...", channel, s_jtsConfigDir));
		
		// A LinkedHashSet keeps the arguments in insertion order and drops exact duplicates.
		Set<String> args = new LinkedHashSet<String>();

		// The enum name is lowercased, so NIGHTLY becomes -Vchannel=nightly.
		args.add("-Vchannel=" + channel.name().toLowerCase());

		if (s_jtsConfigDir != null) {
			args.add("-VcustomJtsConfigDir=" + s_jtsConfigDir);
		}
		
		try {
			ApplicationLauncher.launchApplication(RESTARTER_APP_ID, args.toArray(new String[0]), true, s_launcherCallback);
		} catch (IOException e) {
			logger.error(e);
			throw new AutoUpdateException(e);
		}
	}

	@Override
	public void restartJvm(String sessionId) throws AutoUpdateException {
		if (sessionId == null) {
			throw new AutoUpdateException("sessionId is null");
		}
		
		// If the channel cannot be resolved, an IllegalArgumentException is thrown here rather
		// than an AutoUpdateException.
		PreferredChannel channel = getPreferredChannel();
		
		logger.info(String.format("Restarting JVM [channel: %s, sessionId: ***, customJtsConfigDir: %s]...",
				channel, s_jtsConfigDir));
		
		Set<String> args = new LinkedHashSet<String>();

		args.add("-Vchannel=" + channel.name().toLowerCase());
		args.add("-VsessionId=" + sessionId);

		if (s_jtsConfigDir != null) {
			args.add("-VcustomJtsConfigDir=" + s_jtsConfigDir);
		}

		try {
			ApplicationLauncher.launchApplication(RESTARTER_APP_ID, args.toArray(new String[0]), true, s_launcherCallback);
		} catch (IOException e) {
			logger.error(e);
			throw new AutoUpdateException(e);
		}
	}
	
	@Override
	public void checkForUpdate() throws InstalledLaunchersRunningException, UpdateFailedException {
		// Boolean.valueOf is true only for "true" in any letter case; an unset property means the
		// check runs.
		if (skipUpdateCheck()) {
			logger.info("Skipping update check.");			
			return;
		}
		
		// The update is refused before anything is launched, so running launchers are never
		// touched.
		if (areInstalledLaunchersRunning()) {
			throw new InstalledLaunchersRunningException();
		}

		PreferredChannel channel = null;
		
		try {
			// Here the CHANNEL argument may override the 'channel' property; resolution errors
			// become UpdateFailedException.
			channel = getChannel(true);
		}
		catch (IllegalArgumentException iae) {
			throw new UpdateFailedException(iae.getMessage());
		}
		
		logger.info(String.format("Checking for update [channel: %s, customJtsConfigDir: %s]...", channel, s_jtsConfigDir));
		
		Set<String> args = new LinkedHashSet<String>();
		
		// The proxy is resolved in this JVM and passed to the updater explicitly; these flags turn
		// off install4j's own proxy detection and set the same host and port for both http and
		// https.
		InetSocketAddress proxyAddress = resolveProxyAddress();
		if (proxyAddress != null) {
			args.add("-Dinstall4j.noProxy=true");
			args.add("-Dinstall4j.noProxyAutoDetect=true");
			args.add("-Dinstall4j.clearProxyCache=true");
			args.add("-Dinstall4j.showConnectError=true");
			args.add("-Dhttp.proxyHost=" + proxyAddress.getHostString());
			args.add("-Dhttp.proxyPort=" + proxyAddress.getPort());
			args.add("-Dhttps.proxyHost=" + proxyAddress.getHostString());
			args.add("-Dhttps.proxyPort=" + proxyAddress.getPort());
		}

		args.add("-Vchannel=" + channel.name().toLowerCase());

		if (s_jtsConfigDir != null) {
			args.add("-VcustomJtsConfigDir=" + s_jtsConfigDir);
		}

		// A session ID from the 'restart' property is forwarded only when present.
		if (s_sessionId != null) {
			args.add("-VsessionId=" + s_sessionId);
		}
		
		try {
			ApplicationLauncher.launchApplication(UPDATER_APP_ID, args.toArray(new String[0]), true, s_launcherCallback);
			
			// If the updater did not write its log, opening the file throws FileNotFoundException,
			// an IOException, which is reported below as UpdateFailedException.
			if (hasUpdateLogError()) {
				String msg = "Update failed. Check log file for details: " + s_updaterLogPath.getAbsolutePath();
				logger.error(msg);
				throw new UpdateFailedException(msg);
			}
		} catch (IOException e) {
			logger.error(e);
			throw new UpdateFailedException(e);
		}
	}

	@Override
	public boolean areInstalledLaunchersRunning() {
		
		// A missing property is reported as "no launchers running", so the update check goes
		// ahead.
		if (s_installDir == null) {
			logger.error("'installDir' system property is null");
			return false;
		}
		
		if (s_exeName == null) {
			logger.error("'exeName' system property is null");
			return false;
		}
		
		String exePathPrefix;
		String customAppsPathPrefix;
		
		try {
			// Canonical paths are used so that relative segments or links in installDir still
			// match the module paths the OS reports.
			exePathPrefix = new File(s_installDir, s_exeName).getCanonicalPath();
			// The trailing separator limits matches to files inside the .install4j directory, so a
			// sibling such as ".install4jX" does not match.
			customAppsPathPrefix = new File(s_installDir, INSTALL4J_DIR).getCanonicalPath() + File.separatorChar;
		}
		catch (IOException ioe) {
			logger.error(ioe.getMessage());
			return false;
		}
		
		logger.debug("exePathPrefix: " + exePathPrefix);
		logger.debug("customAppsPathPrefix: " + customAppsPathPrefix);
		
		ProcessInfo[] runningProcesses;
	
		if (Util.isWindows()) {
			runningProcesses = WinProcesses.getRunningProcesses();
		} else if (Util.isMacOS()) {
			runningProcesses = MacProcesses.getRunningProcesses();
		} else {
			// On any other OS no scan is done and the result is false.
			return false;
		}

		boolean result = false;
		int mainLauncherCount = 0;
		
		for (ProcessInfo pi : runningProcesses) {			
			String module = pi.getModuleName();

			logger.debug(module);
			
			// Example: the current launcher plus one more copy raises the count to 2 and gives
			// true; a lone current process stays at 1 and gives false.
			if (module.startsWith(exePathPrefix)) {
				// One main launcher instance is the current process itself
				if (++mainLauncherCount > 1) {
					logger.info("Found another launcher running: " + module);
					result = true;
					break;
				}
			}
			else if (module.startsWith(customAppsPathPrefix)) {
				logger.info("Found another launcher running: " + module);
				result = true;
				break;
			}
		}

		return result;
	}

	private static boolean skipUpdateCheck() {
		// Boolean.valueOf(null) returns false, so an unset property means the check is not
		// skipped.
		return Boolean.valueOf(s_skipUpdateCheck);
	}
	
	private static boolean isNightlyEnabled() {
		return Boolean.valueOf(s_nightlyEnabled);
	}
	
	/**
	 * The order is the CHANNEL argument (only when allowOverride is true), then the 'channel'
	 * property, then failure. Example: CHANNEL=nightly with nightlyEnabled unset is rejected with
	 * a warning, and the 'channel' property is used instead.
	 */
	private static PreferredChannel getChannel(boolean allowOverride) {
		PreferredChannel channel = null;
		
		if (allowOverride) {
			// Check if the '-CHANNEL' command-line argument is set
			try {
				// resolveChannel returns null for a null name, so an unset CHANNEL falls through
				// to the property without a warning.
				channel = resolveChannel(s_channelNameArg);
			}
			catch (IllegalArgumentException iae) {
				logger.warn(String.format("Invalid preferred channel '%s' specified on the command-line."
						+ " Attempting the read it from the 'channel' system property...", s_channelNameArg));				
			}
		}
		
		if (channel == null) {
			if (s_channelName == null) {
				String msg = "Error resolving the preferred channel";
				logger.error(msg);
				throw new IllegalArgumentException(msg);
			}
			
			try {
				channel = resolveChannel(s_channelName);
			}
			catch (IllegalArgumentException iae) {
				String msg = String.format("Invalid preferred channel '%s' specified in the 'channel' system property", s_channelName);
				logger.error(msg);
				throw new IllegalArgumentException(msg);
			}
		}
		
		return channel;
	}

	/**
	 * Matching ignores letter case ("nightly" becomes NIGHTLY). Enum.valueOf throws
	 * IllegalArgumentException for unknown names, and NIGHTLY is rejected unless nightlyEnabled is
	 * true. A null name returns null.
	 */
	private static PreferredChannel resolveChannel(String channelName) throws IllegalArgumentException {
		
		PreferredChannel channel = null;
		
		if (channelName != null) {
			channel = PreferredChannel.valueOf(channelName.toUpperCase());
			if (channel.equals(PreferredChannel.NIGHTLY) && (!isNightlyEnabled())) {
				throw new IllegalArgumentException();
			}
		}
		
		return channel;
	}

	/**
	 * Reads the updater log as UTF-8 and stops at the first line that starts with "[ERROR]"; a
	 * marker elsewhere in a line is ignored.
	 */
	private static boolean hasUpdateLogError() throws IOException {
		boolean result = false;
		BufferedReader in = null;
		
		try {
			in = new BufferedReader(new InputStreamReader(new FileInputStream(s_updaterLogPath), Charset.forName("UTF-8")));
			
			String line;
			
			while ((line = in.readLine()) != null) {
				if (line.startsWith(UPDATER_LOG_ERROR_MARKER)) {
					result = true;
					break;
				}
			}
		}
		finally {
			// The reader is closed in finally, so it is released even when reading throws.
			if (in != null) {
				in.close();
			}
		}

		return result;
	}

	/**
	 * Asks the default ProxySelector for the update URL and uses only the first proxy returned. A
	 * DIRECT entry has a null address, so it gives null. Null is also returned when the URL is
	 * unset or malformed; no exception leaves this method.
	 */
	private static InetSocketAddress resolveProxyAddress() {
		InetSocketAddress result = null;
		
		if (s_updateDownloadUrl != null) {
			try {
				URI updateDownloadUri = new URI(s_updateDownloadUrl);
				
				ProxySelector proxySel = ProxySelector.getDefault();

				List<Proxy> proxies = proxySel.select(updateDownloadUri);
				if (proxies != null && proxies.size() > 0) {
					Proxy proxy = proxies.get(0);

					SocketAddress sa = proxy.address();
					if (sa != null && sa instanceof InetSocketAddress) {
						result = (InetSocketAddress)sa;						
						logger.info(String.format("Resolved a proxy for accessing '%s': %s", s_updateDownloadUrl, result));
					}
				}
				
				if (result == null) {
					logger.info(String.format("Proxy not found for accessing '%s'", s_updateDownloadUrl));
				}
			} catch (URISyntaxException urise) {
				logger.error(String.format("Error resolving a proxy for accessing '%s'", s_updateDownloadUrl), urise);
			}
		}
		else {
			logger.error("Error resolving a proxy: 'updateDownloadUrl' property is not set");
		}
		
		return result;
	}

	/**
	 * Shared by all launches; it only logs the helper's exit value and shutdown notice and does
	 * not affect the results.
	 */
	private static class LauncherCallback implements ApplicationLauncher.Callback {

		@Override
		public void exited(int exitValue) {
			logger.debug(String.format("exited(%d)", exitValue));
		}

		@Override
		public void prepareShutdown() {
			logger.debug("prepareShutdown()");
		}
	}
}
