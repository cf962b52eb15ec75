/*
 * Groups deviation maps into square texture containers of CONTAINER_SIZE pixels and names each
 * container "map_" plus a running index. Maps too large for one container each get a container of
 * their own at the origin. The remaining maps, plus a placeholder "no info" map, are packed by
 * SkylineBinPack pass after pass until none remain, and each pass that places something becomes a
 * new container. Three maps hold the shared state: container name to placed maps, map to container
 * name, and container name to a textured appearance pointing at that container's PNG in the
 * texture folder. createTexturesInFolder then renders and saves one image per container, and
 * getTextureInfo returns a map's appearance and container size.
 */
package deviation;

import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.util.Pair;

import rv3D.NotNull;
import rv3D.Nullable;

import tuples.Points;

import util.gen.RvBoundingBox2D;
import util.gen.RvUtil;
import util.graphics.RvAppearanceDescriptor;
import util.graphics.RvColorHelper;
import util.images.ImageFileExt;
import util.images.RvUtilImage;
import util.logging.Rvlog;

/**
 * Packs deviation maps into texture containers
 */
public class RvDeviationMapContainer {

    /**
     * Width and height of each packing pass. A map wider or taller than this skips packing and
     * gets a container of its own.
     */
    public static final int             CONTAINER_SIZE      = 8192;
    public static final String         MAP_PREFIX          = "map_";

    /**
     * Name used for the special material that has no information
     */
    public static final String         MAP_SUFFIX_NO_INFO  = "noInfo";

    /**
     * Container name to the maps placed in it. For packed containers the list is in the order the
     * packer returned them.
     */
    private final Map<String, List<RvDeviationMap>> mapContainers;
    /**
     * Reverse lookup from a map to its container name, filled for every map placed by pack.
     */
    private final Map<RvDeviationMap, String> relatedContainers;
    /**
     * Container name to its textured appearance. The texture path stored here is also the file
     * that createTexturesInFolder writes to.
     */
    private final Map<String, RvAppearanceDescriptor> mapAppearanceInfos;

    /**
     * Always added to the packing input, so a container exists for it and getTextureInfo(null) can
     * resolve to it.
     */
    private final RvDeviationMap deviationMapNoInfo;

    /**
     * Shared by oversized and packed containers, so names stay unique across both kinds, e.g.
     * map_0 oversized, then map_1 and map_2 packed.
     */
    private int mapIndex = 0;
    private Path textureFolder;

    // ==========================================================================
    /**		 Constructor. */
    public RvDeviationMapContainer(@NotNull Collection<RvDeviationMap> deviationMaps,
                                   @NotNull Path textureFolder) {
        mapContainers = new HashMap<>();
        relatedContainers = new HashMap<>();
        mapAppearanceInfos = new HashMap<>();

        // Must exist before pack runs, because pack adds it to the rectangles to place.
        deviationMapNoInfo = RvDeviationMap.createDeviationMapNoInfo();

        pack(deviationMaps, textureFolder) ;
    }


    //========PRIVATE===========================================================

    private void pack(@NotNull Collection<RvDeviationMap> deviationMaps,
                      @NotNull Path textFolder) {
        this.textureFolder = textFolder;

        // ========GENERATE rectangles=============
        List<SkylineBinPack.SkylineBinPackRectangle> remainingRectangles = new ArrayList<>();
        for (RvDeviationMap deviationMap : deviationMaps) {
            int w = deviationMap.getWidth(true);
            int h = deviationMap.getHeight(true);

            // Oversized case: e.g. a 9000x100 map exceeds 8192 in width, so it goes alone at
            // (0,0). Its reported container size is later 9000x100, larger than CONTAINER_SIZE.
            if (w > RvDeviationMapContainer.CONTAINER_SIZE
                    || h > RvDeviationMapContainer.CONTAINER_SIZE) {
                String mapName = RvDeviationMapContainer.MAP_PREFIX + mapIndex;
                this.mapIndex++;

                // The position is set here because these maps never pass through
                // asListOfDeviationMaps, which sets it for packed maps.
                deviationMap.setStartPositionInContainer(0, 0);
                this.mapContainers.put(mapName, RvUtil.listOf(deviationMap));
                this.relatedContainers.put(deviationMap, mapName);

                // Texture file name is the container name plus the PNG extension, inside the
                // texture folder.
                Path texturePath = this.textureFolder.resolve(mapName + ImageFileExt.PNG);
                RvAppearanceDescriptor app = RvAppearanceDescriptor.
                        createTexturedAppearanceDescriptor(mapName, false,
                                texturePath.toString());
                this.mapAppearanceInfos.put(mapName, app);
            }
            else {
                remainingRectangles.add(
                        new SkylineBinPack.SkylineBinPackRectangle(w, h, deviationMap));
            }
        }

        // ========PACK rectangles=================
        remainingRectangles.add(new SkylineBinPack.SkylineBinPackRectangle(
                deviationMapNoInfo.getWidth(true) , deviationMapNoInfo.getHeight(true), deviationMapNoInfo));

        boolean bDone = false;
        // Each pass starts a new packer on whatever the previous pass could not fit. The loop ends
        // only when a pass leaves no remaining rectangles.
        while (!bDone) {
            SkylineBinPack p = new SkylineBinPack(CONTAINER_SIZE, CONTAINER_SIZE, remainingRectangles);

            // A container is named, and the index advanced, only when this pass placed at least
            // one rectangle.
            if (!RvUtil.isNullOrEmpty(p.getPackedRectangles())) {
                String mapName = RvDeviationMapContainer.MAP_PREFIX + mapIndex;
                this.mapIndex++;

                // Also writes each map's packed x,y into the map as its start position in the
                // container.
                List<RvDeviationMap> maps = asListOfDeviationMaps(p.getPackedRectangles());
                this.mapContainers.put(mapName, maps);

                // update associated map
                if (!RvUtil.isNullOrEmpty(maps)) {
                    for (RvDeviationMap map : maps) {
                        this.relatedContainers.put(map, mapName);
                    }
                }

                Path texturePath = this.textureFolder.resolve(mapName + ImageFileExt.PNG);
                RvAppearanceDescriptor app = RvAppearanceDescriptor.
                        createTexturedAppearanceDescriptor(mapName, false,
                                texturePath.toString());
                this.mapAppearanceInfos.put(mapName, app);
            }

            // update for next pack
            remainingRectangles = p.getRemainingRectangles();
            if (RvUtil.isNullOrEmpty(remainingRectangles)) {
                bDone = true;
            }
        }
    }


    // --------------------------------------------------------------------------
    /**
     * Get the appearance info according to the given map
     */
    private RvAppearanceDescriptor getAppearanceDescriptor(@NotNull RvDeviationMap deviationMap) {
        // Returns null when the map was never placed in a container.
        String materialName = this.relatedContainers.get(deviationMap);
        return materialName != null
                ? this.mapAppearanceInfos.get(materialName)
                : null;
    }


    // --------------------------------------------------------------------------
    /**
     * Get the container dimension related to a specific map
     */
    private Points.Point2i getContainerDimension(@NotNull RvDeviationMap deviationMap) {
        // If the map has no container, the name is null. HashMap.get(null) then finds nothing, so
        // the result is null.
        return this.getContainerDimension(this.relatedContainers.get(deviationMap));
    }


    // --------------------------------------------------------------------------
    /**
     * Get the container dimension related to a specific material name
     */
    private Points.Point2i getContainerDimension(@NotNull String materialName) {
        // Returns the extent actually used by the placed maps, not CONTAINER_SIZE, so textures are
        // cropped to their content.
        List<RvDeviationMap> relatedMaps = this.mapContainers.get(materialName);
        if (relatedMaps == null) {
            return null;
        }

        RvBoundingBox2D mapContainerBB = new RvBoundingBox2D();
        // Seeding the box with the origin measures the extent from (0,0). Each map then adds its
        // far corner, start plus size, with a missing start treated as 0. Example: 100x50 at (0,0)
        // and 30x80 at (100,0) give 130x80.
        mapContainerBB.add(0.0, 0.0);
        for (RvDeviationMap map : relatedMaps) {
            Points.Point2i startPos = map.getStartPositionInContainer();
            mapContainerBB.add(map.getWidth(true) + (startPos != null ? startPos.x : 0) ,
                               map.getHeight(true) + (startPos != null ? startPos.y : 0));
        }

        if (!RvBoundingBox2D.isValid(mapContainerBB)) {
            return null;
        }

        // Casting to int truncates any fractional length from the double-based box.
        return new Points.Point2i((int)mapContainerBB.lengthX(), (int)mapContainerBB.lengthY());
    }


    // --------------------------------------------------------------------------
    /**
     * Create the textures of each container in associated folder
     */
    public void createTexturesInFolder(double deviationTolerance, double deviationLimit) {
        // Walks one entry per container. Because this is a HashMap, the order in which images are
        // written is not fixed.
        for (Map.Entry<String, RvAppearanceDescriptor> entry : this.mapAppearanceInfos.entrySet()) {
            String materialName = entry.getKey();
            RvAppearanceDescriptor currentAppearance = entry.getValue();
            // The output file is the texture path recorded in the appearance when the container
            // was created.
            Path texturePath = currentAppearance.getTextureRootPath();

            List<RvDeviationMap> deviationMaps = this.mapContainers.get(materialName);
            if (deviationMaps == null) {
                continue;
            }

            // The image is sized to the used extent computed from the maps' start positions and
            // sizes.
            Points.Point2i containerDim = getContainerDimension(materialName);
            if (containerDim == null) {
                continue;
            }

            BufferedImage bimg = this.getContainerImage(deviationMaps, containerDim.x, containerDim.y,
                                                        deviationTolerance, deviationLimit);
            if (bimg == null) {
                continue;
            }

            // Written as PNG, which matches the extension used in the appearance's texture path.
            RvUtilImage.saveImage(bimg, texturePath.toFile(), ImageFileExt.PNG);
        }
    }


    // --------------------------------------------------------------------------
    /**
     * Create an image associated to the container from given information
     *
     * @param deviationMaps maps placed in the container
     * @param width container width
     * @param height container height
     *
     * @return the container image
     */
    private BufferedImage getContainerImage(@NotNull List<RvDeviationMap> deviationMaps,
                                            int width,
                                            int height,
                                            double deviationTolerance,
                                            double deviationLimit) {
        // A new TYPE_INT_RGB image starts all zero, so pixels that no map covers stay black.
        BufferedImage bimg = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);

        boolean bDebug = false ;
        int borderCol = RvColorHelper.RgbToInt(255, 0, 0);

        for (RvDeviationMap map : deviationMaps) {
            // pack sets a start position on every map it places, so this is expected to be
            // non-null here.
            Points.Point2i startPos = map.getStartPositionInContainer();

            // get associated image info
            BufferedImage bimThisMap = map.getDeviationImage(deviationTolerance, deviationLimit);
            if (bimThisMap == null) {
                continue ;
            }
            // Copies pixel by pixel, shifted by the start position. Pixels that would fall outside
            // the container are logged instead of written.
            for (int i = 0; i < bimThisMap.getWidth(); i++) {
                if (startPos.x + i < width) {
                    for (int j = 0; j < bimThisMap.getHeight(); j++) {
                        if (startPos.y + j < height) {
                            bimg.setRGB(startPos.x + i, startPos.y + j, bimThisMap.getRGB(i, j));
                        } else {
                            Rvlog.logger.error("out of bounds in container : startPos.y + iy = " + (startPos.y + j)
                                    + " and should be strictly less than " + height);
                        }
                    }
                } else {
                    Rvlog.logger.error("out of bounds in container : startPos.x + ix = " + (startPos.x + i)
                            + " and should be strictly less than " + width);
                }
            }
            if(bDebug) {
                //for debugging purpose : draw the border
                int borderX = startPos.x + 0 ;
                if ( borderX < width ) {
                    for (int j = 0; j < bimThisMap.getHeight(); j++) {
                        if ( (startPos.y + j) < height) {
                            bimg.setRGB(borderX, startPos.y + j, borderCol);
                        }
                    }
                }

                borderX = startPos.x + bimThisMap.getWidth() - 1 ;
                if ( borderX < width ) {
                    for (int j = 0; j < bimThisMap.getHeight(); j++) {
                        if ( (startPos.y + j) < height) {
                            bimg.setRGB(borderX, startPos.y + j, borderCol);
                        }
                    }
                }

                int borderY = startPos.y + 0 ;
                if ( borderY < height) {
                    for (int j = 0; j < bimThisMap.getWidth(); j++) {
                        if ( (startPos.x + j) < width ) {
                            bimg.setRGB(startPos.x + j, borderY, borderCol);
                        }
                    }
                }

                borderY = startPos.y + bimThisMap.getHeight() - 1 ;
                if ( borderY < height) {
                    for (int j = 0; j < bimThisMap.getWidth(); j++) {
                        if ( (startPos.x + j) < width ) {
                            bimg.setRGB(startPos.x + j, borderY, borderCol);
                        }
                    }
                }
            }
        }

        return bimg;
    }


    //==========STATIC===============================================================================

    // --------------------------------------------------------------------------
    /**
     * Collect the deviation maps of the packed rectangles and set their start position in the container
     *
     * @param rectangles List of packed rectangles
     */
    private static List<RvDeviationMap> asListOfDeviationMaps(List<SkylineBinPack.SkylineBinPackRectangle> rectangles) {
        List<RvDeviationMap> maps = new ArrayList<>();
        for (SkylineBinPack.SkylineBinPackRectangle rect : rectangles) {
            // The cast relies on pack having stored the map itself as each rectangle's userData.
            RvDeviationMap relatedMap = (RvDeviationMap)rect.userData;

            // This is the only place the packer's placement is written back into the maps.
            relatedMap.setStartPositionInContainer(rect.x, rect.y);

            maps.add(relatedMap);
        }

        return maps;
    }


    // --------------------------------------------------------------------------
    /**
     * Get information on the related tuple (appearance info and its container dimension)
     */
    public Pair<RvAppearanceDescriptor, Points.Point2i> getTextureInfo(@Nullable RvDeviationMap deviationMap) {
        // A null map is answered with the placeholder's container, which pack always creates.
        RvDeviationMap deviationMapToConsider = deviationMap != null ? deviationMap : deviationMapNoInfo;

        RvAppearanceDescriptor currentAppearance = this.getAppearanceDescriptor(deviationMapToConsider);

        // Either part of the pair can be null when the map was not placed in any container.
        return new Pair<>(currentAppearance, this.getContainerDimension(deviationMapToConsider));
    }

}
