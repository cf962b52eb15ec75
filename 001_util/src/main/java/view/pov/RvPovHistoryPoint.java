package view.pov;

import java.util.Objects;

import pov.LocImageType;
import pov.RvLocator;

import rv3D.NotNull;
import rv3D.Nullable;

import tuples.Points;

import util.logging.Rvlog;

/**
 * A simple class to keep information of a certain POV but not an object RvPointOfView
 */
public record RvPovHistoryPoint(@NotNull RvLocator locator, @NotNull Points.Point3d pointInSight,
                                LocImageType askedType, @NotNull Double fov,
                                @NotNull RvPanelPointOfView parent) {

    public void setPointInSight(Points.Point3d pointAt) {
        // The point is mutated in place, not replaced, because a record component cannot be
        // reassigned.
        pointInSight.set(pointAt);
    }

    public RvPovHistoryPoint(@NotNull RvPanelPointOfView parent, @NotNull RvLocator locator,
                             @NotNull Double fov, LocImageType aType) {
        // The point in sight starts as a new default point, and only the locator is checked for
        // null here.
        this(Objects.requireNonNull(locator, "locator must be present to create a history point"), new Points.Point3d(), aType, fov,
                parent);
        // Index 1 of the stack is the caller of this constructor; it is used only for the debug
        // trace.
        StackTraceElement stackTraceElement = (new Throwable()).getStackTrace()[1];
        Rvlog.logger.debug("created " + this + " from " + stackTraceElement.getMethodName());
    }

    @Override
    public String toString() {
        return "history point in " + parent.customName() + " : " + locator.name();
    }

    @Nullable
    public String name() {
        if (locator != null) {
            return locator.name();
        } else {
            return null;
        }
    }

    @Override
    public int hashCode() {
        // Equality accepts equivalent or partner locators, whose own hash codes may differ, so a
        // single constant keeps the hash consistent with equals.
        return 0;
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof RvPovHistoryPoint hp) {
            return equalsHP(hp);
        } else {
            return false;
        }
    }

    /**
     * equivalence of POVs
     */
    public boolean equalsHP(RvPovHistoryPoint other) {
        if (other == null) return false;

        // The constructor rejects a null locator, so this branch only matters for points made
        // through the canonical record constructor.
        if (this.locator == null) {
            if (other.locator == null) {
                return true;
            } else {
                return false;
            }
        } else {
            // equivalence of locators, true if locators are equivalent or one of them is partner of the other
            return this.locator.equivalentOrPartner(other.locator);
        }
    }
}
