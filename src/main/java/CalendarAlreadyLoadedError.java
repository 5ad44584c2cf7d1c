/**
 * Thrown when the user adds a calendar link that is already loaded
 * The message is shown to the user as is
 */
public class CalendarAlreadyLoadedError extends Exception {
	public CalendarAlreadyLoadedError() {
		super("That calendar is already loaded.");
	}
}
