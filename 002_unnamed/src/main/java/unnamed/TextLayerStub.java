/*
 * Supplies a POI branch group with no content: it reports no patch and no depth, has no blocks,
 * and its update, sync, clear and mask callbacks do nothing. Only locator loading does work. It
 * runs the move step asynchronously, either after a fade dialog or at once, then finishes the
 * station load and logs the outcome.
 */
package unnamed;

import pov.LocImageType;
import pov.POVMipmapBlock;
import pov.panoramic.POIBranchGroup;
import pov.panoramic.RvDemolisher;
import rv3D.Nullable;
import tasks.RvPanelFade;
import view.gen.RvCanvas3D;
import view.pov.RvPovHistoryPoint;

import java.awt.image.BufferedImage;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public class TextLayerStub extends POIBranchGroup
{
    /**
     * List.of() is immutable and empty, so blocksFlat always returns zero blocks.
     */
    private final List<? extends POVMipmapBlock> children = List.of();
    private static final String logTag = decode("");

    /**
     * Each character is XORed with 103 combined with a mask picked by its index modulo 7, so the
     * mask pattern repeats every seven characters. The result is interned.
     */
    private static String decode(String text)
    {
        char[] chars = text.toCharArray();
        int i = 0;
        do {
            int mask;
            switch (i % 7) {
                case 0:
                    mask = 109;
                    break;
                case 1:
                    mask = 2;
                    break;
                case 2:
                    mask = 48;
                    break;
                case 3:
                    mask = 33;
                    break;
                case 4:
                    mask = 86;
                    break;
                case 5:
                    mask = 91;
                    break;
                default:
                    mask = 42;
                    break;
            }
            chars[i] = (char) (chars[i] ^ (103 ^ mask));
            i++;
        } while (i < chars.length);
        return new String(chars).intern();
    }

    public TextLayerStub(boolean enabled, BaseViewPanel panel,
                         BaseItem item)
    {
        super(enabled, panel, item);
    }

    @Override
    protected boolean hasPatch()
    {
        return false;
    }

    @Override
    public boolean updateUniformsPOST(RvCanvas3D node, boolean isNew)
    {
        return false;
    }

    @Override
    protected CompletableFuture<Boolean> loadLocator(RvPovHistoryPoint behaviour, LocImageType path,
                                                   boolean triggerRotation, RvPanelFade dialog, long timeout)
    {
        // The loading flag is raised synchronously, before either branch schedules any work.
        m_bIsLoading = true;
        CompletableFuture<Boolean> future;
        if (null != dialog) {
            // With a dialog, the fade is sped up and the move waits for the dialog's stage to
            // complete.
            dialog.speedup(5.0f);
            future = dialog.thenApplyAsync(
                b -> {
                    moveAndMaybeLoadHR(behaviour, null, dialog, null);
                    return true;
                });
        } else {
            // Without a dialog, the move starts at once on the default async executor.
            future = CompletableFuture.supplyAsync(
                () -> {
                    moveAndMaybeLoadHR(behaviour, null, dialog, null);
                    return true;
                });
        }
        // Both branches join here. Each move lambda returns true, so the logged and returned value
        // is true unless an earlier stage failed and skipped this step.
        return future.thenApplyAsync(b -> {
                    m_panel.doFinishLoadingStation();
                    Log.logResult(logTag, m_locator.name(), b);
                    return b;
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
    public void patchMaskIsUpdated(@Nullable RvDemolisher t, @Nullable  BufferedImage buf,
                        boolean replace)
    {

    }

    @Override
    protected List<? extends POVMipmapBlock> blocksFlat() {
        return children;
    }
}
