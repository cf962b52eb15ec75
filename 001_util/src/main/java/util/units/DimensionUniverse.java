package util.units;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import properties.TypeField;

import rv3D.NotNull;
import rv3D.Nullable;

public enum DimensionUniverse {
    /**
     * The first measurable listed is the generic one; getGenericMeasurable depends on this order,
     * which the LinkedHashSet preserves.
     */
    LENGTH(UnitOfLength.class, Measurable.LENGTH_GENERIC, Measurable.PIPE_DIAM, Measurable.LENGTH_SMALL) {

        @Override
        public UnitOfLength getDefault() {
            return UnitOfLength.PIVOT;
        }
    },

    SURFACE(UnitOfSurface.class, Measurable.SURFACE_GENERIC) {

        @Override
        public UnitOfSurface getDefault() {
            return UnitOfSurface.PIVOT;
        }
    },

    VOLUME(UnitOfVolume.class, Measurable.VOLUME_GENERIC) {
        @Override
        public UnitOfVolume getDefault() {
            return UnitOfVolume.PIVOT;
        }
    },

    ANGLE(UnitOfAngle.class, Measurable.ANGLE_GENERIC) {

        @Override
        public UnitOfAngle getDefault() {
            return UnitOfAngle.PIVOT;
        }
    },

    TIME(UnitOfTime.class, Measurable.TIME_GENERIC) {

        @Override
        public UnitOfTime getDefault() {
            return UnitOfTime.PIVOT;
        }
    },

    MASS(UnitOfMass.class, Measurable.MASS_GENERIC) {

        @Override
        public UnitOfMass getDefault() {
            return UnitOfMass.PIVOT;
        }
    },

    /**
     * The percent default is the integer percentage unit, not the pivot.
     */
    PERCENT(Unitless.class, Measurable.PERCENTAGE_SIMPLE) {

        @Override
        public IRvUnit getDefault() {
            return Unitless.PERCENTAGE_INT;
        }
    },

    NONE(Unitless.class, Measurable.SCALAR_GENERIC, Measurable.SCALAR_FRACTION, Measurable.INT_GENERIC) {

        @Override
        public Unitless getDefault() {
            return Unitless.SCALAR;
        }
    };
    /**
     * Order of magnitude of a unit, relative to the default unit.
     * <p>
     * Good examples:
     * <li>
     * <ul>Millimeter versus inch</ul>
     * <ul>Milliliter versus ounce</ul>
     */
    public enum MagnitudeOrder {
        /**
         * Meaning truly a lot smaller than 1, so that we have at least 3 zeroes after the comma, without adding decimals...
         */
        SMALL(0.001d),
        /**
         * Meaning more or less 1. But it still allows a bit smaller and a bit bigger.
         */
        MEDIUM(1.0d),
        /**
         * Meaning something large enough for general cases
         */
        LARGE(1000.0d);

        ;

        protected double m_fMagnitude;

        public double getMagnitude() {
            return m_fMagnitude;
        }

        /**
         * The magnitudes are compared against relativeToDefault in getClosestUnit.
         */
        MagnitudeOrder(double fMagnitude) {
            m_fMagnitude = fMagnitude;
        }

    }

    @NotNull
    private final Set<Measurable> m_vMeasurables;

    final Class<? extends IRvUnit> m_clsUnit;

    DimensionUniverse(Class<? extends IRvUnit> clsUnit, Measurable... measureables) {
        this.m_clsUnit = clsUnit;

        m_vMeasurables = new LinkedHashSet<>();
        // An empty list is rejected because getGenericMeasurable calls next() on the set
        // unconditionally.
        if (measureables.length == 0) {
            throw new IllegalArgumentException("DimensionUniverse must have at least 1 (generic) measureable!");
        }
        for (Measurable m : measureables) {
            if (m == null) {
                throw new IllegalArgumentException("DimensionUniverse cannot add null measureable!");
            }

            // Duplicate measurables collapse into one, and the first position is kept.
            m_vMeasurables.add(m);
        }
    }

    /**
     * @return all units of this dimension, i.e. the constants of the unit enum
     */
    @Nullable
    public IRvUnit[] getUnits() {
        // This is null if the unit class is not an enum.
        return m_clsUnit.getEnumConstants();
    }

    /**
     * Using a typed method will ensure we always get whatever should be there, no checks needed outside.
     *
     * @return The default unit of this dimension
     */
    public abstract IRvUnit getDefault();

    /**
     * @return The Class of reference for operator == based tests
     */
    public Class<? extends IRvUnit> getUnitClass() {
        return m_clsUnit;
    }

    /**
     * @param unit The unit to test
     * @return true if the unit belongs to this dimension
     */
    public boolean isCompatibleType(IRvUnit unit) {
        // The dimension is compared by identity, which is fine for enum constants. A null unit
        // throws NullPointerException.
        if (unit.getDimension() == this) {
            return true;
        }
        return false;
    }

    /**
     * A specific measurable is meant to cover a generic domain, like length, and specific ones like pipe diameter.
     * Specific kinds MUST have the same internal pivot-unit as the logical domain even if application wants millimeterDefault
     * <br>
     *
     * @return The first measurable, there is always at least 1.
     */
    @NotNull
    public Measurable getGenericMeasurable() {
        return getMeasurables().iterator().next();
    }

    /**
     * @return the current unit of the generic measurable
     */
    public IRvUnit getCurrentGeneric() {
        return getGenericMeasurable().getCurrent();
    }

    /**
     * @return The measurables of this dimension
     */
    @NotNull
    public Set<Measurable> getMeasurables() {
        return m_vMeasurables;
    }

    protected void setNumDecimals(Measurable m, Integer iNumDecimals) {
        if (iNumDecimals == null) {
            iNumDecimals = RvUtilUnits.s_defaultDecimalPlaces;
        }
        if (m == null) {
            RvUtilUnits.setNumDecimalDefault(iNumDecimals);
        } else {
            m.setNumDecimals(iNumDecimals);
        }
    }


    /**
     * Given a string like 12.34mm, get back matching properties
     * <p>
     * Lenient means that this unit CAN accept a missing decimal unit, like 12.34 for mm.
     * The current unit is tried first, then every other unit. If nothing matched strictly, we retry leniently.
     * </p>
     *
     * @param string The text to interpret
     */
    public RvMeasurement<IRvUnit> interpretString(String string, boolean bLenient) {

        // first try the generic strategy, from this call. That is the most efficient way and ensures minimum number of conversions
        RvMeasurement<IRvUnit> m = getGenericMeasurable().getCurrent().interpretString(string, bLenient);
        // A match in the current unit takes priority, so an ambiguous suffix resolves to the
        // current unit.
        if (m != null)
            return m;

        // vector of every other unit, till someone returns a valid value
        for (IRvUnit unit : getUnits()) {
            m = unit.interpretString(string, bLenient);

            if (m != null)
                return m;
        }

        // The strict pass runs first across all units before any lenient attempt. The lenient pass
        // ends the recursion.
        if (bLenient) {
            return null;
        } else {
            return interpretString(string, true);
        }
    }

    /**
     * Make THIS measurable point to the given unit. For that measurable ONLY!
     *
     * @param mable
     * @param unit  The new unit to use
     * @return the OLD unit if success, or NULL if we could not do it....
     */
    @Nullable
    protected IRvUnit setCurrent(@NotNull Measurable mable, @Nullable IRvUnit unit) {
        IRvUnit unitOld = mable.getCurrent();
        // The changed flag is computed by identity before the unit is set, and the old unit is
        // captured first so it can be returned.
        boolean bChanged = unitOld != unit;
        if (!mable.setUnit(unit, bChanged)) {
            return null;
        }
        return unitOld;
    }

    /**
     * Convenience shortcut that allows to avoid working with units directly, no need to use and get the unit. Important: ONLY use this if you want the current unit.
     *
     * @param eMagnitudes The magnitude (big versus small)
     * @param type        The field type, gives the dimension and the measurable
     * @return The unit that fits best.
     */
    static IRvUnit getActualUnits(MagnitudeOrder eMagnitudes, TypeField type) {
        DimensionUniverse unitType = type.getDimension();
        return unitType.getClosestUnit(eMagnitudes, type.getMeasurable());
    }

    public IRvUnit getClosestUnit(MagnitudeOrder magOrder, Measurable eMable) {
        return getClosestUnit(magOrder, eMable, null);
    }

    /**
     * Convenience shortcut that allows to avoid working with units directly, no need to use and get the unit.
     *
     * @param magOrder   The magnitude (big versus small)
     * @param eMable     The measurable, its current unit system is used if no unit system is given
     * @param unitSystem The unit system, or null
     * @return The first unit of the system that is at least as large as the magnitude, else the last unit.
     */
    public IRvUnit getClosestUnit(MagnitudeOrder magOrder, Measurable eMable, IRvUnit.UnitSystem unitSystem) {
        if (unitSystem == null) {
            // A null unit system is taken from the measurable's current unit, so eMable must not
            // be null in that case.
            unitSystem = eMable.getCurrent().getSystem();
        }
        IRvUnit[] aUnits = getUnits();
        for (IRvUnit val : getUnits()) {
            // Units with no system (NA) qualify under every system. The units are checked in enum
            // order, so that order must run from small to large for the first match to be the
            // closest.
            if ((val.getSystem() == unitSystem) || (val.getSystem() == IRvUnit.UnitSystem.NA)) {
                double dScale = val.relativeToDefault();
                if (dScale >= magOrder.getMagnitude()) {
                    return val;
                }
            }

        }

        // If no unit reaches the magnitude, the last enum constant is returned, even if it belongs
        // to another system.
        return aUnits[aUnits.length - 1];
    }

    /**
     * Find the unit whose short name occurs in the given string. For percentage units, a trailing percent suffix maps to PERCENTAGE_INT.
     */
    public IRvUnit findUnitByShortName(String string) {
        IRvUnit[] vUnits = this.getUnits();
        if (Arrays.stream(vUnits).anyMatch(u -> Unitless.PERCENTAGE.equals(u) || Unitless.PERCENTAGE_INT.equals(u))) {
            // The percent suffix is checked with endsWith before the contains loop, so "%"
            // resolves to PERCENTAGE_INT even if PERCENTAGE's short name also appears in the text.
            if (string.endsWith(Unitless.PERCENTAGE_INT.shortTranslatedName())) {
                return Unitless.PERCENTAGE_INT;
            }
        }
        IRvUnit found = null;
        for (IRvUnit unit : vUnits) {
            // The longest short name contained in the text wins, so "5 km" is not read in "m".
            String name = unit.shortTranslatedName();
            if (string.contains(name) && (found == null || name.length() > found.shortTranslatedName().length())) {
                found = unit;
            }
        }
        return found;
    }


}
