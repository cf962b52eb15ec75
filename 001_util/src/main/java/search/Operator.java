/*
 * Comparison operators for search criteria, each with a display symbol and its own string test;
 * CONTAINS ignores case, while EQUALS and NOTEQUALS do not.
 */
package search;

import rv3D.NotNull;

public enum Operator {
	EQUALS ("="){
		@Override
		public boolean compare(String itemVal, String filterCreteria) {
			return (itemVal.equals(filterCreteria));
		}},
	NOTEQUALS("!="){
		@Override 
		public boolean compare(String itemVal, String filterCreteria) {
			return (!itemVal.equals(filterCreteria));
		}}, 
	CONTAINS("\u220B"){
		@Override
		public boolean compare(@NotNull String itemVal, @NotNull String filterCreteria) {
			return itemVal.toLowerCase().contains(filterCreteria.toLowerCase());
		}}, 
	NONE("") {
		@Override
		public boolean compare(@NotNull String itemVal, @NotNull String filterCreteria) {
			// NONE never matches, so a criterion left at its default operator selects nothing.
			return false;
		}}; 
	
	final String m_key;
	public abstract boolean compare(@NotNull String itemVal, @NotNull String filterCreteria);
	Operator(String key) {
		this.m_key = key;
	}
	public String getKey() {
		return this.m_key;
	}
	@Override 
	public String toString() {
		// Returns the symbol, not the constant name, so JSON storage uses name() and valueOf
		// instead.
		return m_key;
	}
}
