package unnamed;

import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

/**
 * An object written to and read from JSON. The two names of each direction are the same call:
 * an implementation overrides one pair, toJson/fromJson or writeJson/readJson.
 */
public interface JsonConvertible {

	/** Writes this object into the builder; false when there is nothing to write. */
	default boolean toJson(JsonObjectBuilder builder) {
		return writeJson(builder);
	}

	/** Reads this object from the JSON object; false when it holds no valid data. */
	default boolean fromJson(JsonObject json) {
		return readJson(json);
	}

	default boolean writeJson(JsonObjectBuilder builder) {
		return toJson(builder);
	}

	default boolean readJson(JsonObject json) {
		return fromJson(json);
	}
}
