/*
 * Builds the single main window of an invoice tool that loads calendar feeds, shows their entries
 * as selectable buttons and writes the selected ones to an HTML invoice file. Adding or removing a
 * calendar rebuilds the invoices list and invoicePanel together, so panel component i shows
 * invoices.get(i); several methods index the panel on that rule. The hide, select and visibility
 * methods change entry buttons in place. Saving gathers the selected buttons, prices them with the
 * hourly rate and wraps them either in the form-built header and footer or in the advanced text. A
 * running hours label is kept by addHours and subHours.
 */
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.text.JTextComponent;

/**
 * Invoice Creator
 * Controls the main interface
 * Singleton class
 */
public class InvoiceCreatorGUI extends JFrame implements ActionListener, FocusListener{
	/**
	 * Holds page code set through setPageCode; it stays null until that call, which is what
	 * isPageSet reports.
	 */
	private String customPageCode;
	
	private JPanel invoicePanel;
	private JPanel listOfCalendars;
	/**
	 * Entries from every loaded calendar, sorted, kept in step with the buttons in invoicePanel.
	 * While it is empty, the loops bounded by its size never touch the panel's placeholder label,
	 * so the casts to InvoiceEntryButton stay valid.
	 */
	private List<InvoiceEntry> invoices;
	private JTextField hourlyRateField = new JTextField();
	private JTextField calendarLink = new JTextField();
	/**
	 * Loaded calendar readers in the order they were added. splitByCalendar and formatInvoices use
	 * this order to group entries and pick each group's title.
	 */
	private ArrayList <CalendarReader> calendars;
	
	private JButton calendarQueryButton;
	private JButton saveInvoiceButton;
	
	private JButton selectVisibleButton;
	private JButton deSelectVisibleButton;
	private JToggleButton hideEntriesBeforeButton;
	private JToggleButton hideEntriesAfterButton;
	private JTextField startDateField;
	private JTextField endDateField;
	
	private JCheckBox sortByCalendarCheckBox;
	private JCheckBox calendarTitleCheckBox;
	private JCheckBox calendarCaptionCheckBox;
	private JCheckBox calendarTotalTimeCheckBox;
	private JCheckBox entryTitleCheckBox;
	private JCheckBox entryDescriptionCheckBox;
	private JCheckBox entryTimeStampCheckBox;
	private JCheckBox entryLocationCheckBox;
	private JCheckBox entryTotalTimeCheckBox;	
	private JButton applyAdvancedChangesButton;
	
	private JTextField myLogo;
	private JTextField myName;
	private JTextField myEmail;
	private JTextField myPhone;
	private JTextField myOther;
	private JTextField invoiceDate;
	private JTextField clientName;
	private JTextField clientAddress1;
	private JTextField clientAddress2;
	private JTextField clientAddress3;
	private JTextArea headerComment;
	private JTextArea footerComment;
	private JTextField myAddress1;
	private JTextField myAddress2;
	private JTextField myAddress3;
	private JButton advancedHeaderFooterButton;
	private JCheckBox useAdvancedHeaderFooterCheckBox;
	/**
	 * Shows the running total of hours as text; it starts at "0", and addHours and subHours parse
	 * it back into a number on every change.
	 */
	private JLabel invoiceInterfaceHours;
	
	/**
	 * Created on first use, either by its button or by saving with the advanced option ticked, and
	 * then kept for the rest of the session.
	 */
	AdvancedHeaderFooter advHeaderFooter;
	
	
	/**
	 * Singleton Pattern
	 * stores instance of this class
	 */
	private static InvoiceCreatorGUI instance;
	
	
	/**
	 * Private Constructor which lays out the parent frame in which all other panels
	 * are contained
	 */
	private InvoiceCreatorGUI() {
		// Both lists start empty, so the window opens with no entries and the calendar list shows
		// "-- NONE --".
		invoices = new ArrayList <InvoiceEntry>();
		calendars = new ArrayList <CalendarReader>();
		
		
		/*
		 * Initialize and prepare the header/footer components
		 */
		myLogo = new JTextField("link to custom logo");
		// Each header and footer field starts with hint text and listens for focus; focusGained
		// clears the hint the first time the field is focused and then stops listening, so later
		// edits are kept.
		myLogo.addFocusListener(this);		
		myName = new JTextField("my full name");
		myName.addFocusListener(this);
		myEmail = new JTextField("my email address");
		myEmail.addFocusListener(this);
		myPhone = new JTextField("my phone number");
		myPhone.addFocusListener(this);
		myOther = new JTextField("other field - optional");
		myOther.addFocusListener(this);
		invoiceDate = new JTextField("date of issue");
		invoiceDate.addFocusListener(this);
		clientName = new JTextField("client name");
		clientName.addFocusListener(this);
		clientAddress1 = new JTextField("client address line 1");
		clientAddress1.addFocusListener(this);
		clientAddress2 = new JTextField("client address line 2");
		clientAddress2.addFocusListener(this);
		clientAddress3 = new JTextField("client address line 3");
		clientAddress3.addFocusListener(this);
		headerComment = new JTextArea("final header comment - optional");
		headerComment.addFocusListener(this);
		footerComment = new JTextArea("footer comment - optional");
		footerComment.addFocusListener(this);
		myAddress1 = new JTextField("my address line 1");
		myAddress1.addFocusListener(this);
		myAddress2 = new JTextField("my address line 2");
		myAddress2.addFocusListener(this);
		myAddress3 = new JTextField("my address line 3");
		myAddress3.addFocusListener(this);
		
		
		advancedHeaderFooterButton = new JButton("Advanced Header/Footer");
		advancedHeaderFooterButton.addActionListener(this);
		advancedHeaderFooterButton.setToolTipText("Opens a window to customize Header/Footer. Recommended for advanced users only");
		
		// This box has no listener; its state is read only when saving, in getInvoiceContent.
		useAdvancedHeaderFooterCheckBox = new JCheckBox("Use Advanced Header/Footer", false);
		useAdvancedHeaderFooterCheckBox.setToolTipText("If checked, the information in the advanced Header/Footer popup will be used.");
		
		/*
		 * Initialize the buttons
		 */
		saveInvoiceButton = new JButton("Save to File");
		saveInvoiceButton.addActionListener(this);
		
		calendarQueryButton = new JButton("Add Google Calendar");
		calendarQueryButton.addActionListener(this);
	
		/*
		 * Prepare the Panel which holds loaded Invoice entries
		 */
		invoicePanel = new JPanel();
		invoicePanel.setLayout(new BoxLayout(invoicePanel, BoxLayout.Y_AXIS));
		invoicePanel.add(new JLabel("No Invoices Loaded..."));
		// Entries scroll vertically only, and the wheel moves 60 pixels per unit and 180 per
		// block, the same steps used by the other two scroll panes.
		JScrollPane invoiceScroller = new JScrollPane(invoicePanel, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		invoiceScroller.getVerticalScrollBar().setUnitIncrement(60);
		invoiceScroller.getVerticalScrollBar().setBlockIncrement(180);
		
		/*
		 * Create a label holding the current loaded hours
		 */
		invoiceInterfaceHours = new JLabel("0");
		// A one-row grid with two columns puts the label and the running hours value side by side
		// under the entry list.
		JPanel invoiceStats = new JPanel(new GridLayout(1,2));
		invoiceStats.add(new JLabel("Total Hours: "));
		invoiceStats.add(invoiceInterfaceHours);
		
		/*
		 * Lay out the Invoice Panel
		 */
		JPanel invoiceInterfacePanel = new JPanel(new BorderLayout());
		invoiceInterfacePanel.add(invoiceScroller, BorderLayout.CENTER);
		invoiceInterfacePanel.add(invoiceStats, BorderLayout.SOUTH);
		
		
		/*
		 * Create the panel containing a label, textfield and button for link input
		 */
		JPanel linksAndLabels = new JPanel(new GridLayout(3,1));
		( (GridLayout)linksAndLabels.getLayout() ).setVgap(5);// add vertical padding
		linksAndLabels.add(new JLabel("Link to a Google Calendar Feed:"));
		linksAndLabels.add(calendarLink);
		linksAndLabels.add(calendarQueryButton);
		
		/*
		 * Create the panel containing fields for content replacement
		 */
		JPanel contentPanel = new JPanel();
		contentPanel.setLayout(new BoxLayout(contentPanel, BoxLayout.PAGE_AXIS));
		// The header and footer text is copied into the HTML exactly as typed, so any hint text
		// still present will appear in the saved invoice.
		contentPanel.add(new JLabel("*Unused fields should have their content deleted before creating your Invoice"));
		contentPanel.add(new JLabel("---------- HEADER ----------"));
		contentPanel.add(myLogo);
		contentPanel.add(myName);
		contentPanel.add(myEmail);
		contentPanel.add(myPhone);
		contentPanel.add(myOther);
		contentPanel.add(invoiceDate);
		contentPanel.add(clientName);
		contentPanel.add(clientAddress1);
		contentPanel.add(clientAddress2);
		contentPanel.add(clientAddress3);
		contentPanel.add(headerComment);
		contentPanel.add(new JLabel(" "));
		contentPanel.add(new JLabel("---------- FOOTER ----------"));
		contentPanel.add(footerComment);
		contentPanel.add(myAddress1);
		contentPanel.add(myAddress2);
		contentPanel.add(myAddress3);
		contentPanel.add(new JLabel(" "));
		contentPanel.add(advancedHeaderFooterButton);
		contentPanel.add(useAdvancedHeaderFooterCheckBox);
		
		JScrollPane contentPanelScroller = new JScrollPane(contentPanel, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		contentPanelScroller.getVerticalScrollBar().setUnitIncrement(60);
		contentPanelScroller.getVerticalScrollBar().setBlockIncrement(180);
		
		/*
		 * Create the hourly rate field and the Button panel to save invoices
		 */		
		JPanel finalPanel = new JPanel();
		finalPanel.setLayout(new BoxLayout(finalPanel, BoxLayout.X_AXIS));
		finalPanel.add(new JLabel("Hourly Rate:  "));
		finalPanel.add(hourlyRateField);
		finalPanel.add(new JLabel(""));// Hack to create space...
		finalPanel.add(saveInvoiceButton);
		// Caps the size of the rate and save row so the BorderLayout south slot does not stretch
		// it.
		finalPanel.setMaximumSize(new Dimension(100,100));
		
		/*
		 * Date Range selection
		 */
		hideEntriesBeforeButton = new JToggleButton("Hide Entries Before: ");
		hideEntriesBeforeButton.addActionListener(this);
		hideEntriesAfterButton = new JToggleButton("Hide Entries After: ");
		hideEntriesAfterButton.addActionListener(this);
				
		// Four rows of two cells: the two toggle and date pairs, the select and deselect buttons,
		// then two blank labels filling the last row.
		JPanel dateRangePanel = new JPanel(new GridLayout(4,2));
		dateRangePanel.add(hideEntriesBeforeButton);
		startDateField = new JTextField("");
		// Both date fields are parsed with SimpleDateFormat("dd-MM-yy") only when a hide toggle is
		// pressed; the text is not checked as it is typed.
		startDateField.setToolTipText("Format of 'dd-MM-yy'");
		dateRangePanel.add(startDateField);
		dateRangePanel.add(hideEntriesAfterButton);
		endDateField = new JTextField("");
		endDateField.setToolTipText("Format of 'dd-MM-yy'");
		dateRangePanel.add(endDateField);
		
		selectVisibleButton = new JButton("Select Visible");
		selectVisibleButton.addActionListener(this);
		deSelectVisibleButton = new JButton("DeSelect Visible");
		deSelectVisibleButton.addActionListener(this);		
		
		dateRangePanel.add(selectVisibleButton);
		dateRangePanel.add(deSelectVisibleButton);
		
		dateRangePanel.add(new JLabel(" "));
		dateRangePanel.add(new JLabel(" "));
		
		/*
		 * Create a panel and add the calendar list to it
		 */	
		listOfCalendars = new JPanel();
		listOfCalendars.setLayout(new BoxLayout(listOfCalendars, BoxLayout.Y_AXIS));
		listOfCalendars.add(new JLabel("-- NONE --"));
		JPanel calendarListHolder = new JPanel();
		calendarListHolder.setLayout(new BorderLayout());
		calendarListHolder.add(new JLabel("List of Calendars:"),BorderLayout.NORTH);
		calendarListHolder.add(listOfCalendars,BorderLayout.CENTER);
		
		/*
		 * Make a scroll pane to hold the calendar list
		 */
		JScrollPane calendarScroller = new JScrollPane(calendarListHolder,JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		calendarScroller.getVerticalScrollBar().setUnitIncrement(60);
		calendarScroller.getVerticalScrollBar().setBlockIncrement(180);
		
		
		/*
		 * Prepare the bottom portion of the settings panel
		 */
		JPanel settingsPanelFooter = new JPanel();
		settingsPanelFooter.setLayout(new BorderLayout());
		settingsPanelFooter.add(dateRangePanel, BorderLayout.CENTER);
		settingsPanelFooter.add(finalPanel, BorderLayout.SOUTH);
		/*
		 * Make the settings panel and add the separate sections to it
		 */
		JPanel settingsPanel = new JPanel();
		settingsPanel.setLayout(new BorderLayout());
		settingsPanel.add(linksAndLabels, BorderLayout.NORTH);
		settingsPanel.add(settingsPanelFooter, BorderLayout.SOUTH);
		settingsPanel.add(calendarScroller, BorderLayout.CENTER);
		
		/*
		 * Layout the advanced settings tab
		 */		
		sortByCalendarCheckBox = new JCheckBox("Sort Invoice by Calendar", false);
		// When ticked, formatInvoices groups entries per calendar in calendars order and prints
		// one subtotal per group instead of one overall total.
		sortByCalendarCheckBox.setToolTipText("If checked, invoices will be grouped by the Calendars they came from");
		
		// Only calendarTitleCheckBox and the five entry boxes are read by the methods here; the
		// entry boxes are turned into an InvoiceEntryFormat by getUserInvoiceEntryFormat.
		calendarTitleCheckBox = new JCheckBox("Calendar Title",true);
		calendarCaptionCheckBox = new JCheckBox("Calendar Description",false);
		calendarTotalTimeCheckBox = new JCheckBox("Total Time",true);
		entryTitleCheckBox = new JCheckBox("Entry Title",true);
		entryDescriptionCheckBox = new JCheckBox("Entry Description",false);
		entryTimeStampCheckBox = new JCheckBox("Entry Timestamp",true);
		entryLocationCheckBox = new JCheckBox("Entry Location",false);
		entryTotalTimeCheckBox = new JCheckBox("Entry Total Time",true);
		
		
		applyAdvancedChangesButton = new JButton("Apply Changes");
		applyAdvancedChangesButton.setToolTipText("Will update the invoice to reflect the new formatting changes");
		applyAdvancedChangesButton.addActionListener(this);
		
		/*
		 * Make the advanced settings panel and add the separate sections
		 */
		JPanel advancedSettingsPanel = new JPanel();
		advancedSettingsPanel.setLayout(new BoxLayout(advancedSettingsPanel,BoxLayout.Y_AXIS));
		advancedSettingsPanel.add(sortByCalendarCheckBox);
		advancedSettingsPanel.add(new JLabel(" "));//white space
		advancedSettingsPanel.add(new JLabel("Once Per Calendar:"));
		advancedSettingsPanel.add(calendarTitleCheckBox);
		advancedSettingsPanel.add(calendarCaptionCheckBox);
		advancedSettingsPanel.add(calendarTotalTimeCheckBox);
		advancedSettingsPanel.add(new JLabel(" "));//white space
		advancedSettingsPanel.add(new JLabel("For Each Entry:"));
		advancedSettingsPanel.add(entryTitleCheckBox);
		advancedSettingsPanel.add(entryLocationCheckBox);
		advancedSettingsPanel.add(entryTimeStampCheckBox);
		advancedSettingsPanel.add(entryDescriptionCheckBox);
		advancedSettingsPanel.add(entryTotalTimeCheckBox);
		advancedSettingsPanel.add(new JLabel(" "));//white space
		advancedSettingsPanel.add(new JLabel(" "));//white space
		advancedSettingsPanel.add(applyAdvancedChangesButton);
	
		/*
		 * Make the Tabbed Pane and add the Settings and Advanced Settings tabs
		 */
		JTabbedPane tabbedPane = new JTabbedPane();
		tabbedPane.addTab("Calendar Info", settingsPanel);
		tabbedPane.addTab("Header/Footer", contentPanelScroller);
		tabbedPane.addTab("Entry Formatting", advancedSettingsPanel);
		
		
		/*
		 * Create the final layout, consisting of the Tabbed Pane and the Invioce Panel
		 * all in the parent
		 */
		GridLayout mainGrid = new GridLayout(1,2);
		mainGrid.setHgap(10);
		setLayout(mainGrid);
		add(tabbedPane);
		add(invoiceInterfacePanel);

		// The frame is shown at the end of the constructor, so the first call to getInstance opens
		// the window.
		setSize(800,600);
		setVisible(true);
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
	}
	
	
 
	
	/**
	 * Singleton Pattern
	 * Return Reference to local instance
	 * instantiates it if necessary
	 * @return instance of InvoiceCreatorGUI
	 */
	public static InvoiceCreatorGUI getInstance() {
		// The instance is created lazily on the first call; later calls return the same frame.
		if(instance == null) {
			instance = new InvoiceCreatorGUI();
		}
		return instance;
	}
	
	/**
	 * Starts the program by building and showing the main window
	 */
	public static void main(String[] args) {
		// Creating the instance builds and shows the window; after that, work is driven by Swing
		// events.
		getInstance();
	}

	
	/**
	 * Listens for button presses
	 * Plain buttons are handled directly; toggle buttons fail the JButton cast
	 * and are handled in the ClassCastException branch
	 */
	@Override
	public void actionPerformed(ActionEvent event) {
		try {
			/*
			 * Interpret the source as a button to reflect the save and calendar buttons
			 */
			JButton button = (JButton)event.getSource();
			// Saving appends ".html" unless the path already ends with it in lower case, so
			// "invoice" becomes "invoice.html" and "invoice.HTML" becomes "invoice.HTML.html".
			if(button.equals(saveInvoiceButton)) {
				// The chooser opens in the current working directory; pressing cancel leaves the
				// method without any message.
				JFileChooser fileChooser = new JFileChooser(new File(".").getAbsolutePath());
				if (fileChooser.showSaveDialog(null) == JFileChooser.APPROVE_OPTION) {
					String filePath = fileChooser.getSelectedFile().getAbsolutePath();
					if (!filePath.endsWith(".html")) {
						filePath+=".html";
					}
					File invoiceFile = new File(filePath);
					boolean createFileFlag = false;
					if (invoiceFile.exists()) {
						// Only a Yes answer overwrites; No, Cancel or closing the dialog leaves
						// createFileFlag false and shows the not-saved message.
						if (JOptionPane.showConfirmDialog(null, "That file already exists, would you like to overwrite it?") == JOptionPane.YES_OPTION) {
							createFileFlag = true;
						}
					} else {
						createFileFlag = true;
					}
					if(createFileFlag) {
						try {
							// The whole content is built before InvoiceWriter is created, so a bad
							// rate or a missing invoices element stops the save before the file is
							// touched.
							String invoiceContent = getInvoiceContent();
							InvoiceWriter invoiceWriter = new InvoiceWriter(invoiceFile, invoiceContent);
							invoiceWriter.write();
						} catch (IOException e) {
							JOptionPane.showMessageDialog(null, "Invoice encountered an error while saving, please try again.");
						} catch (NumberFormatException e) {
							// formatInvoices has already asked for a valid hourly rate; nothing is written.
						} catch (StringIndexOutOfBoundsException e) {
							JOptionPane.showMessageDialog(null, "The Advanced Header/Footer must contain an element with id=\"invoices\".");
						}
					} else {
						JOptionPane.showMessageDialog(null, "Invoice not saved! Please try again.");
					}
				}
			} else if (button.equals(calendarQueryButton)) {
				try {
					// The link field is cleared only after a successful load, so a failed link
					// stays in place to be corrected.
					addCalendar();
					JOptionPane.showMessageDialog(null, "Calendar loaded successfully!");					
					calendarLink.setText("");
				} catch(MalformedURLException e) {
					JOptionPane.showMessageDialog(null, "The URL you entered is invalid, please verfiy it's accuracy and try again.");
				} catch(CalendarAlreadyLoadedError e) {
					JOptionPane.showMessageDialog(null, e.getMessage());					
				} catch(Exception e) {
					JOptionPane.showMessageDialog(null, "There was an error reading the Calendar data. Please verfiy the link's accuracy and try again.");
					e.printStackTrace();
				}
			} else if(button.equals(applyAdvancedChangesButton)) {
				// Reads the entry checkboxes once and redraws every entry button with them; saving
				// reads the boxes again on its own, so the saved file follows the boxes even if
				// this button was never pressed.
				InvoiceEntryFormat format = getUserInvoiceEntryFormat();
				for (int i=0;i<invoices.size();i++) {
					InvoiceEntryButton entry = (InvoiceEntryButton)invoicePanel.getComponent(i);
					entry.refreshText(format);
				}
				return;
				
			} else if(button.equals(advancedHeaderFooterButton)) {
				// Reusing the single window keeps whatever text it holds between openings.
				if(advHeaderFooter == null)
					advHeaderFooter = new AdvancedHeaderFooter();
				advHeaderFooter.popUp();
			} else if (button.equals(selectVisibleButton)) {
				setSelectionForVisible(true);
				
			} else if (button.equals(deSelectVisibleButton)) {
				setSelectionForVisible(false);
			}
		} catch (ClassCastException e) {
			JToggleButton button = (JToggleButton)event.getSource();
			if(button.equals(hideEntriesBeforeButton)) {
				// The listener runs after the toggle has flipped, so pressing it on gives
				// isSelected true and passes false to hide entries, and pressing it off passes
				// true to show them again.
				boolean flag = hideEntriesBeforeDate(!hideEntriesBeforeButton.isSelected());
				if(!flag) {
					JOptionPane.showMessageDialog(null, "You must enter a date in the format 'dd-MM-yy'");	
					// A date that will not parse turns the toggle back off, so its state keeps
					// matching the entries that are hidden.
					hideEntriesBeforeButton.setSelected(false);
				}
			} else if (button.equals(hideEntriesAfterButton) ) {
				boolean flag = hideEntriesAfterDate(!hideEntriesAfterButton.isSelected());
				if(!flag) {
					JOptionPane.showMessageDialog(null, "You must enter a date in the format 'dd-MM-yy'");
					hideEntriesAfterButton.setSelected(false);
				}
			}
		}
	}
	
	
	/**
	 * Walks the buttons from the first in panel order, applying flag to each entry that ends
	 * before the parsed date, and stops at the first one ending on or after it; later entries are
	 * left as they are. Returns false only when the start date text cannot be parsed, in which
	 * case no button is changed.
	 */
	private boolean hideEntriesBeforeDate(boolean flag) {
		boolean retVal = true;
		String dateText = startDateField.getText();
		SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yy");
		try {
			Date date = formatter.parse(dateText);
			for (int i=0;i<invoices.size();i++) {
				InvoiceEntryButton thisEntry = (InvoiceEntryButton)invoicePanel.getComponent(i);
				// compareTo includes the boundary: an entry ending exactly at the parsed moment
				// counts as on or after the date and ends the walk.
				if(date.compareTo(thisEntry.getEntry().getEndDate()) <= 0) {
					//entry ends after or on date
					return retVal;
				} else {
					thisEntry.makeVisible(flag);
				}
			}
		} catch (ParseException e) {
			//could not correctly parse the date
			retVal = false;	
		}
		return retVal;
	}
	
	/**
	 * Mirrors hideEntriesBeforeDate from the other end: it walks from the last button backwards,
	 * applying flag to entries that start after the parsed date, and stops at the first entry
	 * starting on or before it.
	 */
	private boolean hideEntriesAfterDate(boolean flag) {
		boolean retVal = true;
		String dateText = endDateField.getText();
		SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yy");
		try {
			Date date = formatter.parse(dateText);
			for (int i=invoices.size()-1;i>=0;i--) {
				InvoiceEntryButton thisEntry = (InvoiceEntryButton)invoicePanel.getComponent(i);
				if(date.compareTo(thisEntry.getEntry().getStartDate()) >= 0) {
					//entry starts before or on date
					return retVal;
				} else {
					thisEntry.makeVisible(flag);
				}
			}
		} catch (ParseException e) {
			retVal = false;	
		}
		return retVal;
	}
	
	
	
	/**
	 * Chooses the page layout from the advanced checkbox at save time; both paths call
	 * formatInvoices, so both can throw the rate NumberFormatException on to actionPerformed.
	 */
	private String getInvoiceContent() {
		String retVal = null;
		// The advanced window is created here as well if its button was never pressed.
		if(useAdvancedHeaderFooterCheckBox.isSelected()) {
			if(advHeaderFooter == null)
				advHeaderFooter = new AdvancedHeaderFooter();
			retVal = getInvoiceContentWithAdvanced();
		} else {
			retVal = getInvoiceContentWithForms();
		}
		return retVal;
	}
	
	private String getInvoiceContentWithAdvanced() {
		String retVal = "";
		
		String text = advHeaderFooter.getText();
		// The advanced text must contain id="invoices" followed by a '>'. Example: for <div
		// id="invoices" class="x">, the slice up to '>' is 23 characters, so extraLength is 24.
		// insertIndex then lands just past the '>', and the entries become the element's first
		// content. Without that element, substring throws and the save stops with a message.
		String pivotString = text.substring(text.indexOf("id=\"invoices\""));
		int extraLength = pivotString.substring(0, pivotString.indexOf(">")).length()+1;
		int insertIndex =text.indexOf("id=\"invoices\"") + extraLength;
		// The text before and after the insertion point is kept unchanged, so the advanced text
		// decides the whole page around the entries.
		retVal = text.substring(0,insertIndex) + formatInvoices() + text.substring(insertIndex);
		
		return retVal;
	}
	
	/**
	 * Reads every header and footer field, then joins the fixed style sheet, the header markup,
	 * the entry block and the footer markup in that order into one HTML page.
	 */
	private String getInvoiceContentWithForms() {
		String retVal = "";
		String logoAddress = myLogo.getText();
		String servicerName = myName.getText();
		String servicerEmail = myEmail.getText();
		String servicerPhone = myPhone.getText();
		String servicerOther = myOther.getText();
		String servicerAddress1 = myAddress1.getText();
		String servicerAddress2 = myAddress2.getText();
		String servicerAddress3 = myAddress3.getText();
		String invoiceTimeStamp = invoiceDate.getText();
		String issuedName = clientName.getText();
		String issuedAddress1 = clientAddress1.getText();
		String issuedAddress2 = clientAddress2.getText();
		String issuedAddress3 = clientAddress3.getText();
		String headerCommentString = headerComment.getText();
		String footerCommentString = footerComment.getText();
		
		// The logo text is placed inside the CSS url() of div.logo, and the bg_color.gif images
		// are relative paths, so a browser looks them up relative to where the file is saved.
		String headText =
				"<html><head><style>"+
				"html, body{" +	
				"text-align:left;" +
				"font-family:\"Courier New\", Courier, monospace;" +
				"background-color:#FFFFFF;" +
				"color:#000000;" +
				"margin:0;" +
				"padding:0;" +
				"line-height:20px;" +
				"}" +
				".bold{" +
				"font-weight:bold;" +
				"}" +		
				".italic{" +
				"font-style:italic;" +
				"}" +
				".large{" +
				"font-size:16px;" +
				"}" +
				".normal{" +
				"font-size:12px;" +
				"}" +
				".small{" +
				"font-size:10px;" +
				"}" +
				"p{" +
				"margin:0;" +
				"padding:0;" +
				"}" +
				"div.header{" +
				"width:576;" +
				"}" +
				"div.logo{" +
				"background-image:url("+logoAddress+");" +
				"background-position:top 0;" +
				"background-size:contain;" +
				"background-repeat:no-repeat;" +
				"width:200px;" +
				"height:100px;" +
				"position:absolute;" +
				"top:0px;" +
				"}" +
				"div.header_info{" +
				"width:100%;" +
				"height:auto;" +
				"text-align:right;" +
				"}" +
				"div.client_info{" +
				"text-align:center;" +
				"width:100%;" +
				"height:auto;" +
				"}" +
				"div.footer{" +
				"width:576px;" +
				"height:auto;" +
				"text-align:center;" +
				"}" +
				"div.invoices{" +
				"width:576px;" +
				"height:auto;" +
				"text-align:left;" +
				"}" + 
				".summation{" +
				"margin-left:50%;" +
				"}" + 
				".entry{" +
				"margin:0px 50px 50px 50px" +
				"}" + 
				".calendar_group{" +
				"width:100%;" +
				"height:auto;" +
				"}" +
				".left{" +
				"float:left;" +
				"}" +
				".right{" +
				"width:100%;" +
				"text-align:right;" +
				"}" +
				".calendar{" +
				"background-image:url(images/bg_color.gif);" +
				"background-repeat:repeat-y;" +
				"}" +
				".calendar_divider{" +
				"background-image:url(images/bg_color.gif);" +
				"margin-top:20px;" +
				"margin-bottom:20px;" +
				"height:3px;" +
				"}" +
				"</style></head>";
		
		// The values are placed between tags without escaping, so any markup typed into a field
		// becomes part of the page.
		String preContent =
				"<body><div class=\"header\"><div class=\"logo\"></div><div class=\"header_info\">" +
				" <p id=\"username\" class=\"bold\">"+servicerName+"</p>" +
				"<p id=\"useremail\">"+servicerEmail+"</p>" +
				"<p id=\"userphone\">"+servicerPhone+"</p>" +
				"<p id=\"userother\">"+servicerOther+"</p>" +
				"</div>" +
				"<div style=\"height:50px;\"></div>" +
				"<div class=\"client_info\">" +
				"<p id=\"issuedate\">"+invoiceTimeStamp+
				"<div style=\"height:50px;\"></div>" +
				"</p>" +
				"<p id=\"clientname\" class=\"bold\">"+issuedName+"</p>" +
				"<p id=\"clientad1\">"+issuedAddress1+"</p>" +
				"<p id=\"clientad2\">"+issuedAddress2+"</p>" +
				"<p id=\"clientad3\">"+issuedAddress3+
				"<div style=\"height:50px;\"></div>" +
				"</p>" +
				"<p id=\"headercomment\">"+headerCommentString+"</p>" +
				"</div></div>" +
				"<div style=\"height:50px;\"></div>";
		
		// Wraps the entries in the invoices div whose 576px width the style sheet sets.
		String invoiceContent =
				"<div class=\"invoices\">"+
				formatInvoices()+
				"</div>";
		
		String postContent =
				"<div style=\"height:50px;\"></div>" +
				"<div class=\"footer\">" +
				"<p id=\"footercomment\">"+footerCommentString+"</p>" +
				"<br /><p id=\"userad1\">"+servicerAddress1+"</p>" +
				"<p id=\"userad2\">"+servicerAddress2+"</p>" +
				"<p id=\"userad3\">"+servicerAddress3+"</p>" +
				"</div></body></html>";

		
		retVal = headText + preContent + invoiceContent + postContent;
		
		return retVal;
	}
	
	/**
	 * Collects the selected entries and prints them either as one block with one total or as one
	 * block per calendar, each with its own total. A bad hourly rate shows a dialog here and is
	 * thrown on, so actionPerformed ends the save without writing.
	 */
	private String formatInvoices() {
		String retVal = "";
		ArrayList <InvoiceEntry> selectedEntries = getSelectedEntries();
		try {
			if(sortByCalendarCheckBox.isSelected()) {
				ArrayList <ArrayList<InvoiceEntry>> sortedSelectedEntries = splitByCalendar(selectedEntries);
				for (int i=0;i<sortedSelectedEntries.size();i++) {
					// The index is shared with calendars only because splitByCalendar sizes its
					// result to calendars. An empty group still prints a zero total, and its title if
					// Calendar Title is ticked.
					if (calendarTitleCheckBox.isSelected()) {
						retVal += "<div class=\"large bold\">"+ calendars.get(i).getTitle()+"</div>";
					}
					retVal += "<div class=\"calendar\">";
					retVal += lumpEntries(sortedSelectedEntries.get(i));
					retVal += "</div>";
					// Dividers go only between groups, so three calendars give two dividers and
					// none follows the last one.
					if (i < sortedSelectedEntries.size()-1) {
						retVal += "<div class=\"calendar_divider\"></div>";
					} 
				}
				
			} else {
				// Without grouping, all selected entries from every calendar share one total.
				retVal = lumpEntries(selectedEntries);
			}
		} catch(NumberFormatException e) {
			JOptionPane.showMessageDialog(null, "You must enter a valid hourly rate!");
			throw e;
		}
		return retVal;
	}
	
	/**
	 * Sorts the given list in place with the entries' own ordering, prints each with the current
	 * entry format, and adds a summary of hours, rate and their product.
	 */
	private String lumpEntries(ArrayList <InvoiceEntry> selectedEntries) throws NumberFormatException {
		String retVal = "";
		double hours = 0;
		// The rate is parsed before any entry is printed, so a non-numeric or empty rate field
		// throws before output is built. formatInvoices catches it, shows a dialog and throws it
		// on, so the save writes nothing.
		double rate = Double.parseDouble(hourlyRateField.getText());
		Collections.sort(selectedEntries);
		for(int i=0;i<selectedEntries.size();i++) {
			// The format is read again for each entry, so the checkbox state at save time decides
			// every entry's layout.
			retVal += selectedEntries.get(i).printHTML(getUserInvoiceEntryFormat());
			hours+= selectedEntries.get(i).getHours();
		}
		
		retVal += "<div class=\"summation\">";
		// Values come from Double.toString: for entries of 1.5 and 2.0 hours at a rate of 40, this
		// prints 3.5, $40.0 and a total of $140.0.
		retVal += "<div class=\"left\">TOTAL HOURS:</div><div class=\"right\">"+hours+"</div>";
		retVal += "<div class=\"left\">RATE:</div><div class=\"right\">$"+rate+"</div>";
		retVal += "<div class=\"left bold large\">TOTAL:</div><div class=\"right bold large\">$"+(hours*rate)+"</div>";
		retVal += "</div>";
		
		return retVal;
	}
	
	/**
	 * Splits selectedEntries into a ArrayList holding a sublist of entries for
	 * each calendar input by the user
	 * Will always size the returned ArrayList to reflect that of the calendars ArrayList
	 * 
	 * @param selectedEntries list of all selected invoices, assumed to hold a sub list
	 * of calendars input by the user
	 */
	private ArrayList<ArrayList<InvoiceEntry>> splitByCalendar(List<InvoiceEntry> selectedEntries ) {
		// Every calendar gets a list, even one with no selected entries, so index i of the result
		// matches calendars.get(i).
		ArrayList<ArrayList<InvoiceEntry>> retVal = new ArrayList<>();
		
		// initialize the size of the return val - will be size of calendars
		// this ensures consistency
		for(int i=0;i<calendars.size();i++) {
			retVal.add(new ArrayList<InvoiceEntry>());
		}
		
		// now fill retVal with entries split by thier parent calendar
		for(InvoiceEntry entry : selectedEntries) {
			// Each entry's parent must be one of the loaded calendars, since indexOf returns -1
			// otherwise and get(-1) throws.
			int calendarLocation = calendars.indexOf(entry.getParent());
			retVal.get(calendarLocation).add(entry);
		}
		return retVal;
	}
	
	/**
	 * Reads selection straight from the buttons, in panel order; hidden entries that are still
	 * selected are included, because visibility is not checked.
	 */
	private ArrayList<InvoiceEntry> getSelectedEntries() {
		ArrayList<InvoiceEntry> retVal = new ArrayList <InvoiceEntry>();
		//Loop through all entries to find the selected entries
		for(int i=0;i<invoices.size();i++) {
			InvoiceEntryButton thisEntry = (InvoiceEntryButton)invoicePanel.getComponent(i);
			if (thisEntry.isSelected()) {
				retVal.add(thisEntry.getEntry());
			}
		}
		return retVal;
	}
	
	/**
	 * A repeated link is refused before any reading. The feed is loaded before the calendar is
	 * added, so a failed load leaves calendars, the entry list and the calendar list unchanged.
	 */
	private void addCalendar() throws MalformedURLException, CalendarAlreadyLoadedError, DataNotLoaded, Exception {
		if (isCalendarLoaded(calendarLink.getText())) {
			throw new CalendarAlreadyLoadedError();
		}
		CalendarReader calendar = new CalendarReader(calendarLink.getText());
		calendar.loadXML();
		calendars.add(calendar);
		System.out.println("LOADING INVOICES");
		loadInvoices();
		updateCalendarList();
	}
	
	/**
	 * Compares the raw field text with each stored URL using exact string equality, so the same
	 * feed typed with different spacing or case is not treated as a duplicate.
	 */
	private boolean isCalendarLoaded(String text) {
		boolean retVal = false;
		for (CalendarReader calendar : calendars) {
			if(calendar.getURL().equals(text)) {
				retVal = true;
				break;
			}
		}
		return retVal;
	}
	
	/**
	 * Rebuilds the entry list from every calendar, not just a new one, so earlier calendars are
	 * read again through getInvoicesFromXML. Old buttons are dropped and new ones are made, so
	 * selection and visibility set on the old buttons are not carried over.
	 */
	private void loadInvoices() throws DataNotLoaded{
		invoices.clear();
		for (int i=0;i<calendars.size();i++) {
			
			CalendarReader calendar = calendars.get(i);
			invoices.addAll(calendar.getInvoicesFromXML());
		}
		Collections.sort(invoices);
		invoicePanel.removeAll();
		// One grid row per entry, with 4 pixels between rows; this replaces the BoxLayout the
		// panel started with.
		invoicePanel.setLayout(new GridLayout(invoices.size(),1));
		((GridLayout)invoicePanel.getLayout()).setVgap(4);
		InvoiceEntryFormat format = getUserInvoiceEntryFormat();
		for(InvoiceEntry entry : invoices) {
			InvoiceEntryButton thisButton = new InvoiceEntryButton(entry);
			thisButton.refreshText(format);
			invoicePanel.add(thisButton);
		}
		// setVisible on the frame that is already showing lays out the new buttons; repaint then
		// clears what the old ones left behind.
		setVisible(true);
		// setVisible lays out the new buttons; repaint clears what the old ones left behind
		repaint();
	}
	
	/**
	 * Builds a fresh format object from the five entry checkboxes each time it is called; callers
	 * pass it to the buttons or to printHTML.
	 */
	public InvoiceEntryFormat getUserInvoiceEntryFormat() {
		InvoiceEntryFormat retVal = new InvoiceEntryFormat();
		retVal.setTitle(entryTitleCheckBox.isSelected());
		retVal.setDescription(entryDescriptionCheckBox.isSelected());
		retVal.setFormatedDateText(entryTimeStampCheckBox.isSelected());
		retVal.setLocation(entryLocationCheckBox.isSelected());
		retVal.setHours(entryTotalTimeCheckBox.isSelected());
		return retVal;
	}
	/**
	 * clears and refreshes listOfCalendars
	 * should be called after adding / removing calendar
	 */
	public void updateCalendarList() {
		// The layout is set again after removeAll so the rebuilt list stacks vertically; with no
		// calendars it falls back to the "-- NONE --" label.
		listOfCalendars.removeAll();
		listOfCalendars.setLayout(new BoxLayout(listOfCalendars, BoxLayout.Y_AXIS));
	
		if(calendars.size() > 0) {
			for (CalendarReader calendar : calendars) {
				listOfCalendars.add(new CalendarReaderButton(calendar));
			}
		} else {
			listOfCalendars.add(new JLabel("-- NONE --"));
		}
		setVisible(true);
		repaint();
	}
	
	/**
	 * Before the rebuild, hours of the removed calendar's selected entries are subtracted from the
	 * hours label, because loadInvoices replaces the buttons and does not touch the label. The
	 * loop casts every panel component, so the panel must hold only entry buttons when this runs.
	 */
	public void removeCalendar(CalendarReader toRemove) throws DataNotLoaded{
		
		//subtract hours added by removed objects
		for(int i=0;i<invoicePanel.getComponentCount();i++) {
			InvoiceEntryButton entry = (InvoiceEntryButton)invoicePanel.getComponent(i);
			if (entry.isSelected() && entry.getEntry().getParent().equals(toRemove)) {
				InvoiceCreatorGUI.getInstance().subHours(entry.getEntry());
			}
		}
		calendars.remove(toRemove);
		loadInvoices();
		updateCalendarList();
	}
	
	/**
	 * Shows or hides only the entries whose parent equals the given calendar; the others keep
	 * their visibility.
	 */
	public void makeVisible(CalendarReader calendar, boolean flag) {
		for (int i=0;i<invoices.size();i++) {
			InvoiceEntryButton thisEntry = (InvoiceEntryButton)invoicePanel.getComponent(i);
			if (thisEntry.getEntry().getParent().equals(calendar)) {
				thisEntry.makeVisible(flag);
			}
		}
	}
	
	/**
	 * Both bounds are inclusive, and an entry is shown only when it lies wholly inside the range;
	 * one that starts inside but ends after end is hidden.
	 */
	public void onlyVisibleBetween(Date start,Date end) {
		for (int i=0;i<invoices.size();i++) {
			InvoiceEntryButton thisEntry = (InvoiceEntryButton)invoicePanel.getComponent(i);
			if(thisEntry.getEntry().getStartDate().compareTo(start) >=0 &&
			   thisEntry.getEntry().getEndDate().compareTo(end) <=0) {
				thisEntry.makeVisible(true);
			} else {
				thisEntry.makeVisible(false);				
			}
		}
	}
	
	/**
	 * Sets all Visible entries as selected or not depending on the boolean
	 * 
	 * @param flag selection value
	 */
	public void setSelectionForVisible(boolean flag) {
		// Hidden entries keep their selection, and they still count in the saved invoice, since
		// getSelectedEntries ignores visibility.
		for (int i=0;i<invoices.size();i++) {
			InvoiceEntryButton thisEntry = (InvoiceEntryButton)invoicePanel.getComponent(i);
			if(thisEntry.getVisibility()) {
				thisEntry.setSelection(flag);
			}
		}
	}
	
	public void setPageCode(String code) {
		customPageCode = code;
	}
	
	public String getPageCode() {
		return customPageCode;
	}
	
	public boolean isPageSet() {
		return (customPageCode != null);
	}

	@Override
	public void focusGained(FocusEvent e) {
		// Only text components register this listener, so the cast holds. Removing the listener
		// makes the clearing happen once per field.
		JTextComponent object = (JTextComponent) e.getSource();
		object.setText("");
		object.removeFocusListener(this);
	}

	@Override
	public void focusLost(FocusEvent e) {		
	}
	
	/**
	 * Parses the label, adds the entry's hours and writes the float back; starting from "0" and
	 * adding 1.5 shows "1.5".
	 */
	public void addHours(InvoiceEntry thisEntry) {
		float hours = Float.parseFloat(invoiceInterfaceHours.getText());
		hours += thisEntry.getHours();
		invoiceInterfaceHours.setText(Float.toString(hours));
	}
	
	/**
	 * Mirrors addHours, so adding and then subtracting the same entry returns the label to its
	 * earlier value, apart from float rounding.
	 */
	public void subHours(InvoiceEntry thisEntry) {
		float hours = Float.parseFloat(invoiceInterfaceHours.getText());
		hours -= thisEntry.getHours();
		invoiceInterfaceHours.setText(Float.toString(hours));
	}
}
