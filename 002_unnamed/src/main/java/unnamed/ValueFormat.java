package unnamed;

import util.units.DimensionUniverse;
import util.units.IRvUnit;
import util.units.Measurable;

/** The display settings (unit, decimals) of one measurable of a quantity kind; kept by the 001 {@link Measurable}. */
public class ValueFormat {
	private final QuantityKind kind;
	private final Measurable measurable;

	public ValueFormat(QuantityKind kind, Measurable measurable) {
		this.kind = kind;
		this.measurable = measurable;
	}

	public Measurable getMeasurable() {
		return measurable;
	}

	public String getLabel() {
		return measurable.title();
	}

	/** The unit of this kind named as the measurable's current unit, or null if this kind has none such. */
	public Unit getUnit() {
		final String name = measurable.getCurrent().name();
		for (final Unit unit : kind.getUnitClass().getEnumConstants()) {
			if (((Enum<?>) unit).name().equals(name)) {
				return unit;
			}
		}
		return null;
	}

	/** Sets the measurable's unit of the same name; false if there is none. */
	public boolean setUnit(Unit unit, boolean informWorld) {
		return measurable.setUnit(toRvUnit(unit, measurable.getDimension()), informWorld);
	}

	/** The unit of the dimension (of any dimension if null) with the same name as the given one, or null. */
	static IRvUnit toRvUnit(Unit unit, DimensionUniverse dimension) {
		for (final DimensionUniverse dim : dimension != null ? new DimensionUniverse[] { dimension } : DimensionUniverse.values()) {
			final IRvUnit[] units = dim.getUnits();
			for (int i = 0; units != null && i < units.length; i++) {
				if (units[i].name().equals(((Enum<?>) unit).name())) {
					return units[i];
				}
			}
		}
		return null;
	}
}
