/*
 * Keeps an editable working copy of a source RvLocator: construction copies the source's state in,
 * edits change only the copy, save() pushes them back and discardChanges() reverts, while
 * setDirty() compares the copy against the source. The properties it exposes are fixed in CSV
 * column order, and getValue resolves editable values, then metadata, then inherited values,
 * falling back to an empty string. convertCsvProps reads one CSV row back into the object. publish
 * moves or copies the locator folder to a new root, and convert turns an unconverted locator into
 * a raw one, either through panorama conversion or through a virtual POI station.
 */
package app.site;

import app.de.RvDEBase;

import converter.pano.PanoConverter;

import demolition.RvVirtualStationBuilder;

import io.LocSourceType;
import io.util.TableCSV;

import java.awt.Color;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import notifications.IRvNotifProgress;

import org.jogamp.vecmath.Point2d;

import pov.RvLocator;
import pov.StationType;
import pov.panoramic.ErrorCodes;
import pov.panoramic.RvProjector;
import pov.panoramic.RvUtilPano;

import properties.IProperty;
import properties.TypeField;

import resource.RvDepthBuffer;

import rv3D.NotNull;
import rv3D.Nullable;

import tasks.RvTask;

import tuples.Matrices;
import tuples.Tuple3;

import util.RvNonTranslation;
import util.RvUtilFile;
import util.components.RvPointPanel;
import util.gen.RvUtil;
import util.gen.RvUtilDate;
import util.images.IRvFileExt;
import util.logging.Rvlog;
import util.orga.RvMessageManager;

/**
 * {@link RvLocator} whose properties can be edited and written into a CSV
 */
public class RvEditableLocator extends RvLocator {

    /**
     * Wraps a fresh default RvLocator as the source, so the editable copy starts from default
     * values.
     */
    public RvEditableLocator() {
        this(new RvLocator());
    }

    /**
     * Throws NullPointerException on a null source. The source is held by reference, so save,
     * discardChanges and load all act on that same object; the list built below sets the column
     * order used by getAllPropertiesStream.
     */
    public RvEditableLocator(@NotNull RvLocator source) {
        m_source = Objects.requireNonNull(source);
        overwriteFrom(source);
        //PROPERTIES TO WRITE IN CSV : ORDER MATTERS
        propsToCsv = new ArrayList<>();
        propsToCsv.add(RvLocator.LocatorProperty.LOC_ID);
        propsToCsv.add(RvDEBase.BaseProperty.NAME);
        propsToCsv.add(RvLocator.LocatorProperty.LOC_STATUS);

        // values() follows declaration order, so reordering the enum constants reorders the CSV
        // columns.
        propsToCsv.addAll(Arrays.asList(EditableLocatorProperty.values()));

        propsToCsv.add(RvDEBase.BaseProperty.COMMENT);

        propsToCsv.addAll(Arrays.asList(LocatorMetaProperty.values()));

        checkStatus();
    }

    /**
     * If the path cannot be set as the locator file on either this object or its source, it is
     * kept as a UHD source file instead; otherwise the source is loaded from it and its state
     * copied in. checkStatus runs again because this() ran it before any path was known.
     */
    public RvEditableLocator(@NotNull Path locSource) {
        this();
        if (!setPathLocFile(locSource, false)) {
            setSourceUHD(locSource);
        } else {
            load(null);
        }
        checkStatus();
    }

    /**
     * Loads into the source, not into this object, then copies the source's state over this one,
     * so unsaved edits are replaced; on failure this object is left as it was.
     */
    @Override
    public boolean load(RvMessageManager msgmgr) {
        if (m_source.load(msgmgr)) {
            overwriteFrom(m_source);
            return true;
        } else {
            return false;
        }
    }

    /**
     * The source is set only if this object's own setter succeeded; if the source's setter then
     * fails, this object has already taken the new path and false is returned.
     */
    @Override
    public boolean setPathLocFile(@Nullable Path pathLocFile, boolean bCreatePack) {
        if (!super.setPathLocFile(pathLocFile, bCreatePack) || !m_source.setPathLocFile(pathLocFile, bCreatePack)) {
            return false;
        }
        return true;
    }

    /**
     * Two editable locators are equal only if the inherited comparison holds and both wrap the
     * very same source instance, compared by identity rather than by equals.
     */
    @Override
    public boolean equals(Object obj) {
        if (!super.equals(obj)) {
            return false;
        }
        if (obj instanceof RvEditableLocator other) {
            if (m_source == other.m_source) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), m_source);
    }

    //////
    //SAVING MODIFICATIONS
    //////

    /**
     * Copies the changes made on <code>this RvLocator</code> into its source locator
     */
    public boolean save() {
        // Copies in the opposite direction from the constructor; it returns true in every case.
        m_source.overwriteFrom(this);
        return true;
    }

    /**
     * All modifications made inside <code>this RvLocator</code> are canceled by overwriting it
     * with its source locator
     */
    public boolean discardChanges() {
        overwriteFrom(m_source);
        return true;
    }

    //////
    //SOURCE COLUMN
    //////
    /**
     * This implementation tries to :
     * - read the editable properties
     * - read the metadata properties
     * - read the POV properties
     * - return ""
     */
    @Override
    public Object getValue(IProperty prop) {
        // An EditableLocatorProperty whose lookup yields null, such as PATH with no file set,
        // still falls through to the metadata and inherited lookups before the empty-string
        // default.
        EditableLocatorProperty propLocator = prop.as(EditableLocatorProperty.class);
        Object result = null;

        if (propLocator != null) {
            result = findInInnerProps(propLocator);
        }

        if (result == null) {
            LocatorMetaProperty propMeta = prop.as(LocatorMetaProperty.class);
            if (propMeta != null) {
                result = findInInnerMeta(propMeta);
            }
        }

        if (result == null) {
            result = super.getValue(prop);
        }

        if (result == null) {
            result = "";
        }
        return result;
    }

    private Object findInInnerProps(EditableLocatorProperty propCsv) {
        switch (propCsv) {
            case TYPE : {
                // UHD is tested first, so a locator that is both UHD and POI reports "UHD"; any
                // locator that is neither reports "SCAN".
                return isUHD() ? "UHD" : isPOI() ? "POI" : "SCAN";
            }
            case PATH :
            case FILENAME :
            case EXTENSION : {
                // An unconverted locator has no locator file yet, so the path parts come from its
                // UHD source file. For a file named st1 with an extension inside folder /data,
                // PATH gives /data and FILENAME gives st1.
                Path fullPath = (getStatus() == RvLocator.PublicationStatus.UNCONVERTED)
                    ? getSourceUHD() : getPathLocFile();
                    return (fullPath == null)
                        ? null
                        : (propCsv == EditableLocatorProperty.PATH)
                            ? fullPath.getParent()
                            : (
                                (propCsv == EditableLocatorProperty.FILENAME)
                                ? IRvFileExt.removeExt(fullPath.getFileName()).toString()
                                : (
                                    (propCsv == EditableLocatorProperty.EXTENSION)
                                    ? IRvFileExt.RvFileExt.getExtension(fullPath).toString()
                                    : null
                                )
                            );
            }
            case LEVEL : {
                return this.getParent().name();
            }
            case X :
            case Y :
            case Z : {
                // The position is the translation column of the depth-to-data matrix after
                // motorInOutToRealInOut, so m03, m13 and m23 give X, Y and Z.
                Matrices.Mat4d mtx = RvTransformations.motorInOutToRealInOut(this.matDepthToData());
                return (
                    propCsv == EditableLocatorProperty.X
                    ? mtx.m03
                    : (
                        propCsv == EditableLocatorProperty.Y
                        ? mtx.m13
                        : (
                            propCsv == EditableLocatorProperty.Z
                            ? mtx.m23 : null
                        )
                    )
                );
            }
            case NORTH_ANGLE : {
                // The stored rotation is in radians and is reported as a percentage; any locator
                // that is not UHD reports 0.
                return isUHD()
                    ? RvUtilPano.radiansToPercent(imageDeltaRotation())
                    : 0.;
            }
            case LINKED_LOCATOR : {
                RvLocator partner = this.getPartner();
                return (partner == null) ? null : partner.id();
            }
            case COLOR : {
                Color rgba = getFillcolor();
                // Writes lowercase hex without alpha: red (255, 0, 0) gives "#ff0000", which
                // convertProp reads back with Color.decode.
                String hex = String.format("#%02x%02x%02x", rgba.getRed(), rgba.getGreen(), rgba.getBlue());
                return hex;
            }
            case HANDPICKED : {
                // Gives "true" or "false", the form that Boolean.parseBoolean reads back in
                // convertProp.
                return String.format("%b", m_handpicked);
            }
            case PIXEL_X : {
                // Gives a rounded long when pixel coordinates exist, else an empty string;
                // setHandpick and setCenter can clear them.
                return m_pixelCoords!=null?Math.round(m_pixelCoords.x):"";
            }
            case PIXEL_Y : {
                return m_pixelCoords!=null?Math.round(m_pixelCoords.y):"";
            }
            case PRODUCER_NAME:{
                return getProducerName();
            }
            default : return null;
        }
    }
    /**
     * Maps each metadata enum constant to its metadata key; SURVEY_NAME and SCANNER_MODEL use
     * camel-case keys, and the others use the dotted form of their alias.
     */
    private Object findInInnerMeta(LocatorMetaProperty propCsv) {
        switch(propCsv){
            case SURVEY_NAME: {
                return getMetadata("SurveyName");
            }
            case EDF_PALIER: {
                return getMetadata("EDF.PALIER");
            }
            case EDF_CNPE: {
                return getMetadata("EDF.CNPE");
            }
            case EDF_TRANCHE: {
                return getMetadata("EDF.TRANCHE");
            }
            case EDF_BATIMENT: {
                return getMetadata("EDF.BATIMENT");
            }
            case EDF_PLANCHER: {
                return getMetadata("EDF.PLANCHER");
            }
            case EDF_LOCAL: {
                return getMetadata("EDF.LOCAL");
            }
            case EDF_INDEX: {
                return getMetadata("EDF.INDEX");
            }
            case EDF_NIVEAU: {
                return getMetadata("EDF.NIVEAU");
            }
            case EDF_DED: {
                return getMetadata("EDF.DED");
            }
            case EDF_DATESCAN: {
                return getMetadata("EDF.DATESCAN");
            }
            case SCANNER_MODEL: {
                return getMetadata("ScannerModel");
            }
            default : return null;
        }
    }

    /**
     * Any caller that lists all properties, CSV writing included, sees only propsToCsv, in its
     * constructor order.
     */
    @Override
    public Stream<IProperty> getAllPropertiesStream() {
        return propsToCsv.stream();
    }

    /**
     * Walks the row column by column, driven by the header size. A column that convertProp handles
     * is first set there and then set again by the generic setters, with bInformWorld false. An
     * unknown column name is logged and skipped without stopping the row.
     */
    public void convertCsvProps(List<String> header, TableCSV table, int row) {
        for(int col = 0; col < header.size(); col++) {
                String propName = header.get(col);
                String sVal = table.getValue(row, col);
                //SPECIAL PROPERTIES THAT NEED TO BE CONVERTED
                convertProp(propName, sVal);
            IProperty.setPropertyOrMeta(this, propName, sVal);
            IProperty prop = IProperty.find(propName, this);
            if (prop == null) {
                Rvlog.logger.error("Can't find CSV property '" + propName
                    + "' for POV " + this.name());
            } else {
                this.setValue(prop, sVal, false);
            }
        }
    }

    private void convertProp(String propName, String sVal) {
        // An empty cell skips only the special conversion; the generic setters in convertCsvProps
        // still receive the empty string.
        if ("".equals(sVal)) { return; }
        switch (propName) {
            case "PIXEL_X" :{
                // Setting one pixel axis keeps the other, or 0 if none: with no coordinates,
                // PIXEL_X "12.5" gives (12.5, 0), then PIXEL_Y "7" gives (12.5, 7). A HANDPICKED
                // column read after these clears them, but in propsToCsv order it comes first.
                this.setPixelCoords(Double.parseDouble(sVal), (m_pixelCoords!=null?m_pixelCoords.y:0.));
                break;
            }
            case "PIXEL_Y" :{
                this.setPixelCoords((m_pixelCoords!=null?m_pixelCoords.x:0.), Double.parseDouble(sVal));
                break;
            }
            case "COLOR" : {
                this.setFillcolor(Color.decode(sVal));
                return;
            }
            case "NORTH_ANGLE" : {
                if (isUHD()) {
                    //accept a comma as decimal separator
                    sVal = sVal.replace(',', '.');
                    this.setImageDeltaRotation(
                        (RvUtilPano.percentToRadians(Double.parseDouble(sVal))),
                        true
                    );
                }
                return;
            }
            case "HANDPICKED" : {
                this.setHandpick(Boolean.parseBoolean(sVal));
                return;
            }
            // Here SURVEY_NAME and SCANNER_MODEL are matched by enum name, but the other metadata
            // columns only by their dotted alias; a header like EDF_PALIER reaches the default
            // branch.
            case "SURVEY_NAME" : {
                this.addMetadata("SurveyName", sVal, false);
                return;
            }
            case "SCANNER_MODEL" : {
                this.addMetadata("ScannerModel", sVal, false);
                return;
            }
            case "EDF.PALIER" : {
                this.addMetadata("EDF.PALIER", sVal, false);
                return;
            }
            case "EDF.CNPE" : {
                this.addMetadata("EDF.CNPE", sVal, false);
                return;
            }
            case "EDF.TRANCHE" : {
                this.addMetadata("EDF.TRANCHE", sVal, false);
                return;
            }
            case "EDF.BATIMENT" : {
                this.addMetadata("EDF.BATIMENT", sVal, false);
                return;
            }
            case "EDF.PLANCHER" : {
                this.addMetadata("EDF.PLANCHER", sVal, false);
                return;
            }
            case "EDF.LOCAL" : {
                this.addMetadata("EDF.LOCAL", sVal, false);
                return;
            }
            case "EDF.INDEX" : {
                this.addMetadata("EDF.INDEX", sVal, false);
                return;
            }
            case "EDF.NIVEAU" : {
                this.addMetadata("EDF.NIVEAU", sVal, false);
                return;
            }
            case "EDF.DED" : {
                this.addMetadata("EDF.DED", sVal, false);
                return;
            }
            case "EDF.DATESCAN" : {
                this.addMetadata("EDF.DATESCAN", sVal, false);
                // Also stores SurveyDate, reformatted from the compact yyyyMMdd form to
                // dd/MM/yyyy.
                this.addMetadata("SurveyDate", RvUtilDate.getDateToFormat(sVal, "yyyyMMdd", "dd/MM/yyyy"), false);
                return;
            }
            case "PRODUCER_NAME" : {
                this.setProducerName(sVal);
                return;
            }

            default :
            return;
        }
    }

    /**
     * Every change of handpick state drops the pixel coordinates, so they must be set after it.
     */
    public void setHandpick(boolean handpick) {
        m_handpicked = handpick;
        m_pixelCoords = null;
    }
    private void setPixelCoords(double px1, double px2) {
        m_pixelCoords = new Point2d(px1, px2);
    }
    /**
     * Assigns directly, without recomputing the dirty flag.
     */
    public void setStatus(PublicationStatus status) { m_status = status; }



    //////
    //CREATION
    //////

    public static RvEditableLocator createLocatorIncomplete(String sName) {
        return createLocatorIncomplete(sName, 0);
    }
    /**
     * Builds a UHD locator that has only a pseudo path and is marked UNCONVERTED, so convert()
     * will later process it; the one-argument form uses id 0.
     */
    public static RvEditableLocator createLocatorIncomplete(String sName, int id) {
        RvEditableLocator loc = new RvEditableLocator(new RvLocator(sName));
        loc.setSourceType(LocSourceType.UHD);
        loc.setStationType(StationType.UHD);
        loc.setId(id);
        loc.setIncompletePseudoPath();
        loc.setStatus(PublicationStatus.UNCONVERTED);
        return loc;
    }

    public boolean publish(IRvNotifProgress notif, Path pathLocRootDest) {
        // Patch locators count as published without moving any files.
        if (statusIs(PublicationStatus.PATCH)) {
            return true;
        }

        // A locator open in a view must not have its folder moved, so it is copied instead, and
        // the warning goes to both the log and the notifier.
        boolean bCopy = RvSiteStructure.isOpenInView(this);
        if (bCopy) {
            String sWarn = String.format(
                "Station '%s' cannot be migrated while it is currently being viewed.%nA copy will be made instead.",
                this
            );
            Rvlog.logger.warn(sWarn);
            notif.addWarning(sWarn);
        }

        Path pathLocRootSrc = getPathRootDir();
        // Fails when there is no source root or when the destination is the source itself, which
        // would make the move or copy pointless.
        if (RvUtil.isNullOrEmpty(pathLocRootSrc) || pathLocRootDest.equals(pathLocRootSrc)) {
            return false;
        }

        Rvlog.logger.info(
            "Migrating raw locator from:\n[RAW] " + pathLocRootSrc + "\n[PUBLISHED] " + pathLocRootDest
        );


        // The old file name is kept so the copied locator file can be found under the new root.
        Path pathLocOld = getPathLocFile();
        // The root is switched before the files are transferred and set back if the transfer
        // fails.
        if (!setPathLocRoot(pathLocRootDest)) {
            return false;
        }

        boolean bSuccess = false;
        // Only a LOC_RAW locator that is not in view is moved; every other case copies, which
        // leaves the source folder in place.
        if (!bCopy && statusIs(PublicationStatus.LOC_RAW)) {
            if (RvUtilFile.moveFolder(pathLocRootSrc.toFile(), pathLocRootDest.toFile(), true)) {
                bSuccess = true;
            }
        } else {
            if (RvUtilFile.copyFolder(pathLocRootSrc.toFile(), pathLocRootDest.toFile(), true)) {
                bSuccess = true;
            }
        }

        if (!bSuccess) {
            // On failure the old locator root is restored so the object still points to the
            // untouched source files.
            setPathLocRoot(pathLocRootSrc);
        } else {
            /*copy loc*/
            Path locFileCopied = pathLocRootDest.resolve(pathLocOld.getFileName());
            // The locator is rewritten at its new path; if that path differs from the copied
            // old-named file, the copy is deleted so one locator file remains.
            RvUtilFile.ensureBackupExists(locFileCopied.toFile(), true);
            if (
                writeFile(true)
                && !locFileCopied.equals(getPathLocFile())
            ) {
                RvUtilFile.deleteFile(locFileCopied);
            }
            /*reload loc to be consistent with new path*/
            load(null, getRelatedProject(), null);
            setStatus(RvLocator.PublicationStatus.PUBLISHED);
            setDirty(false);
        }
        return bSuccess;
    }

    public boolean convert(RvEditableSiteStructurePov sspov, RvTask task) {
        // Locators that are already published, converted or raw, and external ones, need no work
        // and count as success; only UNCONVERTED ones go on.
        if (statusIs(PublicationStatus.PUBLISHED, PublicationStatus.DE, PublicationStatus.LOC_RAW)
            || isExternal()
        ) {
            return true;
        }
        if (!statusIs(PublicationStatus.UNCONVERTED)) {
            task.getNotif().fail("Locator "+this+" must be unconverted to convert to raw.");
            return false;
        }
        if (sspov == null) {
            task.getNotif().fail("Parent Pov of "+this+" can't be undefined.");
            return false;
        }

        // UHD and PANO sources go through the panorama converter and POI through writePOI; any
        // other source type fails without a notifier message.
        switch(this.getSourceType()) {
            case UHD :
            case PANO : {
                if (!PanoConverter.convertUHD(this, sspov, task)) {
                    return false;
                }
                break;
            }
            case POI : {
                if (!writePOI(task)) {
                    return false;
                }
                break;
            }
            default : {
                return false;
            }
        }
        // Marks dirty, saves into the source and rewrites the project's locator CSV. The pack
        // resources are then dropped and reloaded from the source so the pack matches the
        // converted files.
        setDirty(true);
        if (!this.save()
            || !getRelatedProject().writeLocsCSV(task.getNotif())
        ) {
            return false;
        }
        m_packResources = null;
        this.load(null);
        this.setDirty(false);
        this.getOrCreatePack();
        return true;
    }
    private boolean writePOI(RvTask task) {
        task.getNotif().addMessage("Converting POI", new RvNonTranslation("POI "+this.name()+" is being created in the DE"));
        // Builds an 8K virtual station from the photo-to-data matrix, with the comment, hyperlink
        // and zenith set, and passes a projection result with SUCCESS and null parts.
        RvVirtualStationBuilder vsb = RvVirtualStationBuilder.create(this.getRelatedProject(),
                    this.matPhotoToData(), LocSourceType.POI,
                    RvDepthBuffer.ImageSize._8K, this.name(), false, true);
        vsb.setComment(this.comments()).setHyperlink(this.getHyperPath().toString()).setZenith(true);
        RvProjector.ProjectionResult projection =  new RvProjector.ProjectionResult(null, null, null, ErrorCodes.SUCCESS);
        /* Write virtual files */
        boolean success = vsb.createVirtualLocator(projection, null, task.getNotif(), false);
        // The locator path is taken from the builder even on failure; only on success does the
        // status become DE.
        setPathLocFile(vsb.getlocatorFilePath());
        if (success) {
            task.getNotif().addMessage("Converting POI", new RvNonTranslation("POI "+this.name()+"Has been converted"));
            setStatus(PublicationStatus.DE);
        } else {
            task.getNotif().addError(new RvNonTranslation("An error happend, the POI could not be converted"));
        }
        return success;
    }

    public static RvEditableLocator createIncompletePanoLoc() {
        // Unlike createLocatorIncomplete, this creates the pack at once.
        RvEditableLocator loc = new RvEditableLocator();
        loc.getOrCreatePack(false);
        return loc;
    }

    @Override
    public boolean isHandpicked() { return m_handpicked; }
    public Point2d getPixelCoords() { return m_pixelCoords; }
    @Override
    public boolean setCenter(@Nullable Tuple3 pos) {
        return setCenter(pos, false);
    }
    @Override
    public boolean setCenter(@Nullable Tuple3 pos, boolean resetHandpick) {
        // With resetHandpick, a Tuple3dHandpicked stores its x and y as pixel coordinates and
        // returns true without moving the center or marking dirty; any other position clears the
        // pixel coordinates and sets the center. Without resetHandpick the handpick state is kept.
        if (resetHandpick) {
            this.setHandpick(
                pos instanceof RvPointPanel.Tuple3dHandpicked
            );
            if (this.isHandpicked()) {
                setPixelCoords(pos.xd(), pos.yd());
                return true;
            } else {
                m_pixelCoords = null;
            }
        }
        setDirty(true);
        return super.setCenter(pos);
    }

    @Override
    public boolean setValue(IProperty prop, Object newValue, boolean bInformWorld) {
        // The result of the inherited setter is ignored; the return value is the recomputed dirty
        // state.
        super.setValue(prop, newValue, bInformWorld);
        return setDirty();
    }

    @Override
    public boolean setDirty() {
        // Dirty means differing from the source through equivalentTo; a missing source counts as
        // dirty.
        m_bDirty = (
            (m_source == null)  //if loaded, m_source should be non-null
            ? true
            : !equivalentTo(m_source)
        );
        return m_bDirty;
    }

    //////
    //FIELDS
    //////


    @NotNull
    final RvLocator m_source;

    /**
     * Whether the center was picked by hand.
     */
    private boolean m_handpicked = false;

    /**
     * Focused pixel coordinates
     */
    private Point2d m_pixelCoords;

    /**
     * Column order for CSV writing, fixed once in the constructor.
     */
    private List<IProperty> propsToCsv;



    //////
    //ENUMS
    //////

    public enum LocatorMetaProperty implements IProperty {
        @Scriptable(aliases = "SURVEY_NAME", providerClass = RvLocator.class)
        SURVEY_NAME(TypeField.STRING),
        @Scriptable(aliases = "EDF.PALIER", providerClass = RvLocator.class)
        EDF_PALIER(TypeField.STRING),
        @Scriptable(aliases = "EDF.CNPE", providerClass = RvLocator.class)
        EDF_CNPE(TypeField.STRING),
        @Scriptable(aliases = "EDF.TRANCHE", providerClass = RvLocator.class)
        EDF_TRANCHE(TypeField.STRING),
        @Scriptable(aliases = "EDF.BATIMENT", providerClass = RvLocator.class)
        EDF_BATIMENT(TypeField.STRING),
        @Scriptable(aliases = "EDF.PLANCHER", providerClass = RvLocator.class)
        EDF_PLANCHER(TypeField.STRING),
        @Scriptable(aliases = "EDF.LOCAL", providerClass = RvLocator.class)
        EDF_LOCAL(TypeField.STRING),
        @Scriptable(aliases = "EDF.INDEX", providerClass = RvLocator.class)
        EDF_INDEX(TypeField.INTEGER),
        @Scriptable(aliases = "EDF.NIVEAU", providerClass = RvLocator.class)
        EDF_NIVEAU(TypeField.STRING),
        @Scriptable(aliases = "EDF.DED", providerClass = RvLocator.class)
        EDF_DED(TypeField.STRING),
        @Scriptable(aliases = "EDF.DATESCAN", providerClass = RvLocator.class)
        EDF_DATESCAN(TypeField.STRING),
        @Scriptable(aliases = "SCANNER_MODEL", providerClass = RvLocator.class)
        SCANNER_MODEL(TypeField.STRING);


        private TypeField m_typeField;
        LocatorMetaProperty(TypeField typeField) { m_typeField = typeField; }

        @Override
        public TypeField getTypeField() {
            return m_typeField;
        }
    }

    /**
     * Editable columns whose values findInInnerProps computes and convertProp parses back.
     */
    public enum EditableLocatorProperty implements IProperty {
        @Scriptable(aliases = "TYPE", providerClass = RvEditableLocator.class)
        TYPE(TypeField.STRING),
        @Scriptable(aliases = "PATH", providerClass = RvEditableLocator.class)
        PATH(TypeField.PATH),
        @Scriptable(aliases = "FILENAME", providerClass = RvEditableLocator.class)
        FILENAME(TypeField.STRING),
        @Scriptable(aliases = "EXTENSION", providerClass = RvEditableLocator.class)
        EXTENSION(TypeField.STRING),
        @Scriptable(aliases = "LEVEL", providerClass = RvEditableLocator.class)
        LEVEL(TypeField.STRING),
        @Scriptable(aliases = "X", providerClass = RvEditableLocator.class)
        X(TypeField.POSITION),
        @Scriptable(aliases = "Y", providerClass = RvEditableLocator.class)
        Y(TypeField.POSITION),
        @Scriptable(aliases = "Z", providerClass = RvEditableLocator.class)
        Z(TypeField.POSITION),
        @Scriptable(aliases = "NORTH_ANGLE", providerClass = RvEditableLocator.class)
        NORTH_ANGLE(TypeField.PERCENTAGE),
        @Scriptable(aliases = "LINKED_LOCATOR", providerClass = RvEditableLocator.class)
        LINKED_LOCATOR(TypeField.INTEGER),
        @Scriptable(aliases = "COLOR", providerClass = RvEditableLocator.class)
        COLOR(TypeField.STRING),
        @Scriptable(aliases = "HANDPICKED", providerClass = RvEditableLocator.class)
        HANDPICKED(TypeField.BOOLEAN),
        @Scriptable(aliases = "PIXEL_X", providerClass = RvEditableLocator.class)
        PIXEL_X(TypeField.POSITION),
        @Scriptable(aliases = "PIXEL_Y", providerClass = RvEditableLocator.class)
        PIXEL_Y(TypeField.POSITION),
        @Scriptable(aliases = "PRODUCER_NAME", providerClass = RvLocator.class)
        PRODUCER_NAME(TypeField.STRING)
        ;

        private static final String VERSION = "1.0.2 (21/11/2025)";

        private TypeField m_typeField;
        EditableLocatorProperty(TypeField typeField) { m_typeField = typeField; }

        @Override
        public TypeField getTypeField() {
            return m_typeField;
        }

        public static String getVersionToString() {
            return "Version : " + VERSION;
        }
    }
}
