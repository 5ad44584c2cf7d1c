import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JToggleButton;

/**
 * The clickable entry in the invoice list
 * Selecting it adds its hours to the total, deselecting it subtracts them
 */
public class InvoiceEntryButton extends JToggleButton implements ItemListener {
	private InvoiceEntry entry;
	
	/**
	 * A new button takes the selection its entry already has, without counting its hours again
	 * @param entry the entry this button shows
	 */
	public InvoiceEntryButton(InvoiceEntry entry) {
		this.entry = entry;
		setHorizontalAlignment(LEFT);
		setSelected(entry.isSelected());
		addItemListener(this);
	}
	
	public InvoiceEntry getEntry() {
		return entry;
	}
	
	/**
	 * Shows the entry with the fields that the format turns on
	 */
	public void refreshText(InvoiceEntryFormat format) {
		setText("<html>" + entry.printHTML(format) + "</html>");
	}
	
	/**
	 * The total changes only if the selection does
	 */
	public void setSelection(boolean flag) {
		setSelected(flag);
	}
	
	public void makeVisible(boolean flag) {
		setVisible(flag);
	}
	
	public boolean getVisibility() {
		return isVisible();
	}
	
	/**
	 * Called on each change of the selection, by a click or by setSelection
	 */
	@Override
	public void itemStateChanged(ItemEvent event) {
		entry.setSelected(isSelected());
		if (isSelected()) {
			InvoiceCreatorGUI.getInstance().addHours(entry);
		} else {
			InvoiceCreatorGUI.getInstance().subHours(entry);
		}
	}
}
