/*
 * Holds one inconsistency record: a name, a type, a message and the object the inconsistency comes
 * from. The getters marked @Reflect are meant to be reached by name through getAttribute, which
 * hands the string to RvMethodHandler. getCurrentRawData formats the record as one
 * semicolon-separated text row, and csvFileWriter writes that row to a stream.
 */
package planning.my4DElement.inconsistency;

import java.io.DataOutputStream;

import planning.helper.IRvMy4DInconsistency;

import rv3D.Reflect;

import util.logging.Rvlog;
import util.orga.RvMethodHandler;

public class RvMy4DInconsistencyElement {

	/**
	 * Delimiter used in CSV file
	 */
	private static final String DELIMITER = ";";
	private static final String NEW_LINE_SEPARATOR = "\n";

	/**
	 * RvMethodHandler resolves the string against this element. Going by the parameter name, the
	 * string may carry a string argument as well as the method name.
	 */
	public Object getAttribute(String methodNameWithPossibleStringArgument) {
		return RvMethodHandler.invokeMethod(methodNameWithPossibleStringArgument, this);
	}

	@Reflect
	public Object getAttributeString(String methodNameWithPossibleStringArgument) {
		Object obj = getAttribute(methodNameWithPossibleStringArgument);
		// A null attribute becomes an empty string, so callers always get text.
		if (obj == null) {
			return new String("");
		}
		return obj.toString();
	}

	private String m_name = "";

	@Reflect
	public String getName() {
		return m_name;
	}

	public void setName(String name) {
		m_name = name;
	}

	private String m_type = "";

	@Reflect
	public String getType() {
		return m_type;
	}

	String m_message = "";
	IRvMy4DInconsistency m_inconsistencyObject;

	@Reflect
	public String getMessage() {
		return m_message;
	}

	@Reflect
	public String getNameOriginObject() {
		// Both origin getters read from the inconsistency object, so they need it to be non-null.
		return m_inconsistencyObject.getOriginSourceName();
	}

	@Reflect
	public String getTypeOriginObject() {
		return m_inconsistencyObject.getOriginSourceType();
	}

	public IRvMy4DInconsistency getInconsistencyObject() {
		return m_inconsistencyObject;
	}

	public RvMy4DInconsistencyElement(String name, String type, String message, IRvMy4DInconsistency inconsistencyObject) {
		m_name = name;
		m_type = type;
		m_message = message;
		m_inconsistencyObject = inconsistencyObject;
	}

	/**
	 * Row order is name, origin type, origin name, type, message, then a trailing delimiter and a
	 * newline. Fields are not quoted. Example: name A, origin type Volume, origin name V1, type T,
	 * message m gives "A;Volume;V1;T;m;\n".
	 */
	public String getCurrentRawData() {
		String data = "";

		data += m_name;
		data += DELIMITER;
		data += getTypeOriginObject();
		data += DELIMITER;
		data += getNameOriginObject();
		data += DELIMITER;
		data += m_type;
		data += DELIMITER;
		data += m_message;

		data += DELIMITER;
		// adding the new Line Separator
		data += NEW_LINE_SEPARATOR;

		return data;
	}

	public boolean csvFileWriter(DataOutputStream data_out) {
		try {
			// writing this element as one csv row
			String data = getCurrentRawData();
			// writeBytes keeps only the low eight bits of each char.
			data_out.writeBytes(data);

		} catch (Exception e) {
			// Any exception is logged and not rethrown. The method returns true in every case.
			Rvlog.logger.error(util.logging.Rvlog.toString(e));
		}
		return true;
	}

}
