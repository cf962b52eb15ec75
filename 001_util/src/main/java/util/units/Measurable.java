/*
 * Enumerates kinds of measurement, each holding a current unit, a translated GUI title and a
 * decimal count used when printing values. Enum constants are singletons, so the unit and decimal
 * count are mutable state shared by every caller. setUnit swaps the unit only within the same
 * dimension and can broadcast the change, while findUnitByShortName and prettyPrint read whichever
 * unit was last accepted.
 */
package util.units;

import java.util.Objects;

import rv3D.NotNull;
import rv3D.Nullable;

import util.RvTranslation;

/**
 * An enum describing all the measurements which can be handled
 * 
 *
 */
public enum Measurable {
	LENGTH_GENERIC(UnitOfLength.PIVOT, new RvTranslation("RvUnit.generic")),
	LENGTH_SMALL(UnitOfLength.MILLIMETER, new RvTranslation("RvUnit.LENGTH.small")),
	PIPE_DIAM(UnitOfLength.METRE, new RvTranslation("RvUnit.LENGTH.pipeDiam")),
	SURFACE_GENERIC(UnitOfSurface.PIVOT, new RvTranslation("RvUnit.generic")),
	VOLUME_GENERIC(UnitOfVolume.PIVOT, new RvTranslation("RvUnit.generic")),
	ANGLE_GENERIC(UnitOfAngle.DEGREE, new RvTranslation("RvUnit.generic")),
	TIME_GENERIC(UnitOfTime.PIVOT, new RvTranslation("RvUnit.generic")),
	MASS_GENERIC(UnitOfMass.KILOGRAM, new RvTranslation("RvUnit.generic")),

	// the dimensionless units
	INT_GENERIC(Unitless.INTEGER, new RvTranslation("RvUnit.intGeneric")),
	SCALAR_GENERIC(Unitless.SCALAR, new RvTranslation("RvUnit.scalarGeneric")),
	SCALAR_FRACTION(Unitless.PERCENTAGE, new RvTranslation("RvUnit.NONE.fraction")),
	PERCENTAGE_SIMPLE(Unitless.PERCENTAGE_INT, new RvTranslation("RvUnit.NONE.percent")),

	;
	@NotNull
	private IRvUnit m_unit;
	/** number of decimals used when printing values */
	protected int m_iNumDecimals = 2;

	/** The title in the GUI */
	@NotNull
	private final RvTranslation m_tTitle;

	Measurable(@NotNull IRvUnit unit, @NotNull RvTranslation tTitle) {
		m_unit = Objects.requireNonNull(unit);
		m_tTitle = Objects.requireNonNull(tTitle);
	}

	public IRvUnit getCurrent() {
		return m_unit;
	}

	protected void setNumDecimals(int iNumDecimals) {
		m_iNumDecimals = iNumDecimals;
	}

	public int getNumDecimals() {
		return m_iNumDecimals;
	}

	public String title() {
		return m_tTitle.toString();
	}

	public DimensionUniverse getDimension() {
		return m_unit.getDimension();
	}

	/** @return false if illegal unit */
	public boolean setUnit(@Nullable IRvUnit unit, boolean bInformWorld) {
		// Rejects null and any unit whose dimension differs from the current one, such as a
		// surface unit on LENGTH_GENERIC, so a constant's dimension never changes after
		// construction.
		if (unit == null || !m_unit.getDimension().equals(unit.getDimension())) {
			return false;
		}
		m_unit = unit;
		// The broadcast comes after the assignment, so anything reacting to it through getCurrent
		// sees the new unit.
		if (bInformWorld) {
			RvUtilUnits.broadcastUnitChanged(this);
		}
		return true;
	}

	/** @return the unit corresponding to a shortlabel, the current unit if no such unit */
	@NotNull
	IRvUnit findUnitByShortName(@Nullable String string) {
		IRvUnit res = null;
		if (string != null) {
			res = getDimension().findUnitByShortName(string);
		}
		// Falls back to the current unit when the string is null or matches no short name, so the
		// result is never null.
		return res == null ? getCurrent() : res;
	}

	public String prettyPrint(Number value, boolean bShowUnits) {
		if (bShowUnits) {
			return getCurrent().prettyPrint(value, getNumDecimals(), 1);
		}
		// Uses the same decimal count as the unit-bearing path, only dropping the unit label.
		return IRvUnit.prettyPrintNumberOnly(value, getNumDecimals(), 1);
	}

}
