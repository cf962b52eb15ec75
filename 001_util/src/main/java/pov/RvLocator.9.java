package pov;

import app.appstate.RvAppState;
import app.project.RvProject;
import app.project.RvProjectManager;

import cache.LocatorFileDataSource;
import cache.StreamSource;
import demolition.RvVirtualStationBuilder;

import event.RvContextMenuEvent;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.ref.WeakReference;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Scanner;
import notifications.RvNotificationsManager;

import octree.RvPointCloud;
import pov.panoramic.RvDemolisher;
import pov.panoramic.RvPanoResourcePack;
import resource.MSLDataSource;

import rv3D.NotNull;
import rv3D.Nullable;

import tuples.Matrices;
import tuples.Points;
import tuples.Tuple3;
import tuples.Vectors;
import util.RvTranslation;
import util.RvUtilFile;
import util.components.popup.IRvMenuItem;
import util.gen.RvUtil;
import util.geom.RvCartesianSystem;
import util.geom.RvMatrixTransformation;
import util.geom.RvUtilGeom;
import util.images.IRvFileExt;
import util.logging.Rvlog;
import util.picking.CanvasDimensions;
import util.picking.RvPickPointInfo;
import util.units.RvMeasurement;
import util.units.UnitOfAngle;

public class RvLocator extends RvPointCloud {
    public final static String IMAGE_ROTATION = "IMAGE ROTATION";
    public final static Path ROOT_INCOMPLETE = Paths.get("INCOMPLETE");
    @Nullable
    private WeakReference<RvDemolisher> m_currentDemolisher;
    @Nullable
    private Path m_pathLocFile;
    protected PublicationStatus m_status = PublicationStatus.UNKNOWN;
    @Nullable
    private RvAppState m_appState;

    /**
     * Where the locator's files lie relative to its project.
     */
    public static enum PublicationStatus {
        UNKNOWN,
        UNCONVERTED,
        LOC_EXTERNAL,
        LOC_RAW,
        DE,
        PATCH,
        PUBLISHED,
        PUBLISHING;

    }

    protected void writeDeltaRotationInLines(@NotNull List<String> vLines, boolean mixFullDS3dRotation, double newRotation) {
        int indexImageRotationLine = -1, indexPixelTypeLine = -1;
        String tmpSplit[], aLine;
        int i = 0;
        // The lines are replaced in place with set, which does not change the list's structure, so
        // the index i stays in step with the iterator.
        for (Iterator<String> iterator = vLines.iterator(); iterator.hasNext(); ) {
            aLine = iterator.next();

            // Lines without a "::" separator give a single token and are left as they are; only
            // the tag before the first "::" is matched.
            tmpSplit = aLine.split("::");
            if (tmpSplit.length > 1) {
                // the loc file stores the position and axes with X negated and Y/Z swapped
                switch (tmpSplit[0]) {
                    case "PIXEL TYPE" -> {
                        indexPixelTypeLine = i;
                    }
                    case IMAGE_ROTATION -> {
                        indexImageRotationLine = i;
                    }
                    case "SCANNER POSITION" -> {
                        if (mixFullDS3dRotation) vLines.set(i, "SCANNER POSITION:: " + (-position().x) + " " + position().z + " " + position().y);
                    }
                    case "SCANNER AXIS X" -> {
                        if (mixFullDS3dRotation) vLines.set(i, "SCANNER AXIS X:: " + (-axisX().x) + " " + axisX().z + " " + axisX().y);
                    }
                    case "SCANNER AXIS Y" -> {
                        // The file's Y axis line takes the locator's Z axis and its Z line takes
                        // the Y axis, matching the Y/Z swap applied to the position.
                        if (mixFullDS3dRotation) vLines.set(i, "SCANNER AXIS Y:: " + (-axisZ().x) + " " + axisZ().z + " " + axisZ().y);
                    }
                    case "SCANNER AXIS Z" -> {
                        if (mixFullDS3dRotation) vLines.set(i, "SCANNER AXIS Z:: " + (-axisY().x) + " " + axisY().z + " " + axisY().y);
                    }
                }
            }
            i++;
        }
        // With no existing rotation line, the new one is inserted just before the PIXEL TYPE line
        // so it keeps its place ahead of it; with no PIXEL TYPE line either, it is appended at the
        // end.
        if (indexImageRotationLine == -1) {
            if (indexPixelTypeLine == -1) {
                vLines.add(IMAGE_ROTATION + ":: " + newRotation);
            } else {
                vLines.add(indexPixelTypeLine, IMAGE_ROTATION + ":: " + newRotation);
            }
        } else {
            vLines.set(indexImageRotationLine, IMAGE_ROTATION + ":: " + newRotation);
        }

    }

    protected void writeLocLines(List<String> theLines) {
        File fileLoc = getPathLocFile().toFile();

        // FileWriter truncates the loc file before anything is written, so a failure part way
        // through leaves it incomplete; the error is only logged.
        try (PrintWriter outLocator = new PrintWriter(new FileWriter(fileLoc))) {
            for (String aLine : theLines) {
                outLocator.println(aLine);

            }
        } catch (IOException e) {
            Rvlog.logger.error("Error writing delta rotation to file:\n\t" + fileLoc + "\n" + Rvlog.toString(e));
        }
    }

    /**
     * Reads the loc file, patches the rotation line (and the pose lines when mixFullDS3dRotation
     * is set) in memory, then rewrites the whole file, so every other line is kept in its original
     * order.
     */
    public void overwriteDeltaRotationInFile(double theImageSystemNorth, boolean mixFullDS3dRotation) {
        List<String> vLines = readLocLines();
        writeDeltaRotationInLines(vLines, mixFullDS3dRotation, theImageSystemNorth);
        writeLocLines(vLines);
    }

    protected void parseLocString(String sLocFile) {
        try (Scanner sc = new Scanner(sLocFile)) {
            int linecounter = 0;
            while (sc.hasNextLine()) {
                setLocatorTag(new LocFileLine(sc.nextLine(), linecounter++));
            }
        }
    }

    @Nullable
    protected Path getPathFolderProjectRelative() {
        // Unconverted and external locators have no project-relative folder.
        if (statusIs(PublicationStatus.UNCONVERTED) || isExternal()) {
            return null;
        }
        // When no project-relative folder can be computed, the folder holding the loc file is
        // returned instead, or null if no loc file path is set.
        if ((siteStructurePov() == null) || (getRelatedProject() == null) || isExternal() || isVirtual()) {
            return RvUtil.defaultIfNull(getPathLocFile(), Path::getParent, null);

        }
        try {
            return getRelatedProject().getFullPathToDataFolder().relativize(getPathRootDir());
        } catch (IllegalArgumentException e) {
            Rvlog.logger.warn("Cannot relativize external path " + getPathRootDir());
            return null;
        }
    }

    /**
     * Computes the north angle of a direction.
     *
     * @param dirData direction in the data coordinate system
     * @return the negated spherical X angle of the direction in the image system
     */
    public double getNorthAngleFromDir(@NotNull Vectors.Vector3d dirData) {
        Vectors.Vector3d dirUHD = fromDataToImageSystem(dirData);
        Points.Point2d pickedPointSpherical = RvLocatorHelper.getSphericalCoordinates(dirUHD, Math.PI / 2, null);
        var fAngle = -pickedPointSpherical.x;

        return fAngle;
    }

    /**
     * @param obj a pick point info, or a tuple in common coordinates
     * @return whether the north angle was set
     */
    public boolean setNorthAngle(Object obj) {
        double fAngle;
        if (obj instanceof RvPickPointInfo ptInfo) {
            // Without a pick ray there is no clicked direction, so the call fails before any angle
            // is computed.
            if (ptInfo.getPickRay() == null) {
                Rvlog.logger.error("Null pick ray for north direction!");
                return false;
            }
            fAngle = getNorthAngleFromDir(ptInfo.getPickRay().clickedDirection);
        } else if (obj instanceof Tuple3) {
            Points.Point3d ptCommon = ((Tuple3) obj).toPoint3d();
            Points.Point3d ptData = RvProjectManager.getPoint(ptCommon, null, getRelatedProject());
            Points.Point3d ptEye = getCenter();
            Vectors.Vector3d vNorth = RvUtilGeom.vecteur(ptEye, ptData);
            fAngle = getNorthAngleFromDir(vNorth);
        } else {
            return false;
        }
        return setNorthAngle(fAngle);

    }

    public boolean setNorthAngle(double imageRotation) {
        // Only UHD locators take a north angle; any other locator returns false with no
        // notification.
        if (!isUHD()) {
            return false;
        }
        RvLocator locUHD = getPreferHighResoVersion();
        Matrices.Mat4d matUHD = locUHD.matDepthToData();
        double fAngleUHD = RvMatrixTransformation.getRotationAngle(matUHD, RvCartesianSystem.AxisIndex.V);

        // The stored rotation is the requested angle minus the V-axis rotation already held in the
        // UHD version's depth-to-data matrix, so only the delta around the vertical axis is saved.
        imageRotation = imageRotation - fAngleUHD;

        boolean bRes = setValue(LocatorProperty.IMAGE_ROTATION, imageRotation, true);
        if (bRes && m_appState != null) {
            m_appState.processChangeInApplication(RvAppState.OperationType.LOCATOR_MATRIX_MODIFIED, this);
        }
        // The tag text and the notification depend on a successful set; on failure m stays null
        // and is never dereferenced.
        RvMeasurement<?> m = bRes ? updateImageRotTag() : null;
        String sText = bRes ? RvTranslation.getString("ContextualMenuManager.ttc.pickedNorthDir", getName(), m.convertTo(UnitOfAngle.REV).prettyPrint(2)) : "Failed to set north direction";
        RvNotificationsManager.createNotif(sText, "UHD Rotation (ΔZ-Axis)", null);

        return bRes;
    }

    public RvMeasurement<?> updateImageRotTag() {
        DecimalFormat df6 = new DecimalFormat("#.######");
        var m = RvUtil.safeCastOrNull(getValue(LocatorProperty.IMAGE_ROTATION), RvMeasurement.class);
        // The angle is written in radians with up to six decimals; the comma is replaced so that
        // locales using a decimal comma still write a point, for example "1,570796" becomes
        // "1.570796".
        var dstr = df6.format(m.convertTo(UnitOfAngle.RADIAN));
        dstr = dstr.replace(",", ".");
        Update_Locator_Tag(IMAGE_ROTATION, dstr);
        return m;
    }

    public boolean isPacked() {
        if (hasPack() && getPack().isPacked()) {
            return true;
        } else {
            return false;
        }
    }

    public void refreshLocPath() {
        setPathLocFile(calcPathLocFile());
    }

    @Nullable
    public Path needsToMoveTo() {
        Path pathLocDest = calcPathLocFile();
        if (pathLocDest == null) {
            return null;
        }
        // PATH_EMPTY means the loc file is already at its computed destination, while null means
        // no destination could be computed.
        return pathLocDest.equals(getPathLocFile()) ? RvUtilFile.PATH_EMPTY : pathLocDest;
    }

    @Override
    public Object invoke(String name, String... params) {
        return null;
    }

    @Override
    public Collection<IRvMenuItem> getContextualMenuItems(RvContextMenuEvent e) {
        return null;
    }

    public boolean hasResourcesOrigZ(@NotNull LocImageType type) {
        return hasResourcesInDims(type, CanvasDimensions.Z, CanvasDimensions.ORIG);
    }

    public boolean hasResourcesInDims(@NotNull LocImageType type, CanvasDimensions... dimArray) {
        for (CanvasDimensions dim : dimArray) {
            if (!hasResource(type.setDim(dim))) {
                return false;
            }
        }
        return true;
    }

    public boolean isMSL() {
        Path mslFolder = getPathMslFolder();
        if (mslFolder == null || !RvUtilFile.isExistingDirectory(mslFolder)) return false;
        return true;
    }

    @Nullable
    public Path getPathMslFolder() {
        Path pathLocFile = getPathLocFile();
        if (pathLocFile == null) return null;
        Path pathLocRoot = pathLocFile.getParent();
        Path mslFolder = pathLocRoot.resolve("RES");
        return mslFolder;
    }

    @NotNull
    protected List<File> pathsToMSLs(@Nullable Path pathFolder) {
        if (pathFolder == null) {
            pathFolder = getPathMslFolder();
        }
        // Returns an empty list, never null, when the folder is absent; the extension searched
        // depends on whether this locator is UHD.
        if (!RvUtilFile.isExistingDirectory(pathFolder)) return new ArrayList<>();
        IRvFileExt.RvFileExt ext = RvLocatorResourcePack.getExtMSL(isUHD());
        List<File> vFiles = RvUtilFile.findFilesByExt(pathFolder.toFile(), ext, false);
        return vFiles;
    }

    @Nullable
    public Path getPathToFirstMSL(@Nullable Path pathFolder) {
        List<File> vFiles = pathsToMSLs(pathFolder);
        return vFiles.isEmpty() ? null : vFiles.get(0).toPath();
    }

    public String imageDirectory() {
        return "IMG";
    }

    @Nullable
    public Path pathImageSlices() {
        Path pathLocRoot = getPathRootDir();
        if (pathLocRoot == null) return null;
        return pathLocRoot.resolve("IMG");
    }

    public boolean hasSameName(String candidateName) {
        if (candidateName == null) return false;
        if (candidateName.equals(getPreferHighResoVersion().name()) || candidateName.equals(getPreferStandardVersion().name()))
            return true;
        return false;
    }

    @Nullable
    public StreamSource<LocImageType> createSourceSansProject() {
        @NotNull RvPanoResourcePack pack = getOrCreatePack();
        // An MSL file found in the RES folder takes priority; otherwise a locator-file source is
        // used only with a valid ID, and unconverted locators get no source.
        if (!statusIs(PublicationStatus.UNCONVERTED)) {
            Path pathMSL = getPathToFirstMSL(null);
            if (pathMSL != null)
                return MSLDataSource.createAndRead(pathMSL, pack);
        }
        if (!statusIs(PublicationStatus.UNCONVERTED) && hasValidID())
            return new LocatorFileDataSource(pack);
        return null;
    }

    public boolean isMyDemolisher(RvDemolisher demo) {
        if (m_currentDemolisher != null && m_currentDemolisher.refersTo(demo)) return true;
        return false;
    }

    public boolean idHasChanged() {
        int currId = id();
        // Builds a second locator from the stored loc file path to compare the file's ID with the
        // one held in memory.
        int locFileId = new RvLocator(m_pathLocFile).id();
        if (currId != locFileId) {
            return true;
        }
        return false;
    }

    public PublicationStatus checkStatus() {
        RvProject proj = getRelatedProject();
        return checkStatus(proj);
    }

    public PublicationStatus checkStatus(RvProject proj) {
        m_status = m_status == null ? PublicationStatus.UNKNOWN : m_status;
        Path locFile = getPathLocFile();
        Path rootDir = getPathRootDir();
        // A loc path under INCOMPLETE always counts as unconverted, whatever files exist.
        if (locFile != null && locFile.startsWith(ROOT_INCOMPLETE)) {
            m_status = PublicationStatus.UNCONVERTED;
        } else if (locFile != null && locFile.toFile().exists() || !getSourceUHD().toFile().exists()) {
            // With a project, the raw subfolder is tested before the data folder that contains it,
            // so raw locators are not reported as published. If none of the folders match, the
            // previous status is kept.
            if (proj != null) {
                if (rootDir.startsWith(proj.getFullPathToDataFolder().resolve(RvVirtualStationBuilder.BRUTS_SUBDIR))) {
                    m_status = PublicationStatus.LOC_RAW;
                } else if (rootDir.startsWith(proj.getFullPathToDataFolder())) {
                    m_status = PublicationStatus.PUBLISHED;
                } else if (rootDir.startsWith(proj.getWorkspaceFolder(true, RvVirtualStationBuilder.VIRTUAL_SUBDIR))) {
                    m_status = PublicationStatus.DE;
                } else if (rootDir.startsWith(proj.getWorkspaceFolder(true, RvDemolisher.PATCH_SUBDIR))) {
                    m_status = PublicationStatus.PATCH;
                }
            } else if (!statusIs(PublicationStatus.UNCONVERTED) && !isVirtual() && (proj == null || !rootDir.startsWith(proj.getPath()))) {
                m_status = PublicationStatus.LOC_EXTERNAL;
            }
        } else {
            m_status = PublicationStatus.UNCONVERTED;
        }

        return m_status;
    }

    public boolean isHandpicked() {
        return false;
    }

    /**
     * Non-UHD locators always count as positioned; UHD ones only when their center is not the origin.
     *
     * @return whether the locator has a real position
     */
    public boolean hasRealPosition() {
        if (!isUHD()) return true;
        // The center is compared exactly against the origin, so even a tiny nonzero offset counts
        // as a real position.
        if (new Points.Point3d(0., 0., 0.).distance(getCenter()) != 0) return true;
        return false;
    }
}
