/*
 * Maps header block types to the locator or base-object properties they fill, so a block's value
 * can be routed to a property; a null type and any type not listed give null.
 */
package app;

import app.de.RvDEBase;

import pov.RvLocator;

import properties.IProperty;
import properties.IRvPropertyProvider;

import rv3D.Nullable;

import util.indexation.BlockType;

public class MslNodeHelper {

  private MslNodeHelper() {
  }

  @Nullable
  public static IProperty blockToProp(@Nullable final BlockType eBlock,
      @Nullable final IRvPropertyProvider provider) {
    if (eBlock == null) {
      return null;
    }
    switch (eBlock) {

      case VERSION:
        return RvLocator.LocatorProperty.VERSIONDATE;
      case VERSION_SOFTWARE:
        return RvDEBase.BaseProperty.VERSION_SOFT;
      case NAME:
        return RvDEBase.BaseProperty.NAME;

      case DATE_CREATED:
        return RvLocator.LocatorProperty.DATECREATION;
      case DATE_SURVEY:
        return RvDEBase.BaseProperty.DATE_CREATED;
      case DATE_MODIFIED:
        // Shares VERSIONDATE with VERSION, so both block types fill the same property.
        return RvLocator.LocatorProperty.VERSIONDATE;

      case LOC_TYPE:
        return RvLocator.LocatorProperty.LOC_TYPE;
      case LOC_SOURCE:
        return RvLocator.LocatorProperty.LOC_SOURCE;
      case PRODUCER_NAME:
        return RvLocator.LocatorProperty.PRODUCERNAME;

      default:
        return null;
    }
  }

}
