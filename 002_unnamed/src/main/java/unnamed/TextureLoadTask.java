package unnamed;

import rv3D.NotNull;
import rv3D.Nullable;

import resource.ImageResource;
import resource.ImageResource.AcceptedMode;
import resource.ResourceManager;
import app.image.TextureData;
import resource.TextureResource;
import pov.LocImageType;
import pov.panoramic.PanoramicPovBranchGroup;
import pov.panoramic.RvPanoResourcePack;
import settings.RvGraphicalSettings;
import tasks.RvPanelFade;
import util.picking.CanvasDimensions;
import view.pov.RvPovHistoryPoint;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import org.jogamp.java3d.Texture;

/**
 * Loading stage of the rendering process.
 **/
class TextureLoadTask {

    @NotNull
    private final PanoramicPovBranchGroup renderer;
    boolean logEnabled;
    final LocImageType textureKey;
    final LocImageType imageKey;
    @NotNull
    final LocImageType tileKey;
    @NotNull final LocImageType originalKey;
    final String label;
    private CompletableFuture<Void> pipeline;
    private final RvPanoResourcePack context;
    @NotNull private final LocImageType source;
    private final long startTime;
    private final String logPrefix;
    private long sequence;
    private static final String[] MESSAGES;

    // decodes the message table
    static {
        String[] decoded = new String[14];
        int count = 0;
        String data = "";
        int dataLength = data.length();
        char chunkLength = '\u001c';
        int position = -1;
        outer:
        while (true) {
            int key = 29;
            position++;
            String chunk = data.substring(position, position + chunkLength);
            int mode = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                int index = 0;
                do {
                    int mask;
                    switch (index % 7) {
                        case 0:
                            mask = 17;
                            break;
                        case 1:
                            mask = 73;
                            break;
                        case 2:
                            mask = 47;
                            break;
                        case 3:
                            mask = 49;
                            break;
                        case 4:
                            mask = 61;
                            break;
                        case 5:
                            mask = 72;
                            break;
                        default:
                            mask = 119;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (key ^ mask));
                    index++;
                } while (index < chars.length);
                decoded[count++] = new String(chars).intern();
                position += chunkLength;
                if (position < dataLength) {
                    chunkLength = data.charAt(position);
                    if (mode != 0) {
                        continue outer;
                    }
                } else if (mode == 0) {
                    MESSAGES = decoded;
                    break outer;
                } else {
                    data = "";
                    dataLength = data.length();
                    chunkLength = '\u0015';
                    position = -1;
                }
                key = 98;
                position++;
                chunk = data.substring(position, position + chunkLength);
                mode = 0;
            }
        }
    }

    TextureLoadTask(@NotNull PanoramicPovBranchGroup renderer, @NotNull RvPanoResourcePack ctx, @NotNull LocImageType key,
                    long sequence) {
        this.renderer = Objects.requireNonNull(renderer);
        this.sequence = sequence;
        this.context = Objects.requireNonNull(ctx);
        this.label = ctx.getLocator().name();
        this.logPrefix = CollectionUtil.format(
                MESSAGES[8], this.label, sequence);
        this.source = key;
        this.textureKey = LocImageType.Z_RES_DEPTH.setDim(RvGraphicalSettings.getQualityDB().getDimRender());
        this.imageKey = LocImageType.HIGH_RES_DEPTH.setDim(RvGraphicalSettings.getQualityDB().getDimPicking());
        this.tileKey = key.setDim(CanvasDimensions.Z);
        this.originalKey = key.setDim(CanvasDimensions.ORIG);
        this.startTime = System.currentTimeMillis();
    }

    /**
     * Logs the start and continues the scheduled pipeline.
     *
     * @return future for the pipeline, giving the display's update state once it is done
     **/
    CompletableFuture<Boolean> startLoading() {
        Log.timing(CollectionUtil.format(
                MESSAGES[4], label, sequence, source.toString()), startTime);
        return pipeline.exceptionally(e -> {
            Log.timing(CollectionUtil.format(MESSAGES[2],
                    label, sequence), this.startTime);
            Log.Logger2.error(MESSAGES[12],
                    label, Log.describe(e));
            return null;
        }).thenApplyAsync((v) -> {
            boolean newImage = this.renderer.getPanel().doFinishLoadingStation();
            Log.Logger2.debug(CollectionUtil.format(MESSAGES[9],
                    this.context.getLocator().position(), this.renderer.position()));
            Log.Logger2.debug(CollectionUtil.format(MESSAGES[0], this.context.getLocator().getLimitLattitude()));
            Log.timing(CollectionUtil.format(MESSAGES[10], label, sequence), startTime);
            return newImage;
        });
    }

    /**
     * Schedules the painting of the pack tile and the rendering once the tile is ready.
     * The resulting pipeline is continued by {@link #startLoading()}.
     *
     * @param tileResetter progress of the tile, may be null
     * @param progressSetter callback handed to the renderer
     */
    void load(RvPanelFade tileResetter, RvPovHistoryPoint progressSetter) {
        int[] flags = RuntimeFlags.flags();
        // schedule the painting of the tile, if present
        @Nullable ImageResource rasterImage = this.context.getResource(this.tileKey);
        CompletableFuture<Texture> imageReadyFuture = this.renderer.setAndLoadLowResPanoramicTexture(rasterImage);
        CompletableFuture<?> tileReadyFuture;

        if (tileResetter != null) {
            tileReadyFuture = this.logStage(MESSAGES[11], tileResetter);
            // re-set the action once the pack tile is painted
            imageReadyFuture = imageReadyFuture.thenApply((ignoredTexture) -> {
                tileResetter.speedup(5.0f);
                return ignoredTexture;
            });
            if (flags != null) tileReadyFuture = CompletableFuture.completedFuture(false);
        } else {
            tileReadyFuture = CompletableFuture.completedFuture(false);
        }
        // make painted tile complete before rendering
        String nextPrefix = CollectionUtil.format(logPrefix, MESSAGES[13]);
        this.pipeline = CompletableFuture.allOf(
            logStage(nextPrefix, imageReadyFuture), tileReadyFuture)
            .thenApply((ignoredImage) -> this.renderer.moveAndMaybeLoadHR(
                    progressSetter, this.source, tileResetter, this.context))
            .thenAccept(resultColor -> {
                Log.timing(CollectionUtil.format(this.logPrefix, MESSAGES[7]), this.startTime);
            }).exceptionally(e -> {
                Log.Logger2.error(MESSAGES[5],
                        Log.describe(e));
                return null;
            });
    }

    /**
     * Prepare, schedule and log the loading of the texture.
     * @return created texture, or null, if disabled in the settings or the pack does not contain it
     */
    @Nullable
    TextureResource loadTexture() {
        if (!RvGraphicalSettings.isLoadDB() || this.context.typeIsAvailable(this.textureKey) == false) return null;
        TextureResource result = this.buildTexture(this.textureKey, this.textureKey.getModeRes());
        String nextPrefix = CollectionUtil.format(this.logPrefix, MESSAGES[6] + this.textureKey.toString());
        this.pipeline = this.pipeline.thenCompose((v) -> result.loadAsync())
            .thenAccept((ignoredTexture) -> this.renderer.depthBufferZAttached());
        this.chainLog(nextPrefix);
        return result;
    }

    /**
     * Prepare, schedule and log the loading of the original image.
     * @return created image, or null, if disabled in the settings or the pack does not contain it
     */
    @Nullable
    public ImageResource loadOriginal() {
        if (!RvGraphicalSettings.SETTING_LOAD_FULLRESO || !context.typeIsAvailable(this.originalKey)) return null;
        String nextPrefix = CollectionUtil.format(this.logPrefix, MESSAGES[6] + String.valueOf(this.originalKey));
        final ImageResource result = context.getResource(this.originalKey).addOwner(this.renderer);
        this.pipeline = this.pipeline.thenCompose(
                        (v) -> this.renderer.stillNeedsData(result) ? result.loadAsync()
                            : CompletableFuture.completedFuture(null))
                .thenAccept((ignoredImage) -> {});
        this.chainLog(nextPrefix);
        return result;
    }

    /**
     * Prepare, schedule and log the loading of the image.
     * @return created image, or null, if disabled in the settings or the pack does not contain it
     */
    @Nullable
    public ImageResource loadImage() {
        int[] flags = RuntimeFlags.flags();
        if (this.renderer.getDepthForPicking() != null) {
            this.renderer.getDepthForPicking().freeFrom(this.renderer);
        }
        this.renderer.getPanel().depthBufferAttached(false);
        if (!RvGraphicalSettings.isLoadDB() || this.context.typeIsAvailable(this.imageKey) == false) return null;
        ImageResource result = this.context.getDepthBufferRes(this.imageKey);
        String nextPrefix = CollectionUtil.format(CollectionUtil.format(this.logPrefix, MESSAGES[3] + String.valueOf(this.imageKey)), this.imageKey.toString());
        if (result.needsToLoad()) {
            this.pipeline = this.pipeline.thenCompose((v) -> result.loadAsync())
                .thenAccept((ignoredImage) -> this.renderer.getPanel().depthBufferAttached(true));
            this.chainLog(nextPrefix);
            if (flags != null)
                Log.Logger2.debug(MESSAGES[1], result);
        } else {
            // the result is already available
            Log.Logger2.debug(MESSAGES[1], result);
        }
        return result.addOwner(this.renderer);
    }

    private TextureResource buildTexture (LocImageType ir, final AcceptedMode index) {
        TextureData txt = TextureData.of(this.context.describe(ir), index);
        TextureResource tp = ResourceManager.DEFAULT.getTexture(txt);
        return tp;
    }

    /**
     * Appends a logging block onto the pipeline.
     * Does nothing if logging is not enabled. The block logs the description with the start time.
     * @param its description of the loading stage in progress when ready
     * @return the updated pipeline
     */
    private CompletableFuture<Void> chainLog(String its) {
        this.pipeline = this.logStage(its, this.pipeline);
        return this.pipeline;
    }

    /**
     * Wrapper which appends a logging block onto an asynchronous stage in a pipeline.
     * Does nothing if logging is not enabled. The block logs the description with the start time.
     * @param its description of the loading stage in progress when ready
     * @param delegate pipeline to add the logging onto
     * @param <T> generic type, which is not changed
     * @return delegate if logging is disabled, or delegate with appended logging block
     */
    private <T> CompletableFuture<T> logStage(String its, CompletableFuture<T> delegate) {
        if (this.logEnabled == false) return delegate;
        return delegate.thenApply((ignoredValue) -> {
            Log.timing(its, this.startTime);
            return ignoredValue;
        });
    }

}
