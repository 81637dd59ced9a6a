// Stand-in for the relocated commons-csv sandbox CSVStrategy: delimiter, quote and comment
// characters, handed on to an org.apache.commons.csv.CSVFormat.
package zr.org.apache.commons.csv;

import org.apache.commons.csv.CSVFormat;

public class CSVStrategy {

	public static final char COMMENTS_DISABLED = (char) 0;

	public static final CSVStrategy DEFAULT_STRATEGY = new CSVStrategy(',', '"', COMMENTS_DISABLED);

	private final char delimiter;
	private final char encapsulator;
	private final char commentStart;

	public CSVStrategy(char delimiter, char encapsulator, char commentStart) {
		this.delimiter = delimiter;
		this.encapsulator = encapsulator;
		this.commentStart = commentStart;
	}

	CSVFormat toFormat() {
		return CSVFormat.DEFAULT.builder().setDelimiter(delimiter).setQuote(encapsulator)
				.setCommentMarker(commentStart == COMMENTS_DISABLED ? null : commentStart)
				.setRecordSeparator("\n").get();
	}
}
