/*
 * Builds one chain of asynchronous steps that loads a panoramic locator into a branch group, held
 * in the shared m_queue future. bootUp must run first: it loads the low res pano while an optional
 * fade plays, then moves the camera. queueDBZ, queuePhotoHQ and queueDBPicking each append a step
 * to m_queue, so their order of calls is the order of loading. wrapUp ends the chain by recovering
 * from any earlier error and then finishing the station on the panel.
 */
package pov.panoramic;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import org.jogamp.java3d.Texture;

import pov.LocImageType;
import pov.LocatorSourceDescriptor;
import pov.RvLocator;

import resource.ImageResource;
import resource.TextureDescriptor;
import resource.TextureResource;

import rv3D.NotNull;
import rv3D.Nullable;

import settings.RvGraphicalSettings;

import tasks.RvPanelFade;

import util.gen.RvUtil;
import util.logging.Rvlog;
import util.picking.CanvasDimensions;

import view.pov.RvPovHistoryPoint;

class LoadingQueue  
{
    /**
     * Branch group that receives the textures and whose panel is told when depth buffers attach
     * and when loading ends.
     */
    @NotNull
    private final PanoramicPovBranchGroup m_bgPOV;
    /**
     * Only when true does addLogs attach timestamp stages; it starts false.
     */
    boolean doLogs;
    /**
     * Depth keys whose dimensions come from the render and picking sizes in the quality settings.
     */
    final LocImageType renderDepthKey,pickingDepthKey;
    
    /**
     * The asked image type at the Z dimension (low res pano) and at the ORIG dimension (full res
     * pano).
     */
    @NotNull final LocImageType zImageKey,origImageKey;
    final String locName;
    
    /**
     * Tail of the loading chain, null until bootUp sets it; each queue method replaces it with a
     * longer chain, so a step added later starts only after all earlier ones.
     */
    private CompletableFuture<Void> m_queue;
    private final RvPanoResourcePack m_packPano;
    
    @NotNull
    private final LocImageType m_askedImageType;
    
    /**
     * Reference time for every stamp logged by this queue, so each stamp shows time since
     * construction.
     */
    private final long m_timeStart;
    
    /** a message template that will be used for the futures */
    private final String m_logFormat;
    /**
     * Process id, used only in log messages.
     */
    private long m_id;
    
    LoadingQueue(@NotNull PanoramicPovBranchGroup panoramicPovBranchGroup, @NotNull RvPanoResourcePack packPano, 
            @NotNull LocImageType imageType, long id)
    {
        m_bgPOV = Objects.requireNonNull(panoramicPovBranchGroup);

        this.m_id = id;
        m_packPano = Objects.requireNonNull(packPano);
        RvLocator loc = packPano.getLocator();
        locName = loc.name();
        // The doubled %%s survives this first formatting as %s, leaving a slot for the step name;
        // for locator "A" and id 7 the template is "Loading A (pid=7) : %s done".
        this.m_logFormat = RvUtil.sprintf("Loading %s (pid=%d) : %%s done", locName, id);
        m_askedImageType = imageType;
        renderDepthKey = LocImageType.Z_RES_DEPTH.setDim( RvGraphicalSettings.getQualityDB().getDimRender());
        pickingDepthKey = LocImageType.HIGH_RES_DEPTH.setDim( RvGraphicalSettings.getQualityDB().getDimPicking());
        zImageKey = imageType.setDim(CanvasDimensions.Z);
        origImageKey = imageType.setDim(CanvasDimensions.ORIG);
        m_timeStart = System.currentTimeMillis();
    }
    
    /** end the loading and return the asynchronous query for final operation */
    CompletableFuture<Boolean> wrapUp()
    {
        Rvlog.doStamp( RvUtil.sprintf("Loading %s has now started (pid=%d) : asked mode is %s", locName, m_id, m_askedImageType.toString()), m_timeStart);
        // recover from errors so the final step runs even if the previous chain failed
        return m_queue.exceptionally((e) ->        
        {
            Rvlog.doStamp( RvUtil.sprintf("Loading %s has encountered an error after (pid=%d) check error log ", locName, m_id), m_timeStart);
            Rvlog.logger.error("error loading {} : {}", locName, Rvlog.toString(e));
         return null;   
        }).thenApplyAsync((v)->
        {
            // The boolean from doFinishLoadingStation becomes the value of the returned future; it
            // runs even after a failure because the error was mapped to null above.
            boolean r =m_bgPOV.getPanel().doFinishLoadingStation();
            Rvlog.logger.debug(RvUtil.sprintf("Locator position is %s and camera position is %s",m_packPano.getLocator().position(),  m_bgPOV.position()));
            Rvlog.logger.debug(RvUtil.sprintf("Final limit latitude is %.2f", Double.valueOf(m_packPano.getLocator().getLimitLattitude())));
            Rvlog.doStamp( RvUtil.sprintf("Loading %s (pid=%d) has FINISHED.",locName, m_id), m_timeStart);
            return r;
        });
    }
    
    /** loads the low res pano while fading out, then moves and maybe loads the high res pano */
    void bootUp(RvPanelFade optionalFadeOut, 
            RvPovHistoryPoint nextLookat)
    {
        // The low res pano uses the Z-dimension image, loaded before any full res data.
        ImageResource panoImage = m_packPano.getResource(zImageKey);
        CompletableFuture<Texture> panoLoad = m_bgPOV.setAndLoadLowResPanoramicTexture(panoImage);
        CompletableFuture<Boolean> fadeOut ;
        if (optionalFadeOut!=null)
        {
            fadeOut = addLogs("fade to black", optionalFadeOut);
            panoLoad = panoLoad.thenApply((t)->
            {
                // Once the low res texture is ready the fade is sped up fivefold, so the wait is
                // not held by a slow fade.
                optionalFadeOut.speedup(5f);
                return t;
            });
        }
        else fadeOut = CompletableFuture.completedFuture(false);
        
        String msgWhenLowRes = RvUtil.sprintf(this.m_logFormat, "low res pano");

        CompletableFuture<?> [] both = new CompletableFuture[]
        {
            addLogs (msgWhenLowRes, panoLoad),
            fadeOut            
        };
        // The move below starts only once both the low res texture and the fade have completed.
        CompletableFuture<Void> vMinimals =  CompletableFuture.allOf( both );
        // The move's result is dropped by the next thenAccept, so m_queue carries no value.
        m_queue =  vMinimals.thenApply((t)-> m_bgPOV.moveAndMaybeLoadHR(nextLookat, 
                    m_askedImageType, 
                    optionalFadeOut,
                    m_packPano))
                .thenAccept((t)->Rvlog.doStamp(RvUtil.sprintf( this.m_logFormat , "returned interactivity"), m_timeStart))
                .exceptionally((t)->
                {
                    Rvlog.logger.error("Error while faded to black: {}", Rvlog.toString(t));
                    return null;
                });
    }
        
    /** where to take the render depth buffer texture ? */
    @Nullable TextureResource queueDBZ()
    {
        // Returns null and appends nothing when depth loading is off or the pack lacks the render
        // depth type.
        if ( RvGraphicalSettings.isLoadDB() && m_packPano.typeIsAvailable(this.renderDepthKey))
        {
            TextureResource txtDepthZ = getTexture(renderDepthKey, renderDepthKey.getModeRes());
            String msgWhenDBZ = RvUtil.sprintf( this.m_logFormat,"Queue finished " + renderDepthKey.toString());
            // thenCompose waits for the texture load itself, so depthBufferZAttached runs only
            // after the data is loaded.
            m_queue = m_queue.thenCompose((t)->txtDepthZ.loadAsync())
                    .thenAccept( (t)->m_bgPOV.depthBufferZAttached());
            queueLog(msgWhenDBZ);
            return txtDepthZ;
        }
        return null;
     }
     
     /** where to take the high res pano texture ? */
     public @Nullable ImageResource queuePhotoHQ()
     {
         if (RvGraphicalSettings.SETTING_LOAD_FULLRESO && m_packPano.typeIsAvailable(origImageKey))
         {
             String msgWhenHighResPano = RvUtil.sprintf( this.m_logFormat,"Queue finished " + origImageKey );
             ImageResource  resourceHighRes = m_packPano.getResource(origImageKey)
                     .addOwner(m_bgPOV);
             m_queue = m_queue.thenCompose((t)->
             {
                 // The need is checked when the step runs, not when it is queued, so the full res
                 // image is not loaded if the branch group no longer needs it by then.
                 if (m_bgPOV.stillNeedsData(resourceHighRes)) return resourceHighRes.loadAsync();
                 return CompletableFuture.completedFuture(null);
             }).thenAccept((i)->{});
             queueLog(msgWhenHighResPano);
             
             
             return resourceHighRes;
         }
         return null;
     }
     
     /** where to take the depth buffer used for picking ? */
     public @Nullable ImageResource queueDBPicking()
     {
         // Any previous picking depth is released by this owner and marked detached before the
         // check, so it stays detached even when null is returned.
         if (m_bgPOV.getDepthForPicking()!=null) m_bgPOV.getDepthForPicking().freeFrom(m_bgPOV);
         m_bgPOV.getPanel().depthBufferAttached(false);
         if (RvGraphicalSettings.isLoadDB() && m_packPano.typeIsAvailable(pickingDepthKey))
         {
             final ImageResource imgDepth = m_packPano.getDepthBufferRes(this.pickingDepthKey);
             final String msgWhenHighResDepth = RvUtil.sprintf( this.m_logFormat,"Queue finished " + pickingDepthKey);
             final String msgWhenDone = RvUtil.sprintf( msgWhenHighResDepth, pickingDepthKey.toString());
             // A missing depth resource adds no load step and is only logged, but it is still
             // returned with this owner added.
             if (imgDepth.exists())
             {
                m_queue = m_queue
                    .thenCompose( (t)->
                    {
                        return imgDepth.loadAsync();
                    }).thenAccept((i)->
                    {
                        // Picking depth is marked attached only after its image has loaded.
                        m_bgPOV.getPanel().depthBufferAttached(true);
                    });
                queueLog(msgWhenDone);
             }
             else Rvlog.logger.debug("this resource should exist and doesn't : {}", imgDepth);    
             return imgDepth.addOwner(m_bgPOV);
         }
         return null;
     }
     
     /**
      * Builds a texture descriptor from the pack's description of the type and the accepted mode,
      * then fetches it from the shared RESOURCES store.
      */
     private TextureResource getTexture(LocImageType type, ImageResource.AcceptedMode mode)
     {
         LocatorSourceDescriptor dbSourceDecriptor = m_packPano.describe(type);
         TextureDescriptor imgDescriptor = TextureDescriptor.create(dbSourceDecriptor, mode);
         return PanoramicPovBranchGroup.RESOURCES.getTexture(imgDescriptor);
     }
     
     private CompletableFuture<Void> queueLog(String msgWhenDone)
     {
         // Appends the message stamp to the end of the chain, so it fires after the step queued
         // just before.
         m_queue = addLogs(msgWhenDone, m_queue);
         return m_queue;
     }
     
     /**
      * Passes each value through unchanged; with logging off the same future is returned and no
      * stage is added.
      */
     private <T> CompletableFuture<T> addLogs(String msgWhenDone, CompletableFuture<T> queue)
     {
         if (doLogs)
        {
            return queue.thenApply((t)->
            {
                Rvlog.doStamp(msgWhenDone, m_timeStart);
                return t;
            });
        }
        else 
            return queue;
     }
}
