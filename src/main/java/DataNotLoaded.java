/**
 * Thrown when a calendar's entries are asked for before its feed was loaded
 */
public class DataNotLoaded extends Exception {
	public DataNotLoaded() {
		super("The calendar data has not been loaded yet.");
	}
}
