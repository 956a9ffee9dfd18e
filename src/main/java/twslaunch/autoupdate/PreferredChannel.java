package twslaunch.autoupdate;

/** The launcher's release channels; the 'channel' property and '-Vchannel=' carry them in lower case. */
public enum PreferredChannel {
	STABLE,
	LATEST,
	BETA,
	/**
	 * NIGHTLY is accepted only when the 'nightlyEnabled' property is true.
	 */
	NIGHTLY
}
