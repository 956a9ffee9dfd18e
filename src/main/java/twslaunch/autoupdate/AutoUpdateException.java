/*
 * Checked base exception of the auto-update service, built from either a message or a cause.
 */
package twslaunch.autoupdate;

public class AutoUpdateException extends Exception {

	private static final long serialVersionUID = 1L;

	public AutoUpdateException(String message) {
		super(message);
	}

	public AutoUpdateException(Throwable cause) {
		super(cause);
	}
}
