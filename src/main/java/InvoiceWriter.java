import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Writes the text of an invoice to a file
 */
public class InvoiceWriter {
	private File file;
	private String content;
	
	/**
	 * @param file the file to write, replaced if it exists
	 * @param content the invoice text
	 */
	public InvoiceWriter(File file, String content) {
		this.file = file;
		this.content = content;
	}
	
	/**
	 * Writes the invoice text to the file
	 * @throws IOException when the file cannot be written
	 */
	public void write() throws IOException {
		FileWriter writer = new FileWriter(file);
		try {
			writer.write(content);
		} finally {
			writer.close();
		}
	}
}
