/*
 * Keeps a working copy of a site structure node while m_nodeSource holds the saved state it was
 * read from. The copy constructors load data from a source and remember it, setDirty compares the
 * copy with that source, save writes the copy back into it (creating one on first save), and
 * discardChanges reloads from it. Property edits come through setValueDirect, which converts
 * altitudes, adjusts the altitude range, asks the user before changing the map image, and applies
 * calibration by moving handpicked locators. Several structural mutators throw
 * UnsupportedOperationException, so the copy cannot change transforms, metadata or its DE
 * membership.
 */
package app.site;

import app.appstate.RvAppState;
import app.de.RvDENode;
import app.project.RvProject;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.JOptionPane;

import org.jogamp.vecmath.Point2d;

import pov.RvLocator;

import properties.IProperty;

import rv3D.Nullable;

import tuples.Matrices;
import tuples.Points;

import util.HyperPath;
import util.RvTranslation;
import util.gen.DoubleRange;
import util.gen.RvUtil;
import util.georef.RvMapGeoRef;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;
import util.units.DimensionUniverse;
import util.units.RvMeasurement;
import util.units.UnitOfLength;

/**
 * It represents a RvSiteStructureNode editable (i.e. with a copy of another one, discarding changes then applying is easy).
 * 
 */

public class RvEditableSiteStructureNode extends RvSiteStructureNode {

  /**
   * Saved node that this copy is compared against and written back into. It is null for nodes
   * built fresh, and then every setDirty call reports dirty until save creates a source.
   */
  @Nullable
  protected RvSiteStructureNode m_nodeSource;

  /**
   * Contruct an empty node.
   */
  RvEditableSiteStructureNode() {
    super();
  }

  /**
   * Create a node with the given geographical reference and name.
   * 
   * @param structure Owner site structure
   * @param name Node name
   * @param georef Georeference of the node
   */
  RvEditableSiteStructureNode(final RvSiteStructure structure, final String name, final RvMapGeoRef georef) {
    super(structure, name, georef);
    m_nodeSource = null;
  }

  /**
   * Construct by reading the given site structure node.
   * 
   * @param nodeSource Source node that will be copied to this node
   */
  RvEditableSiteStructureNode(RvSiteStructureNode nodeSource) {
    super();
    // The argument's static type is RvSiteStructureNode, so this calls the inherited
    // overwriteFrom, not the overload below. The source is stored afterwards as the reference for
    // dirty checks.
    this.overwriteFrom(nodeSource);
    m_nodeSource = nodeSource;
  }

  /**
   * Construct by reading node information from an editable site structure node.
   * 
   * @param source Editable source node that will be copied to this node
   */
  RvEditableSiteStructureNode(RvEditableSiteStructureNode source) {
    // After this, both editable copies share the same source reference, so saving either one
    // writes into the same source object.
    this();
    overwriteFrom(source);
  }

  /**
   * Copies the node data through the base overwrite, then takes over the other copy's source
   * reference rather than making the other copy the source.
   */
  public void overwriteFrom(RvEditableSiteStructureNode source) {
    super.overwriteFrom(source);
    m_nodeSource = source.m_nodeSource;
  }

  @Override
  public boolean setDirty() {
    // With no source there is nothing to compare against, so the node counts as dirty; otherwise
    // dirty means not equivalentTo the source.
    m_bDirty = m_nodeSource == null ? true : !this.equivalentTo(m_nodeSource);
    return m_bDirty;
  }

  /**
   * Metadata removal, raw transforms, centre moves, relative transforms and removal from the DE
   * are all rejected on the editable copy.
   */
  @Override
  public void removeMetadata(String key, boolean bFireEvent) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void setTransformationMatrix_DUM(final Matrices.Mat4f mtxInnerToProject) {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean setCenter_raw(float x, float y, float z, boolean bInformWorld) {
    throw new UnsupportedOperationException();
  }

  @Override
  public Matrices.Mat4f applyRelativeTransform(Matrices.Mat4d mtx, RvConfigurationManager cfg, boolean bInvert, boolean bFireEvent, boolean bChangeOrientation) {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean removeFromDE() {
    throw new UnsupportedOperationException();
  }

  @Override
  protected void setDefaultAltitudeInDataSystem(double val, boolean bFireEvents) {
    // The range is widened first so the new default altitude lies within min..max before the base
    // setter stores it.
    updateAltitudeRange(val);
    super.setDefaultAltitudeInDataSystem(val, bFireEvents);
  }

  /**
   * Extends only the bound that val passes, because of the else-if. For example, range 0..50 with
   * val 80 becomes 0..80, while val 20 changes nothing.
   */
  private void updateAltitudeRange(double val) {
    DoubleRange range = m_mainGeoRef.getAltitudeRange();
    if (range.max() < val) {
      range.max(val);
    } else if (range.min() > val) {
      range.min(val);
    }
  }

  /**
   * Sets the lower bound and, if the reference altitude is below it, raises the default to match:
   * min 10 with ref 5 sets the default to 10. It calls super directly, so updateAltitudeRange is
   * skipped.
   */
  public void setMinAltitudeInDataSystem(double val, boolean bFireEvents) {
    m_mainGeoRef.setMinAltitudeRange(val);
    if (m_mainGeoRef.getAltiRef() < val) {
      super.setDefaultAltitudeInDataSystem(val, bFireEvents);
    }
  }

  /**
   * Mirror of the minimum case: max 40 with ref 60 lowers the default to 40.
   */
  public void setMaxAltitudeInDataSystem(double val, boolean bFireEvents) {
    m_mainGeoRef.setMaxAltitudeRange(val);
    if (m_mainGeoRef.getAltiRef() > val) {
      super.setDefaultAltitudeInDataSystem(val, bFireEvents);
    }
  }

  /**
   * This override and those down to setParent only delegate to the base implementation.
   */
  @Override
  public void setCurrentAltitudeInDataSystem(double val, boolean bFireEvents) {
    super.setCurrentAltitudeInDataSystem(val, bFireEvents);
  }

  @Override
  public boolean setDateModified(Date aDate) {
    return super.setDateModified(aDate);
  }

  @Override
  public void addStructureVectorName(String name) {
    super.addStructureVectorName(name);
  }

  @Override
  public void setStructureVectorNames(ArrayList<String> names) {
    super.setStructureVectorNames(names);
  }

  @Override
  public void setUserName(String name, boolean bFireEvent) {
    super.setUserName(name, bFireEvent);
  }

  @Override
  public void restorePointsGeoRef() {
    super.restorePointsGeoRef();
  }

  @Override
  public boolean removeChild_DUM(RvDENode child) {
    return super.removeChild_DUM(child);
  }

  @Override
  public void removeChildren_DUM() {
    super.removeChildren_DUM();
  }

  @Override
  public void setFilename(String val) {
    super.setFilename(val);
  }

  @Override
  public boolean setFolderName(String val) {
    return super.setFolderName(val);
  }

  @Override
  public boolean setParent(RvSiteStructureNode node) {
    return super.setParent(node);
  }

  /**
   * Properties that are not SiteStructureNodeProperty go straight to the base and only refresh the
   * dirty flag. Node properties return false on a wrong type or dimension, and also on unhandled
   * cases after logging. Otherwise the method notifies through compileAndInformWorld and returns
   * the dirty state.
   */
  @Override
  public boolean setValueDirect(IProperty prop, Object newValue, boolean bInformWorld) {
    RvSiteStructureNode.SiteStructureNodeProperty propNode = prop.as(SiteStructureNodeProperty.class);
    if (propNode == null) {
      super.setValueDirect(prop, newValue, bInformWorld);
      return setDirty();
    }

    // Read before any change so that the final notification can report the previous value.
    Object oldValue = getValue(prop);
    Object oldMaxAlt = null;
    Object oldMinAlt = null;
    Object oldRefAlt = null;

    boolean altitudeRangeUpdated = false;
    switch (propNode) {
      case DEFAULT_ALTITUDE:
      case MINIMAL_ALTITUDE:
      case MAXIMAL_ALTITUDE:
        if (newValue instanceof RvMeasurement<?>) {
          RvMeasurement<?> measurement = (RvMeasurement<?>) newValue;
          if (measurement.is(DimensionUniverse.LENGTH)) {
            altitudeRangeUpdated = true;
            // All three altitudes are read first because setting one can move another, for example
            // a minimum above the reference raises the default. Listeners then get all three
            // events with their old values.
            oldRefAlt = getValue(SiteStructureNodeProperty.DEFAULT_ALTITUDE);
            oldMinAlt = getValue(SiteStructureNodeProperty.MINIMAL_ALTITUDE);
            oldMaxAlt = getValue(SiteStructureNodeProperty.MAXIMAL_ALTITUDE);
            // The value is converted to metres before GUItoProvider maps it into the data system
            // the setters use; 150 cm becomes 1.5 before that mapping.
            double altiInMotorData = (GUItoProvider((((RvMeasurement<?>) newValue).convertTo(UnitOfLength.METRE).doubleValue())));
            switch (propNode) {
              case DEFAULT_ALTITUDE:
                setDefaultAltitudeInDataSystem(altiInMotorData, bInformWorld);
                break;
              case MINIMAL_ALTITUDE:
                setMinAltitudeInDataSystem(altiInMotorData, bInformWorld);
                break;
              case MAXIMAL_ALTITUDE:
                setMaxAltitudeInDataSystem(altiInMotorData, bInformWorld);
                break;
            }
          } else {
            return false;
          }
        } else {
          return false;
        }
        break;
      case CURRENT_ALTITUDE:
        if (newValue instanceof RvMeasurement<?>) {
          RvMeasurement<?> measurement = (RvMeasurement<?>) newValue;
          if (measurement.is(DimensionUniverse.LENGTH)) {
            // altitudeRangeUpdated stays false here, so only the notification from
            // compileAndInformWorld fires for this property.
            double altiInMotorData = (GUItoProvider((((RvMeasurement<?>) newValue).convertTo(UnitOfLength.METRE).doubleValue())));
            setCurrentAltitudeInDataSystem(altiInMotorData, bInformWorld);
          } else {
            return false;
          }
        } else {
          return false;
        }
        break;
      case IMAGE_PATH:
        // Accepts HyperPath, String or Path. Any other type leaves path null, and that null still
        // reaches setPathMapImage.
        Path path = null;
        if (newValue instanceof HyperPath) {
          HyperPath hp = (HyperPath) newValue;
          path = hp.getPath();
        } else if (newValue instanceof String) {
          HyperPath hp = new HyperPath((String) newValue, Path.class);
          path = hp.getPath();
        } else if (newValue instanceof Path) {
          path = (Path) newValue;
        }

        // With no previous image no dialog is shown and result stays -1. The third argument to
        // setPathMapImage is true unless the user answered Yes, and the same test below clears the
        // handpick flags.
        int result = -1;
        if (!RvUtil.isNullOrEmpty(m_mainGeoRef.getPathMapImage())) {
          final String title = RvTranslation.getString("RvSiteStructureNode.ttc.resetCalibrationOnImageChange.title");
          final String notif = RvTranslation.getString("RvSiteStructureNode.ttc.resetCalibrationOnImageChange");
          result = JOptionPane.showConfirmDialog(RvAppState.getCurrent().getApplicationFrame(), notif, title, JOptionPane.YES_NO_OPTION);
        }

        m_mainGeoRef.setPathMapImage(path, this, result != JOptionPane.YES_OPTION);

        // All four calibration coordinates are announced with null old values, because the image
        // change can alter them.
        dispatchPropertyChange(SiteStructureNodeProperty.PIXEL_COORD_ONE, null);
        dispatchPropertyChange(SiteStructureNodeProperty.PIXEL_COORD_TWO, null);
        dispatchPropertyChange(SiteStructureNodeProperty.MOTOR_COORD_ONE, null);
        dispatchPropertyChange(SiteStructureNodeProperty.MOTOR_COORD_TWO, null);
        if (result != JOptionPane.YES_OPTION) {
          // the calibration is reset, so locators are no longer handpicked
          forAllPOVNodes(pov -> {
            RvLocator loc = null;
            // Only locators that are RvEditableLocator are un-handpicked; other locators are left
            // as they are.
            if ((loc = pov.locator()) instanceof RvEditableLocator) {
              RvEditableLocator editableLoc = (RvEditableLocator) loc;
              editableLoc.setHandpick(false);
            }
            return true;
          });
        }
        setDirty(true);
        break;

      case MOTOR_COORD_ONE:
        // Values that are not Point3d are ignored without error, but the method still notifies and
        // returns the dirty state. Motor points are narrowed to float, and pixel points keep only
        // x and y.
        if (newValue instanceof Points.Point3d) {
          m_mainGeoRef.setCurrentMotorCoord(new Points.Point3f((Points.Point3d) newValue));
        }
        break;
      case PIXEL_COORD_ONE:
        if (newValue instanceof Points.Point3d) {
          m_mainGeoRef.setCurrentPixCoord(new Points.Point2f(((Points.Point3d) newValue).xf(), ((Points.Point3d) newValue).yf()));
        }
        break;
      case MOTOR_COORD_TWO:
        if (newValue instanceof Points.Point3d) {
          m_mainGeoRef.setCurrentMotorCoord2(new Points.Point3f((Points.Point3d) newValue));
        }
        break;
      case PIXEL_COORD_TWO:
        if (newValue instanceof Points.Point3d) {
          m_mainGeoRef.setCurrentPixCoord2(new Points.Point2f(((Points.Point3d) newValue).xf(), ((Points.Point3d) newValue).yf()));
        }
        break;
      case RECALC:
        calcAltitudes(true);
        setDirty();
        // Setting this makes the three altitude events fire, but their old values stay null
        // because they were not captured in this branch.
        altitudeRangeUpdated = true;
        break;
      case RESTORE:
        restorePointsGeoRef();
        break;
      case APPLY:
        // Applies the calibration without rewriting the site structure XML file.
        applyCalibrationPointsModification(false);
        refreshPreview();
        setDirty(true);
        break;
      default:
        Rvlog.logger.error("Unhandled " + getClass().getSimpleName() + ".setValue(" + prop + ")");
        return false;
    }
    compileAndInformWorld(prop, oldValue, bInformWorld);
    if (altitudeRangeUpdated) {
      dispatchPropertyChange(SiteStructureNodeProperty.DEFAULT_ALTITUDE, oldRefAlt);
      dispatchPropertyChange(SiteStructureNodeProperty.MINIMAL_ALTITUDE, oldMinAlt);
      dispatchPropertyChange(SiteStructureNodeProperty.MAXIMAL_ALTITUDE, oldMaxAlt);
    }
    return setDirty();
  }

  @Override
  protected RvSiteStructurePov addLocatorChild(RvLocator loc) {
    return super.addLocatorChild(loc);
  }

  @Override
  public boolean save() {
    // we copy all modification with a new source node
    if (m_nodeSource == null) {
      // The first save creates the source as a plain node copied from this one. Later saves
      // overwrite the existing source in place, so every copy sharing it sees the change. The
      // method returns true in both cases.
      m_nodeSource = new RvSiteStructureNode(this);
    } else {
      m_nodeSource.overwriteFrom(this);
    }
    setDirty(false);
    return true;
  }

  /**
   * Overwrite this structure node with source tree one.
   * 
   * @return True if the overwrite succeeded, false otherwise
   */
  public boolean discardChanges() {
    // Returns true even when there is no source to restore from; that case is only logged.
    if (m_nodeSource == null) {
      Rvlog.logger.error("Cannot discard changes for: " + name());
    } else {
      // The inherited overwrite is used here, so m_nodeSource keeps pointing at the same source.
      overwriteFrom(m_nodeSource);
      setDirty(false);
    }
    return true;
  }

  /**
   * Apply modifications to the related site structure xml file.
   * 
   * @param overWriteXML whether the site structure xml file is rewritten after a backup
   * @return true if success
   */
  private boolean applyCalibrationPointsModification(boolean overWriteXML) {
    if (m_mainGeoRef == null) {
      return false;
    }

    // apply modification to the current geoRef
    m_mainGeoRef.applyCurrentCalibrationDatas();
    // Runs after the calibration data is applied, so the pixel-to-world conversion of the locators
    // uses the new calibration.
    moveHandpickedLocators();

    if (!overWriteXML) {
      return true;
    }
    // The XML is rewritten only if the backup file was created first; otherwise the method logs
    // and returns false.
    if (structure().createBackupSiteStructureFile(true)) {
      return structure().rewriteGeoMapXml(m_mainGeoRef);
    } else {
      Rvlog.logger.error("Cannot change the current calibration data because we cannot create a backup file !");
      return false;
    }
  }

  /**
   * Update, move, handpicked locators to current position
   */
  private void moveHandpickedLocators() {
    List<RvEditableLocator> locsHandpicked = new ArrayList<>();
    StringBuilder locNames = new StringBuilder();
    for (RvLocator loc : locators()) {
      // Each locator's high-resolution version is cast to RvEditableLocator. Handpicked ones are
      // collected, and their names are joined one per line for the dialog.
      RvEditableLocator locUHD = (RvEditableLocator) loc.getPreferHighResoVersion();
      if (locUHD.isHandpicked()) {
        locsHandpicked.add(locUHD);
        locNames.append("- " + locUHD.getName() + "\n");
      }
    }

    // No dialog appears when nothing is handpicked. Any answer other than Yes leaves every locator
    // where it is.
    if (locsHandpicked.size() > 0) {
      final String notif = RvTranslation.getString("RvSiteStructureNode.ttc.updateHandpickedStations", locNames.toString());
      int result = JOptionPane.showConfirmDialog(RvAppState.getCurrent().getApplicationFrame(), notif,
          RvTranslation.getString("RvSiteStructureNode.ttc.updateHandpickedStations.title"), JOptionPane.YES_NO_OPTION);
      if (result != JOptionPane.YES_OPTION) {
        return;
      }

      for (RvEditableLocator locToMove : locsHandpicked) {
        Point2d pixelPos = locToMove.getPixelCoords();
        Points.Point3d convertedPos = mainGeoRef().getCoordinates(pixelPos.getX(), pixelPos.getY());

        // Falls back to 1.7 when the node has no related project. With altiRef 100 and tripod 1.7,
        // the new Y is 101.7, with Y taken as the height axis.
        double tripod = 1.7;
        RvProject project = this.getRelatedProject();
        if (project != null) {
          tripod = project.getTripodHeight().doubleValue();
        }

        convertedPos.setY(mainGeoRef().getAltiRef() + tripod);
        locToMove.setCenter(convertedPos);
      }
    }
  }
}
