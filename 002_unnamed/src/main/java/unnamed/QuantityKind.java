package unnamed;

import util.units.Measurable;

public enum QuantityKind {
	ANGLE, LENGTH, SURFACE, VOLUME, TIME;

	/** The measurable whose unit settings the values of this kind follow. */
	public Measurable key() {
		switch (this) {
		case ANGLE:
			return Measurable.ANGLE_GENERIC;
		case LENGTH:
			return Measurable.LENGTH_GENERIC;
		case SURFACE:
			return Measurable.SURFACE_GENERIC;
		case TIME:
			return Measurable.TIME_GENERIC;
		default:
			return Measurable.VOLUME_GENERIC;
		}
	}

	/** The enum of the units of this kind. */
	public Class<? extends Unit> getUnitClass() {
		switch (this) {
		case ANGLE:
			return AngleUnit.class;
		case LENGTH:
			return LengthUnit.class;
		case SURFACE:
			return AreaUnit.class;
		case TIME:
			return DurationUnit.class;
		default:
			return VolumeUnit.class;
		}
	}

	/** The formats of the measurables of this kind, the generic one first. */
	public java.util.List<ValueFormat> getFormats() {
		final java.util.List<ValueFormat> formats = new java.util.ArrayList<>();
		for (final Measurable m : key().getDimension().getMeasurables()) {
			formats.add(new ValueFormat(this, m));
		}
		return formats;
	}
}
