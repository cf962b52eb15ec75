package pov.panoramic;

import java.awt.image.BufferedImage;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import pov.LocImageType;
import pov.MipmapUpdatingTask;
import pov.POVMipmapBlock;
import pov.PovRepresentation;
import pov.RvLocator;

import rv3D.Nullable;

import tasks.RvPanelFade;

import tuples.Points;

import util.logging.Rvlog;

import view.gen.RvCanvas3D;
import view.gen.RvPanel;
import view.pov.RvPovHistoryPoint;

/**
 * A place of interest branch group
 *
 *
 */
public class POIBranchGroup extends PovRepresentation
{


    /**
     * Mipmap task for a POI representation that does no block work: it only keeps a reference to
     * the representation between connect and disconnect, and a non-null reference is what counts
     * as connected.
     */
    private static class POIMipmapTask extends MipmapUpdatingTask
    {

        private POIBranchGroup m_panoRepresentation;

        
        public POIMipmapTask(RvPanel panel)
        {
            super(panel);
        }

        @Override
        public void disconnect()
        {
            m_panoRepresentation = null;
        } 

        @Override
        public void connect(PovRepresentation bg)
        {
            // A null argument also fails this pattern match, so connecting with null throws, just
            // like any other representation type, and the current reference is left unchanged.
            if (bg instanceof POIBranchGroup poibg)
            {
                m_panoRepresentation = poibg;
            }
            else
            {
                throw new IllegalArgumentException("POI task can only optimize a POI representation");
            }
        }


        /**
         * Returns true without adding anything to into, so no hot blocks are ever produced for a
         * POI.
         */
        @Override
        protected boolean calculateHotBlocks(MipmapUpdatingTask.Fov fov, Points.Point2d sphericalCoords, List<POVMipmapBlock> into, long startID)
        {
            return true;
        }


        @Override
        protected boolean isConnected()
        {

            return m_panoRepresentation!=null;
        }


        @Override
        protected PovRepresentation getRepresentation()
        {
            return m_panoRepresentation;
        }


        /**
         * iterate does no work of its own; it returns false once disconnect has cleared the
         * reference.
         */
        @Override
        protected boolean iterate(RvPanel startingPanel, Points.Point2d lookDirection, long startID)
        {
            // keeps iterating while connected
            return isConnected();
        }




    }

    /**
     * Empty immutable list returned by blocksFlat, so this representation offers no mipmap blocks.
     */
    private final List<? extends POVMipmapBlock> m_blocksFlat = List.of();

    public POIBranchGroup(boolean withLiveEPC, RvPanel panel,
            RvLocator locator)
    {
        // The task gets the same panel as the representation, and the super constructor receives
        // it.
        super(locator, panel, new POIMipmapTask(panel));
    }
    

    @Override
    protected boolean hasPatch()
    {
        return false;
    }

    
    @Override
    public boolean updateUniformsPOST(RvCanvas3D canvas, boolean force)
    {

        return false;
    }

    @Override
    protected CompletableFuture<Boolean> loadLocator(RvPovHistoryPoint nextLookat,
            LocImageType imgType, boolean applyHighresColor,
            RvPanelFade optionalFadeOut, long processId)
    {
        // The loading flag is set before any move is scheduled.
        m_bIsLoading=true;
        CompletableFuture<Boolean> moving;
        if (optionalFadeOut != null)
        {
            // The fade is sped up fivefold so the move starts sooner; its boolean result is
            // ignored, and the move runs only once the fade completes.
            optionalFadeOut.speedup(5f);
            moving = optionalFadeOut.thenApplyAsync((b)->
            {
                moveAndMaybeLoadHR(nextLookat, null, optionalFadeOut, null);
                return true;
            });
        }
        else
        {
            // no fade to black, so the move is run in a supplier
            moving = CompletableFuture.supplyAsync(()->
           {
                moveAndMaybeLoadHR(nextLookat, null, optionalFadeOut, null);
                return true;
           });
        }
        // This stage runs after the move: it finishes station loading on the panel and logs. If
        // the move throws, this stage is skipped and the returned future completes exceptionally.
        return moving.thenApplyAsync((result) ->
        {
            m_panel.doFinishLoadingStation();
            Rvlog.logs("moved in the POI %s: %b", m_locator.name(), result);
            return result;
        });

    }

    @Override
    public void resynchronizeWithLocator()
    {
    }

    @Override
    public void clear()
    {            
    }
    
    @Override
    public boolean hasDepthLoaded()
    {
        return false;
    }
    
    @Override
    public void patchMaskIsUpdated(@Nullable RvDemolisher rvLocatorDemolitionInfo,
            @Nullable BufferedImage imgMaskPatchZ, boolean bForceExist)
    {
    }


    @Override
    protected List<? extends POVMipmapBlock> blocksFlat()
    {
        return m_blocksFlat;
    }


}
