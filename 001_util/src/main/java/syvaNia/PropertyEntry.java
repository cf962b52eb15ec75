/*
 * Models editable name/value entries that remember their initial name and value, so edits can be
 * detected and later accepted as the new baseline. A plain entry holds one string value. The
 * nested Section is also a List of child entries and forwards each List method to an internal
 * linked list, so entries nest into a tree. Equality and hashing use only the name, so contains,
 * indexOf and remove on a section match children by name.
 */
package syvaNia;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

public class PropertyEntry {
	/**
	 * The current value of a section is its child count as a string, for example "3" for three
	 * children; setCurrentValue ignores its argument, so that count cannot be overwritten.
	 */
	public static class Section extends PropertyEntry implements List<PropertyEntry>{
		@Override
		public String getCurrentValue() {
			return String.valueOf(m_children.size());
		}
		@Override
		public void setCurrentValue(String value) {} // do nothing
		
		@Override
		public int size() {
			return m_children.size();
		}
		@Override
		public boolean isEmpty() {
			return m_children.isEmpty();
		}
		@Override
		public boolean contains(Object o) {
			return m_children.contains(o);
		}
		@Override
		public Iterator<PropertyEntry> iterator() {
			return m_children.iterator();
		}
		@Override
		public Object[] toArray() {
			return m_children.toArray();
		}
		@Override
		public <T> T[] toArray(T[] array) {
			return m_children.toArray(array);
		}
		@Override
		public boolean add(PropertyEntry e) {
			return m_children.add(e);
		}
		@Override
		public boolean remove(Object o) {
			return m_children.remove(o);
		}
		@Override
		public boolean containsAll(Collection<?> c) {
			return m_children.containsAll(c);
		}
		@Override
		public boolean addAll(Collection<? extends PropertyEntry> c) {
			return m_children.addAll(c);
		}
		@Override
		public boolean removeAll(Collection<?> c) {
			return m_children.removeAll(c);
		}
		@Override
		public boolean retainAll(Collection<?> c) {
			return m_children.retainAll(c);
		}
		@Override
		public void clear() {
			m_children.clear();
		}
		@Override
		public PropertyEntry get(int index) {
			return m_children.get(index);
		}
		@Override
		public boolean addAll(int index, Collection<? extends PropertyEntry> c) {
			return m_children.addAll(index, c);
		}
		@Override
		public PropertyEntry set(int index, PropertyEntry element) {
			return m_children.set(index, element);
		}
		@Override
		public void add(int index, PropertyEntry element) {
			m_children.add(index, element);
		}
		@Override
		public PropertyEntry remove(int index) {
			return m_children.remove(index);
		}
		@Override
		public int indexOf(Object o) {
			return m_children.indexOf(o);
		}
		@Override
		public int lastIndexOf(Object o) {
			return m_children.lastIndexOf(o);
		}
		@Override
		public ListIterator<PropertyEntry> listIterator() {
			return m_children.listIterator();
		}
		@Override
		public ListIterator<PropertyEntry> listIterator(int index) {
			return m_children.listIterator(index);
		}
		@Override
		public List<PropertyEntry> subList(int fromIndex, int toIndex) {
			return m_children.subList(fromIndex, toIndex);
		}
		
		/**
		 * Keeps children in insertion order and permits duplicates; it is null until the
		 * constructor assigns it.
		 */
		private LinkedList<PropertyEntry> m_children;
		
		public Section(String name) {
			super(PropertyType.PROPERTIES);
            this.setName(name);
			// The private superclass constructor only sets the type and validity, so no overridden
			// method reads m_children before this assignment.
			m_children = new LinkedList<PropertyEntry>();
		}
		
	}

	public enum PropertyType {
		UNDEFINED, 
		PROPERTY, 
		PROPERTIES
	}

	private String name = "";
	private boolean isValid = true;
	private String state = ""; 
	private String currentValue = "";
	private String initialName = "";
	private String initialValue = "";
	private String defaultValue = "";
	private PropertyType propertyType = null;
	private String valueType = "";
	private boolean isEditable = true;
	private boolean isMandatory = false;
	private String tooltip = "";

	/**
	 * Entries built here start with valid set to false; the public constructor and Section both go
	 * through it.
	 */
	private PropertyEntry(PropertyType type) {
		this.setPropertyType(type);
		this.setValid(false);
	}

	/**
	 * Name and value are recorded as both initial and current, so hasChanged returns false until a
	 * setter changes one of them.
	 */
	public PropertyEntry(String name, String value) {
		this(PropertyType.PROPERTY);
		this.setName(name);
		this.initialName=name;
		this.setInitialValue(value);
		this.setCurrentValue(value);
	}
	
	
    @Override
	public boolean equals(Object other){
    	// A null argument casts to null and yields false, while an argument of another class makes
    	// the cast throw ClassCastException.
    	PropertyEntry cast = (PropertyEntry)other;
    	if ( cast != null ){
    		// for equality we only check the name, everything else is irrelevant
	    	return this.name.equals(cast.name);
    	}
    	else {
    		return false;
    	}
    }

    @Override
	public int hashCode(){
    	// Hashes the name alone to stay consistent with equals, so entries with equal names land
    	// in the same hash bucket.
    	return name == null ? 0 : name.hashCode();
    }
	
	
	public String getName() {
		return name;
	}

	public void setName(String value) {
		this.name = value;
	}

	public String getCurrentValue() {
		return currentValue;
	}

	public void setCurrentValue(String value) {
		this.currentValue = value;
	}
	
	public String getInitialValue() {
		return initialValue;
	}

	public void setInitialValue(String value) {
		this.initialValue = value;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String value) {
		this.defaultValue = value;
	}

	public String getValueType() {
		return valueType;
	}

	public void setValueType(String value) {
		this.valueType = value;
	}

	/**
	 * Compares current state against the baseline from construction or the last validateChanges;
	 * with initial value "a" and current value "b", or after a rename, it returns true.
	 */
	boolean hasChanged() {
		if (this.getCurrentValue().equals(this.getInitialValue()) && this.getName().equals(this.initialName)){
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Copies the current value and name into the baseline, so hasChanged returns false until the
	 * next edit.
	 */
	public void validateChanges() {
		this.initialValue=this.getCurrentValue();
		this.initialName=this.getName();
		
	}

	public String getTooltip() {
		return tooltip;
	}
	
	public void setTooltip(String value) {
		this.tooltip = value;
	}

	public PropertyType getPropertyType() {
		return propertyType;
	}

	public void setPropertyType(PropertyType type) {
		this.propertyType = type;
	}

	public boolean isValid() {
		return isValid;
	}
	
	public void setValid(boolean valid) {
		this.isValid = valid;
	}

	public boolean isEditable() {
		return isEditable;
	}

	public void setEditable(boolean editable) {
		this.isEditable = editable;
	}

	public boolean isMandatory() {
		return isMandatory;
	}

	public void setMandatory(boolean mandatory) {
		this.isMandatory = mandatory;
	}
}
