package unnamed;

/**
 * Outcome of an export: the status of the exported file and the reporter that tells the
 * user about it. The constants are the outcomes of a thumbnail export.
 */
public class ExportResult {

	public static final ExportResult SUCCESS = new ExportResult("success");
	public static final ExportResult ERROR_PACK_UNAVAILABLE = new ExportResult("pack unavailable");
	public static final ExportResult ERROR_INVALID_SOURCE = new ExportResult("invalid source");

	private final String description;
	private ExportOutcome outcome;
	private Reporter reporter;

	public ExportResult() {
		this(null);
	}

	private ExportResult(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}

	public ExportOutcome getOutcome() {
		return outcome;
	}

	public void setOutcome(ExportOutcome outcome) {
		this.outcome = outcome;
	}

	public Reporter getReporter() {
		return reporter;
	}

	public void setReporter(Reporter reporter) {
		this.reporter = reporter;
	}
}
