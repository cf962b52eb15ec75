package unnamed;

/** Builds the text of a log message from its format and parameters, when the text is first needed. */
@FunctionalInterface
public interface MessageFormatter {

	String format(String format, Object[] parameters);
}
