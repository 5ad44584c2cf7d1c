import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.Date;

import org.w3c.dom.Element;

/**
 * One event of a calendar, billed by its hours
 * Entries are ordered by their start time
 */
public class InvoiceEntry implements Comparable<InvoiceEntry> {
	private CalendarReader parent;
	private String title;
	private String description;
	private String location;
	private Date startDate;
	private Date endDate;
	private boolean selected;
	
	/**
	 * @param parent the calendar the event belongs to
	 * @param event the feed's entry element, which must hold a gd:when
	 */
	public InvoiceEntry(CalendarReader parent, Element event) {
		this.parent = parent;
		title = CalendarReader.getChildText(event, CalendarReader.ATOM, "title");
		description = CalendarReader.getChildText(event, CalendarReader.ATOM, "content");
		Element where = CalendarReader.getChild(event, CalendarReader.GD, "where");
		location = (where == null) ? "" : where.getAttribute("valueString");
		Element when = CalendarReader.getChild(event, CalendarReader.GD, "when");
		startDate = parseTime(when.getAttribute("startTime"));
		endDate = parseTime(when.getAttribute("endTime"));
	}
	
	/**
	 * Parses an RFC 3339 time, or a date alone as all-day events give it
	 */
	private static Date parseTime(String text) {
		Date retVal;
		if (text.length() == 10) {
			retVal = Date.from(LocalDate.parse(text).atStartOfDay(ZoneId.systemDefault()).toInstant());
		} else {
			retVal = Date.from(OffsetDateTime.parse(text).toInstant());
		}
		return retVal;
	}
	
	public CalendarReader getParent() {
		return parent;
	}
	
	public Date getStartDate() {
		return startDate;
	}
	
	public Date getEndDate() {
		return endDate;
	}
	
	/**
	 * @return the time from start to end, in hours
	 */
	public double getHours() {
		return (endDate.getTime() - startDate.getTime()) / 3600000.0;
	}
	
	/**
	 * The selection is kept here so that it survives the rebuilding of the entry buttons
	 */
	public boolean isSelected() {
		return selected;
	}
	
	public void setSelected(boolean flag) {
		selected = flag;
	}
	
	@Override
	public int compareTo(InvoiceEntry other) {
		return startDate.compareTo(other.startDate);
	}
	
	/**
	 * @param format the fields to show
	 * @return the entry as HTML, with the style classes of the invoice page
	 */
	public String printHTML(InvoiceEntryFormat format) {
		SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yy HH:mm");
		String retVal = "<div class=\"entry\">";
		if (format.getTitle()) {
			retVal += "<p class=\"bold large\">" + title + "</p>";
		}
		if (format.getLocation()) {
			retVal += "<p class=\"italic normal\">" + location + "</p>";
		}
		if (format.getFormatedDateText()) {
			retVal += "<p class=\"normal\">" + formatter.format(startDate) + " - " + formatter.format(endDate) + "</p>";
		}
		if (format.getDescription()) {
			retVal += "<p class=\"small\">" + description + "</p>";
		}
		if (format.getHours()) {
			retVal += "<p class=\"normal\">" + getHours() + " hours</p>";
		}
		retVal += "</div>";
		return retVal;
	}
}
