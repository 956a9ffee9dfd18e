/*
 * Plain stand-in for the install4j launcher host, on the test classpath only. The real
 * ApplicationLauncher starts an installer application out of an installation made by the
 * install4j compiler; outside one it can't run. This one prints the application ID and its
 * arguments, then reports a normal exit.
 */
package com.install4j.api.launcher;

import java.io.IOException;
import java.util.Arrays;

public class ApplicationLauncher {

	public interface Callback {

		void exited(int exitValue);

		void prepareShutdown();
	}

	public static void launchApplication(String id, String[] arguments, boolean blocking, Callback callback) throws IOException {
		System.out.println("install4j stand-in: launching application " + id + " " + Arrays.toString(arguments));
		// Ignores 'blocking' and at once reports exit 0; the real launcher runs the application
		// and reports its actual exit value.
		callback.exited(0);
	}
}
