/*
 * Holds a named, timestamped list of SearchCriteria and converts it to and from javax.json objects
 * through IJsonIO. writeJSON turns each criterion into an element of a JSON array, then writes the
 * name, the save time and that array. readJSON reverses this using the same date formatter. The
 * criteria list is final and belongs to the instance, and setSearchItems copies entries into it.
 */
package search;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

import rv3D.NotNull;

import util.gen.RvUtil;
import util.logging.Rvlog;

public class Request implements IJsonIO{

	private String m_name;
	private Date m_saveTime;
	/**
	 * The list object is never replaced, and getSearchItems returns it directly, so changes
	 * callers make to it show up in later writeJSON output.
	 */
	private final List<SearchCriteria> m_searchItems;
	/**
	 * The same pattern is used for writing and reading, so saved times parse back, but only to
	 * whole seconds.
	 */
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss dd-MM-yyyy");

		
	public Request() {
		m_searchItems = new ArrayList<>();
	}
	
	public Request(@NotNull String name, Date saveTime, List<SearchCriteria> searchItems) {
		this();
		m_name = name;
		m_saveTime = saveTime;
		setSearchItems(searchItems);
	}
	
	public String getName() {
		return m_name;
	}
	
	public Date getSaveTime() {
		return m_saveTime;
	}
	
	public void setName(@NotNull String name) {
		m_name = name;
	}
	
	public void setSaveTime(Date saveTime) {
		m_saveTime = saveTime;
	}

	public List<SearchCriteria> getSearchItems() {
		return m_searchItems;
	}

	/**
	 * Null or empty input leaves the list empty.
	 */
	public void setSearchItems(List<SearchCriteria> searchItems) {
		m_searchItems.clear();
		if(!RvUtil.isNullOrEmpty(searchItems)) {
			m_searchItems.addAll(searchItems);
		}
	}

	@Override
	public String toString() {
		return m_name;
	}

	@Override
	public boolean writeJSON(JsonObjectBuilder into) {
		
		JsonArrayBuilder searchItemsArrayBuilder = Json.createArrayBuilder();		
		for(SearchCriteria criteria: getSearchItems()) {
			JsonObjectBuilder subObject 
				= Json.createObjectBuilder();
			// A criterion whose own writeJSON returns false is skipped, so the array can be
			// shorter than the list.
			if(criteria.writeJSON(subObject)){
				searchItemsArrayBuilder.add(subObject);
			}
		}
		// If the name or save time is missing, it returns false before anything is added to into,
		// so the caller's builder is left unchanged.
		if(getName() == null || getSaveTime() == null) {
			return false;
		}
		into
			.add("name", getName())
			.add("saveTime", dateFormat.format(getSaveTime()))
			.add("searchItems", searchItemsArrayBuilder.build());
		return true;
	}

	@Override
	public boolean readJSON(JsonObject from) {
		m_name = from.getString("name");
		try {
			// If parsing fails, the error is logged and the previous m_saveTime is kept.
			m_saveTime = dateFormat.parse(from.getString("saveTime"));
		} catch (ParseException e) {
			Rvlog.logger.error(e.getMessage());
		}
		JsonArray searchItemsArray = from.getJsonArray("searchItems");
		// Criteria are appended to the existing list, so reading into a Request that already has
		// items adds to them.
		for(JsonObject criteriaObject :searchItemsArray.getValuesAs(JsonObject.class)) {
			SearchCriteria sc = new SearchCriteria(criteriaObject);
			m_searchItems .add(sc);
			
		}
		return true;		
	}
}
