/**
 * Which fields of an entry are shown, on its button and in the invoice
 */
public class InvoiceEntryFormat {
	/**
	 * Each flag starts false, so a new format shows no field of an entry until a setter turns it
	 * on, and printHTML then writes only the entry's empty div
	 */
	private boolean title;
	private boolean description;
	private boolean formatedDateText;
	private boolean location;
	private boolean hours;
	
	public void setTitle(boolean flag) {
		title = flag;
	}
	
	public boolean getTitle() {
		return title;
	}
	
	public void setDescription(boolean flag) {
		description = flag;
	}
	
	public boolean getDescription() {
		return description;
	}
	
	/**
	 * Read through getFormatedDateText by printHTML, which then adds the start and end time line
	 * in dd-MM-yy HH:mm form
	 */
	public void setFormatedDateText(boolean flag) {
		formatedDateText = flag;
	}
	
	public boolean getFormatedDateText() {
		return formatedDateText;
	}
	
	public void setLocation(boolean flag) {
		location = flag;
	}
	
	public boolean getLocation() {
		return location;
	}
	
	public void setHours(boolean flag) {
		hours = flag;
	}
	
	public boolean getHours() {
		return hours;
	}
}
