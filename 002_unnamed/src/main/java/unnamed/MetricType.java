package unnamed;

/** The measured attributes of a round solid: its surface area and its volume. */
public enum MetricType implements AttributeKey {
	AREA, VOLUME;
}
