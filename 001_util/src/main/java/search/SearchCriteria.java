/*
 * One search condition made of a property, an operator and a value. The JSON form stores the
 * operator by constant name and the property by its key. A "propertyType" tag tells readJSON
 * whether to look the key up as a BaseProperty constant or wrap it in a new RvCustomProperty.
 */
package search;

import app.de.RvDEBase;

import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

import properties.IProperty;

import rv3D.NotNull;

import util.config.RvCustomProperty;
import util.logging.Rvlog;

public class SearchCriteria implements IJsonIO {

	private IProperty m_type;
	public SearchCriteria(JsonObject from) {
		readJSON(from);
	}
	public SearchCriteria() {
	}
	public void setType(IProperty searchType) {
		m_type = searchType;
	}
	/**
	 * Defaults are an empty value and NONE, so a criterion built with only a type matches nothing
	 * until both are set.
	 */
	private String m_value = "";
	private Operator m_operator = Operator.NONE;
	public void setSearchValue(String searchValue) {
		m_value = searchValue;
	}

	public void setOperator(Operator operator) {
		m_operator = operator;
	}
	public SearchCriteria(@NotNull IProperty searchType) {
		m_type = searchType;
	}
	public SearchCriteria(Operator operator, @NotNull IProperty type, String value) {
		m_type = type;
		m_value = value;
		m_operator = operator;
	}
	public IProperty getType() {
		return m_type;
	}
	public String getSearchValue() {
		return m_value;
	}
	public Operator getOperator() {
		return m_operator;
	}
	
	@Override 
	public String toString(){
		return m_type + " " + m_operator + " " + m_value;
	}
	@Override
	public boolean readJSON(JsonObject from) {
		m_operator = Operator.valueOf(from.getString("operator"));
		String sST = from.getString("searchType");
			switch (from.getString("propertyType")) {
				case "BaseProperty" 	-> m_type = RvDEBase.BaseProperty.valueOf(sST);
				// The anonymous subclass makes toString return the key, so writing this criterion
				// again emits the same searchType.
				case "CustomProperty" 	-> m_type = new RvCustomProperty(sST) {
					@Override public String toString() { return getKey(); }
				};
				default 				-> {
					Rvlog.logger.error("Parsing search propertyType error");
					// Returns before searchValue is read; the operator has already been replaced
					// at this point.
					return false;
				}
			}
		m_value = from.getString("searchValue");
		return true;
	}
	@Override
	public boolean writeJSON(JsonObjectBuilder into) {
		try {
			// searchType comes from toString, and readJSON passes it to BaseProperty.valueOf, so
			// for base properties the two must agree.
			into.add("propertyType", getType() instanceof RvCustomProperty ? "CustomProperty":"BaseProperty")
			.add("searchType", getType().toString())
			.add("searchValue", getSearchValue())
			.add("operator", getOperator().name());
			return true;
		} catch (Exception e) {
			// Any failure while writing, such as a null type, is logged and reported as false,
			// which makes Request skip this criterion.
			Rvlog.logger.error("Parsing search propertyType error");
			return false;
		}
	}
}
