// Stand-in for the relocated commons-csv sandbox CSVPrinter: prints values field by field
// through org.apache.commons.csv.CSVPrinter; each finished line is flushed to the writer.
package zr.org.apache.commons.csv;

import java.io.IOException;
import java.io.Writer;

public class CSVPrinter {

	private final Writer out;
	private CSVStrategy strategy = CSVStrategy.DEFAULT_STRATEGY;
	private org.apache.commons.csv.CSVPrinter printer;

	public CSVPrinter(Writer out) {
		this.out = out;
	}

	public void setStrategy(CSVStrategy strategy) {
		this.strategy = strategy;
		this.printer = null;
	}

	private org.apache.commons.csv.CSVPrinter printer() throws IOException {
		if (printer == null) {
			printer = new org.apache.commons.csv.CSVPrinter(out, strategy.toFormat());
		}
		return printer;
	}

	public void print(String value) throws IOException {
		printer().print(value);
	}

	public void println() throws IOException {
		printer().println();
		out.flush();
	}
}
