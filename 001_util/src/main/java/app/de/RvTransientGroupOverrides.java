package app.de;

import java.awt.Color;
import java.util.List;

/**
 * Plain mutable holder with no validation. A null color and a null itemRecords both mean "no
 * override".
 */
public class RvTransientGroupOverrides {
	/**
	 * Stamp of the transient overriding operation done.
	 */
	public long localTransientIndex;
	
	public boolean isDrawnOnPovView;
	public boolean isDrawnOn3DView;
	public boolean isDrawnOnTopView;
	
	public Color color;
	
	/**
	 * This is where transient item overridings take place.
	 * By default, this is a null pointer.
	 */
	public List<RvTransientItemRecord> itemRecords;

	
	public RvTransientGroupOverrides() {
		color = null;
		itemRecords = null;
	}
	
}
