import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Window in which the user edits the whole invoice page as HTML
 * The entries are inserted into the element with id="invoices"
 * The kept page is stored in InvoiceCreatorGUI
 */
public class AdvancedHeaderFooter extends JFrame implements ActionListener {
	private static final String START_PAGE = "<html><head><style>\n" +
			".bold{font-weight:bold;} .italic{font-style:italic;} .large{font-size:16px;}\n" +
			".normal{font-size:12px;} .small{font-size:10px;} .right{text-align:right;}\n" +
			"</style></head><body>\n" +
			"<p class=\"bold\">my full name</p>\n" +
			"<p>client name</p>\n" +
			"<div id=\"invoices\"></div>\n" +
			"<p>footer comment</p>\n" +
			"</body></html>";
	
	private JTextArea pageText;
	private JButton keepButton;
	
	public AdvancedHeaderFooter() {
		super("Advanced Header/Footer");
		pageText = new JTextArea();
		keepButton = new JButton("Save Changes");
		keepButton.addActionListener(this);
		add(new JScrollPane(pageText), BorderLayout.CENTER);
		add(keepButton, BorderLayout.SOUTH);
		setSize(600,400);
	}
	
	/**
	 * Shows the window with the page the invoice uses
	 */
	public void popUp() {
		pageText.setText(getText());
		setVisible(true);
	}
	
	/**
	 * @return the kept page, or the starting page if none was kept
	 */
	public String getText() {
		String retVal = START_PAGE;
		if (InvoiceCreatorGUI.getInstance().isPageSet()) {
			retVal = InvoiceCreatorGUI.getInstance().getPageCode();
		}
		return retVal;
	}
	
	/**
	 * Keeps the edited page and closes the window
	 */
	@Override
	public void actionPerformed(ActionEvent event) {
		InvoiceCreatorGUI.getInstance().setPageCode(pageText.getText());
		setVisible(false);
	}
}
