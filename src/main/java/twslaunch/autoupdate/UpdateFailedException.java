/*
 * Signals that an update check failed, built from a message or a wrapped cause.
 */
package twslaunch.autoupdate;

public class UpdateFailedException extends AutoUpdateException {

	private static final long serialVersionUID = 1L;

	public UpdateFailedException(String message) {
		super(message);
	}

	public UpdateFailedException(Throwable cause) {
		super(cause);
	}
}
