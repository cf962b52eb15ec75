/*
 * Contract for objects that write themselves into JSON objects and read themselves back.
 */
package search;

import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

public interface IJsonIO {
	
	public boolean writeJSON(JsonObjectBuilder builder);
	
	public boolean readJSON(JsonObject obj);

}
