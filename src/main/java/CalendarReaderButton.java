import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

/**
 * A loaded calendar in the List of Calendars: its title, and buttons to
 * hide its entries or remove it
 */
public class CalendarReaderButton extends JPanel implements ActionListener {
	private CalendarReader calendar;
	private JToggleButton hideButton;
	private JButton removeButton;
	
	public CalendarReaderButton(CalendarReader calendar) {
		super(new BorderLayout());
		this.calendar = calendar;
		hideButton = new JToggleButton("Hide");
		hideButton.addActionListener(this);
		removeButton = new JButton("Remove");
		removeButton.addActionListener(this);
		JPanel buttons = new JPanel(new GridLayout(1,2));
		buttons.add(hideButton);
		buttons.add(removeButton);
		add(new JLabel(calendar.getTitle()), BorderLayout.CENTER);
		add(buttons, BorderLayout.EAST);
		// Keeps the row from stretching to fill the list
		setMaximumSize(new Dimension(Integer.MAX_VALUE, getPreferredSize().height));
	}
	
	@Override
	public void actionPerformed(ActionEvent event) {
		if (event.getSource() == hideButton) {
			// A pressed toggle hides the calendar's entries
			InvoiceCreatorGUI.getInstance().makeVisible(calendar, !hideButton.isSelected());
		} else {
			try {
				InvoiceCreatorGUI.getInstance().removeCalendar(calendar);
			} catch (DataNotLoaded e) {
				e.printStackTrace();
			}
		}
	}
}
