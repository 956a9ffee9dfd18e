/*
 * Tests the install4j-backed update service by setting system properties and then building a fresh
 * copy of the service through newService. ApplicationLauncher is mocked statically for each test,
 * so launches are recorded rather than run, and verifyLaunched checks the application ID and the
 * exact argument array. Before each test, an updater log holding only an INFO line lets update
 * checks succeed. A test that writes an ERROR line to the log expects failure instead.
 */
package com.ib.tws.twslaunch.install4j;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.AdditionalMatchers.aryEq;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mockStatic;

import com.install4j.api.Util;
import com.install4j.api.launcher.ApplicationLauncher;
import com.install4j.api.windows.WinProcesses;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.MockedStatic;

import twslaunch.autoupdate.AutoUpdateException;
import twslaunch.autoupdate.IAutoUpdateService;
import twslaunch.autoupdate.InstalledLaunchersRunningException;
import twslaunch.autoupdate.PreferredChannel;
import twslaunch.autoupdate.UpdateFailedException;

class Install4jAutoUpdateServiceTest {

	/**
	 * Every name here is cleared before each newService call, so values from earlier calls do not
	 * leak; CHANNEL and channel are distinct because system property names are case-sensitive.
	 */
	private static final String[] s_propertyNames = { "updateDownloadUrl", "skipUpdateCheck", "nightlyEnabled", "CHANNEL",
			"channel", "jtsConfigDir", "restart", "installDir", "exeName", "https.proxyHost", "https.proxyPort" };
	/**
	 * Relative path, so it resolves against the working directory of the test run.
	 */
	private static final Path s_updaterLog = Paths.get(".install4j", "updater.log");

	/**
	 * Opened in setUp and closed in tearDown; Mockito refuses a second static mock of the same
	 * class on a thread while one is still open.
	 */
	private MockedStatic<ApplicationLauncher> m_launcher;

	@BeforeEach
	void setUp() throws Exception {
		m_launcher = mockStatic(ApplicationLauncher.class);
		writeUpdaterLog("[INFO] No update available");
	}

	@AfterEach
	void tearDown() {
		m_launcher.close();
	}

	@Test
	void preferredChannel() throws Exception {
		IAutoUpdateService service = newService("channel", "latest");
		assertEquals(PreferredChannel.LATEST, service.getPreferredChannel());
		assertFalse(service.isNightlyChannelEnabled());

		// The test expects nightly to be rejected unless nightlyEnabled is true, and a missing
		// channel property to be rejected too.
		assertThrows(IllegalArgumentException.class, () -> newService("channel", "nightly").getPreferredChannel());
		assertThrows(IllegalArgumentException.class, () -> newService().getPreferredChannel());

		service = newService("channel", "nightly", "nightlyEnabled", "true");
		assertTrue(service.isNightlyChannelEnabled());
		assertEquals(PreferredChannel.NIGHTLY, service.getPreferredChannel());
	}

	@Test
	void restartPassesChannelConfigDirAndSession() throws Exception {
		newService().restartJvm(PreferredChannel.BETA);
		// Restart launches application 640 with only the channel flag when neither a config
		// directory nor a session is set.
		verifyLaunched("640", "-Vchannel=beta");

		newService("channel", "stable", "jtsConfigDir", "/cfg").restartJvm("s1");
		// The session overload takes its channel from the property; aryEq enforces the order
		// channel, session, config directory.
		verifyLaunched("640", "-Vchannel=stable", "-VsessionId=s1", "-VcustomJtsConfigDir=/cfg");

		// Null channel and null session both must surface as AutoUpdateException.
		assertThrows(AutoUpdateException.class, () -> newService().restartJvm((PreferredChannel)null));
		assertThrows(AutoUpdateException.class, () -> newService("channel", "stable").restartJvm((String)null));
	}

	@Test
	void skippedUpdateCheckLaunchesNothing() throws Exception {
		newService("skipUpdateCheck", "true").checkForUpdate();
		m_launcher.verifyNoInteractions();
	}

	@Test
	void channelArgumentOverridesChannelWhenValid() throws Exception {
		newService("CHANNEL", "beta", "channel", "latest").checkForUpdate();
		// A valid CHANNEL wins over channel; a bogus one such as bogus falls back to channel, so
		// the second launch carries latest.
		verifyLaunched("443", "-Vchannel=beta");

		newService("CHANNEL", "bogus", "channel", "latest").checkForUpdate();
		verifyLaunched("443", "-Vchannel=latest");
	}

	@Test
	void updateCheckPassesProxyAndFailsOnLoggedError() throws Exception {
		IAutoUpdateService service = newService("channel", "stable", "jtsConfigDir", "/cfg", "restart", "s1",
				"updateDownloadUrl", "https://download.example/tws", "https.proxyHost", "proxy.example", "https.proxyPort", "3128");
		service.checkForUpdate();
		// The proxy host and port are passed under both the http and https names, and the restart
		// property becomes the session flag; here the config directory precedes the session.
		verifyLaunched("443", "-Dinstall4j.noProxy=true", "-Dinstall4j.noProxyAutoDetect=true", "-Dinstall4j.clearProxyCache=true",
				"-Dinstall4j.showConnectError=true", "-Dhttp.proxyHost=proxy.example", "-Dhttp.proxyPort=3128",
				"-Dhttps.proxyHost=proxy.example", "-Dhttps.proxyPort=3128", "-Vchannel=stable", "-VcustomJtsConfigDir=/cfg", "-VsessionId=s1");

		// An ERROR line anywhere in the log makes the check fail, with a message ending in the log
		// file name.
		writeUpdaterLog("[INFO] Downloading", "[ERROR] Download failed");
		UpdateFailedException e = assertThrows(UpdateFailedException.class, service::checkForUpdate);
		assertTrue(e.getMessage().endsWith("updater.log"), e.getMessage());
	}

	@Test
	void installedLaunchersRunning() throws Exception {
		String[] properties = { "channel", "stable", "installDir", "/tws", "exeName", "tws" };
		// Try-with-resources closes both static mocks so Util and WinProcesses behave normally
		// after this test.
		try (MockedStatic<Util> util = mockStatic(Util.class); MockedStatic<WinProcesses> processes = mockStatic(WinProcesses.class)) {
			util.when(Util::isWindows).thenReturn(true);

			processes.when(WinProcesses::getRunningProcesses).thenReturn(processes("/tws/tws"));
			// One process at installDir/exeName alone does not count as other launchers running.
			assertFalse(newService(properties).areInstalledLaunchersRunning());

			processes.when(WinProcesses::getRunningProcesses).thenReturn(processes("/tws/tws", "/other/app", "/tws/tws"));
			assertTrue(newService(properties).areInstalledLaunchersRunning());

			processes.when(WinProcesses::getRunningProcesses).thenReturn(processes("/tws/tws", "/tws/.install4j/updater"));
			// An updater process under the install directory counts as running, and checkForUpdate
			// then throws before any launch.
			assertTrue(newService(properties).areInstalledLaunchersRunning());
			assertThrows(InstalledLaunchersRunningException.class, () -> newService(properties).checkForUpdate());
			m_launcher.verifyNoInteractions();

			// Without installDir the test expects no match at all.
			assertFalse(newService("exeName", "tws").areInstalledLaunchersRunning());
		}
	}

	/**
	 * Process IDs start at 100, so three modules get 100, 101 and 102.
	 */
	private static WinProcesses.Info[] processes(String... modules) {
		WinProcesses.Info[] result = new WinProcesses.Info[modules.length];
		for (int i = 0; i < modules.length; i++) {
			result[i] = new WinProcesses.Info(100 + i, modules[i]);
		}
		return result;
	}

	private void verifyLaunched(String appId, String... args) {
		// The blocking flag must be true; any callback is accepted.
		m_launcher.verify(() -> ApplicationLauncher.launchApplication(eq(appId), aryEq(args), eq(true), any()));
	}

	private static void writeUpdaterLog(String... lines) throws Exception {
		Files.createDirectories(s_updaterLog.getParent());
		// Files.write replaces any earlier content, so each call leaves exactly the given lines.
		Files.write(s_updaterLog, Arrays.asList(lines));
	}

	/** Sets the given properties (name, value pairs), clears the others, and loads the service class afresh,
	 *  since it reads them once, when it loads. */
	private static IAutoUpdateService newService(String... properties) throws Exception {
		for (String name : s_propertyNames) {
			System.clearProperty(name);
		}
		// Arguments go in name, value pairs; an odd count would throw
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < properties.length; i += 2) {
			System.setProperty(properties[i], properties[i + 1]);
		}
		String serviceName = Install4jAutoUpdateService.class.getName();
		// The child loader reads from the same code location that the service class was loaded
		// from.
		URL classes = Install4jAutoUpdateService.class.getProtectionDomain().getCodeSource().getLocation();
		ClassLoader loader = new URLClassLoader(new URL[] { classes }, Install4jAutoUpdateServiceTest.class.getClassLoader()) {
			@Override
			protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
				// Only the service class and its nested classes are defined here, bypassing
				// parent-first lookup; everything else, including the interface and the mocked
				// launcher, comes from the parent, which is what makes the cast below work.
				if (!name.startsWith(serviceName)) {
					return super.loadClass(name, resolve);
				}
				synchronized (getClassLoadingLock(name)) {
					// Reusing an already defined class avoids a LinkageError from defining the
					// same name twice in one loader.
					Class<?> loaded = findLoadedClass(name);
					return (loaded != null) ? loaded : findClass(name);
				}
			}
		};
		return (IAutoUpdateService)loader.loadClass(serviceName).getDeclaredConstructor().newInstance();
	}
}
