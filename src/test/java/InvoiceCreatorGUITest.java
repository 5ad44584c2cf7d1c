/*
 * Starts the real application once on the Swing event thread, then drives it the way a user would:
 * tests set text fields and click buttons found by their private field names through reflection.
 * Results are checked on the hours label, on the entry buttons' selection and visibility, and on
 * the HTML files a save writes. A repeating timer answers each modal dialog, so clicks that open
 * one don't block forever. The static window, messages list and saveAs file are shared by all
 * tests, and removeAllCalendars puts the window back to no calendars before each test.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertLinesMatch;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Drives the real main window through each job, one test a job
 * Modal dialogs are answered by a timer: file choosers with saveAs, questions with Yes
 */
class InvoiceCreatorGUITest {
	/**
	 * Local stub feeds, read through file URIs, so no test needs the network
	 */
	static final String CONSULTING = new File("stubs/consulting.xml").toURI().toString();
	static final String SUPPORT = new File("stubs/support.xml").toURI().toString();
	static InvoiceCreatorGUI gui;
	/**
	 * Dialog messages in the order they showed; cleared before each test, so index 0 is that
	 * test's first dialog
	 */
	static List<String> messages = new ArrayList<String>();
	/**
	 * The file the timer gives the next file chooser; save sets it before clicking
	 */
	static File saveAs;
	/**
	 * Runs on the event thread every 50 ms; a modal dialog keeps Swing dispatching events while
	 * the click that opened it waits, so this timer still reaches it
	 */
	static Timer dismisser = new Timer(50, event -> {
		for (Window window : Window.getWindows()) {
			if (window instanceof JDialog && window.isShowing()) {
				// Expects the chooser or option pane as the content pane's first component; any
				// other dialog is left open
				Component content = ((JDialog)window).getContentPane().getComponent(0);
				if (content instanceof JFileChooser) {
					((JFileChooser)content).setSelectedFile(saveAs);
					((JFileChooser)content).approveSelection();
				} else if (content instanceof JOptionPane) {
					// Kept as text before answering Yes, which also accepts the overwrite question
					messages.add(String.valueOf(((JOptionPane)content).getMessage()));
					((JOptionPane)content).setValue(JOptionPane.YES_OPTION);
				}
			}
		}
	});
	
	@TempDir
	File dir;
	
	@BeforeAll
	static void start() throws Exception {
		// main finishes on the event thread before the instance is fetched and the timer started
		edt(() -> InvoiceCreatorGUI.main(new String[0]));
		gui = InvoiceCreatorGUI.getInstance();
		dismisser.start();
	}
	
	@BeforeEach
	void removeAllCalendars() throws Exception {
		List<CalendarReader> calendars = field(gui, "calendars");
		// Loops over a copy, so removeCalendar may change the window's own list safely mid-loop
		for (CalendarReader calendar : new ArrayList<CalendarReader>(calendars)) {
			edt(() -> gui.removeCalendar(calendar));
		}
		// Cleared after the removals, so their dialogs don't count toward the next test
		messages.clear();
	}
	
	@Test
	void startOpensTheMainWindow() throws Exception {
		assertTrue(gui.isShowing());
		JTabbedPane tabs = (JTabbedPane)gui.getContentPane().getComponent(0);
		assertEquals("Entry Formatting", tabs.getTitleAt(2));
	}
	
	@Test
	void addCalendarListsItsEntriesInStartOrder() throws Exception {
		load(CONSULTING);
		assertEquals(List.of("Calendar loaded successfully!"), messages);
		assertEquals("", ((JTextComponent)field(gui, "calendarLink")).getText());
		// These hours pin down the start order of the consulting stub's three events
		assertEquals(List.of(1.0, 2.5, 24.0), entries().stream().map(button -> button.getEntry().getHours()).toList());
		JPanel list = field(gui, "listOfCalendars");
		// A calendar row's first component is its title label, added before the buttons
		assertEquals("Consulting", ((JLabel)((JPanel)list.getComponent(0)).getComponent(0)).getText());
	}
	
	@Test
	void addCalendarRefusesBadLinks() throws Exception {
		// Empty link is an invalid URL, the repeat is refused, and the missing file and the
		// non-Atom pom.xml both fail reading; only one load adds entries, hence 3
		load("");
		load(CONSULTING);
		load(CONSULTING);
		load(new File("stubs/missing.xml").toURI().toString());
		load(new File("pom.xml").toURI().toString());
		assertLinesMatch(List.of("The URL you entered is invalid.*", "Calendar loaded successfully!",
				"That calendar is already loaded.", "There was an error reading.*", "There was an error reading.*"), messages);
		assertEquals(3, entries().size());
	}
	
	@Test
	void selectingEntriesMovesTheTotalAndSurvivesAnotherCalendar() throws Exception {
		load(CONSULTING);
		// 1.0 + 2.5 - 1.0 leaves 2.5; the selection lives in InvoiceEntry, so it survives the
		// rebuild when the support stub adds two more entries
		click(entries().get(0));
		click(entries().get(1));
		click(entries().get(0));
		assertEquals(2.5, hours());
		load(SUPPORT);
		assertEquals(2.5, hours());
		assertEquals(List.of(false, true, false, false, false), selection());
	}
	
	@Test
	void selectAndDeselectVisibleLeaveHiddenEntries() throws Exception {
		load(CONSULTING);
		click(entries().get(1));
		// With the 24-hour entry hidden, select visible adds only the 1.0 entry to the 2.5 one,
		// giving 3.5
		text("endDateField", "10-03-24");
		click("hideEntriesAfterButton");
		click("selectVisibleButton");
		assertEquals(3.5, hours());
		assertEquals(List.of(true, true, false), selection());
		click("deSelectVisibleButton");
		click("hideEntriesAfterButton");
		assertEquals(0.0, hours());
		assertEquals(List.of(true, true, true), visibility());
	}
	
	@Test
	void hideEntriesBeforeAndAfterADate() throws Exception {
		load(CONSULTING);
		text("startDateField", "10-03-24");
		click("hideEntriesBeforeButton");
		assertEquals(List.of(false, false, true), visibility());
		click("hideEntriesBeforeButton");
		text("endDateField", "10-03-24");
		click("hideEntriesAfterButton");
		assertEquals(List.of(true, true, false), visibility());
		click("hideEntriesAfterButton");
		text("startDateField", "March");
		click("hideEntriesBeforeButton");
		// Index 1, because index 0 is the load message; the bad date leaves the toggle unpressed
		// and hides nothing
		assertEquals("You must enter a date in the format 'dd-MM-yy'", messages.get(1));
		assertFalse(((AbstractButton)field(gui, "hideEntriesBeforeButton")).isSelected());
		assertEquals(List.of(true, true, true), visibility());
	}
	
	@Test
	void calendarButtonHidesAndRemovesItsCalendar() throws Exception {
		load(CONSULTING);
		load(SUPPORT);
		click(entries().get(1));
		click(entries().get(2));
		JPanel list = field(gui, "listOfCalendars");
		Component consulting = list.getComponent(0);
		// The two calendars' entries interleave by start time, so consulting holds indices 0, 1
		// and 3
		click(consulting, "hideButton");
		assertEquals(List.of(false, false, true, false, true), visibility());
		click(consulting, "hideButton");
		assertEquals(List.of(true, true, true, true, true), visibility());
		click(consulting, "removeButton");
		assertEquals(2.25, hours());
		assertEquals(List.of(true, false), selection());
		click(list.getComponent(0), "removeButton");
		assertEquals("-- NONE --", ((JLabel)list.getComponent(0)).getText());
		assertEquals(0.0, hours());
	}
	
	@Test
	void entryFormattingShowsTheChosenFieldsAndGroupsByCalendar() throws Exception {
		load(CONSULTING);
		click("entryLocationCheckBox");
		click("applyAdvancedChangesButton");
		assertTrue(entries().get(0).getText().contains("Video call"));
		click("entryLocationCheckBox");
		click("applyAdvancedChangesButton");
		assertFalse(entries().get(0).getText().contains("Video call"));
		load(SUPPORT);
		click(entries().get(2));
		click(entries().get(0));
		// Turned off again after the save, so later tests start unsorted
		click("sortByCalendarCheckBox");
		String invoice = save("40", "sorted");
		click("sortByCalendarCheckBox");
		assertTrue(invoice.matches("(?s).*Consulting.*Kick-off meeting.*calendar_divider.*Support.*Server upgrade.*"));
	}
	
	@Test
	void headerAndFooterFieldsAreWrittenIntoTheInvoice() throws Exception {
		text("myName", "Jane Doe");
		text("clientName", "Acme Corp");
		text("footerComment", "Thank you");
		String invoice = save("40", "form");
		assertTrue(invoice.matches("(?s).*>Jane Doe<.*>Acme Corp<.*>Thank you<.*"));
	}
	
	@Test
	void advancedPageHoldsTheSelectedEntries() throws Exception {
		load(CONSULTING);
		click(entries().get(1));
		click("useAdvancedHeaderFooterCheckBox");
		// With the starting page, the entry div lands directly inside the invoices div
		assertTrue(save("40", "starting").contains("<div id=\"invoices\"><div class=\"entry\">"));
		click("useAdvancedHeaderFooterCheckBox");
		click("advancedHeaderFooterButton");
		AdvancedHeaderFooter window = field(gui, "advHeaderFooter");
		JTextArea page = field(window, "pageText");
		assertTrue(page.getText().contains("id=\"invoices\""));
		edt(() -> page.setText("<html><body><h1>My page</h1><div id=\"invoices\"></div></body></html>"));
		click(window, "keepButton");
		click("useAdvancedHeaderFooterCheckBox");
		String invoice = save("40", "advanced");
		click("useAdvancedHeaderFooterCheckBox");
		// The kept page replaces the starting one, entries going into its invoices div
		assertTrue(invoice.startsWith("<html><body><h1>My page</h1><div id=\"invoices\"><div class=\"entry\">"));
		// 2.5 hours at the 40 rate gives $100.0
		assertTrue(invoice.endsWith(">$100.0</div></div></div></body></html>"));
		assertTrue(invoice.contains("Design review"));
	}
	
	@Test
	void saveWritesTheSelectedEntriesAndTheirTotal() throws Exception {
		load(CONSULTING);
		click(entries().get(0));
		click(entries().get(1));
		String invoice = save("40", "invoice");
		// Hours 1.0 + 2.5 = 3.5, at 40 an hour 140.0
		assertTrue(invoice.matches("(?s).*Kick-off meeting.*Design review.*TOTAL HOURS:.*3\\.5.*RATE:.*\\$40\\.0.*TOTAL:.*\\$140\\.0.*"));
		assertFalse(invoice.contains("Workshop"));
		// Same name raises the overwrite question; the bad rate stops the save, so the file is
		// unchanged; index 0 is the load message
		assertEquals(invoice, save("forty", "invoice"));
		assertEquals(List.of("That file already exists, would you like to overwrite it?", "You must enter a valid hourly rate!"),
				messages.subList(1, 3));
	}
	
	interface Step {
		void run() throws Exception;
	}
	
	/**
	 * Runs the step on the event thread and waits, then rethrows its exception on the test thread
	 * so the test fails
	 */
	static void edt(Step step) throws Exception {
		Exception[] thrown = new Exception[1];
		SwingUtilities.invokeAndWait(() -> {
			try {
				step.run();
			} catch (Exception e) {
				thrown[0] = e;
			}
		});
		if (thrown[0] != null) {
			throw thrown[0];
		}
	}
	
	@SuppressWarnings("unchecked")
	static <T> T field(Object owner, String name) throws Exception {
		// getDeclaredField finds only fields declared on the owner's own class, not inherited ones
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return (T)field.get(owner);
	}
	
	static void click(AbstractButton button) throws Exception {
		edt(button::doClick);
	}
	
	static void click(Object owner, String name) throws Exception {
		click((AbstractButton)field(owner, name));
	}
	
	static void click(String name) throws Exception {
		click(gui, name);
	}
	
	static void text(String name, String value) throws Exception {
		JTextComponent component = field(gui, name);
		edt(() -> component.setText(value));
	}
	
	static void load(String link) throws Exception {
		text("calendarLink", link);
		click("calendarQueryButton");
	}
	
	/**
	 * Reads back the name with .html added, from this test's temporary directory
	 */
	String save(String rate, String name) throws Exception {
		text("hourlyRateField", rate);
		saveAs = new File(dir, name);
		click("saveInvoiceButton");
		return Files.readString(new File(dir, name + ".html").toPath());
	}
	
	static double hours() throws Exception {
		return Double.parseDouble(((JLabel)field(gui, "invoiceInterfaceHours")).getText());
	}
	
	static List<InvoiceEntryButton> entries() throws Exception {
		List<InvoiceEntryButton> retVal = new ArrayList<InvoiceEntryButton>();
		// Takes every component, hidden ones too, so lists keep all entries in panel order
		for (Component component : ((JPanel)field(gui, "invoicePanel")).getComponents()) {
			retVal.add((InvoiceEntryButton)component);
		}
		return retVal;
	}
	
	static List<Boolean> selection() throws Exception {
		return entries().stream().map(InvoiceEntryButton::isSelected).toList();
	}
	
	static List<Boolean> visibility() throws Exception {
		return entries().stream().map(InvoiceEntryButton::getVisibility).toList();
	}
}
