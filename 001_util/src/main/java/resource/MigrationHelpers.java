/*
 * Wraps an entry of a cache DataSource as an ImageResource so that code expecting resources can
 * use cached images. fakeAResource builds a HandleImageResource that holds a DataHandle for the
 * key and loads through it, converting the image with the accepted mode. Every such resource gets
 * a placeholder descriptor and a shared manager whose getMapFor always throws. Missing data or an
 * interrupted load gives null, while an execution failure surfaces as IOException.
 */
package resource;

import cache.DataHandle;
import cache.DataSource;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import rv3D.NotNull;
import rv3D.Nullable;

import util.gen.RvUtil;
import util.logging.Rvlog;

public class MigrationHelpers {

    private MigrationHelpers() {
        // no instanciate
    }

    public static <TKey> ImageResource fakeAResource(@NotNull DataSource<TKey, BufferedImage> src, @NotNull TKey key,
                                                     @Nullable ImageResource.AcceptedMode mode) {
        Rvlog.logger.debug("Annoying message to remind everyone to STO using resource in Locators");
        return new HandleImageResource(src, key, mode);
    }

    private static class HandleImageResource extends TopLevelImageResource {

        @NotNull DataHandle<BufferedImage> m_handle;
        @NotNull private ImageResource.AcceptedMode m_mode;
        private <TKey> HandleImageResource(DataSource<TKey, BufferedImage> src, TKey key, ImageResource.AcceptedMode mode) {
            // Each instance gets its own placeholder descriptor built on the null source; the
            // possibly null mode is passed up unchanged.
            super(createFakeDescriptor(),
                    mode, s_fakeManager);
            // A null mode falls back to ANY, so convert in obtainDataSync always has a mode to
            // call.
            m_mode = RvUtil.defaultIfNull(mode, ImageResource.AcceptedMode.ANY);
            // One handle is created per resource and reused on every load.
            m_handle = src.createHandle(key);
        }
        @Override
        protected BufferedImage obtainDataSync() throws IOException {
            try {
                return m_mode.convert(m_handle.getOrLoadData());
            } catch (DataSource.MissingDataException e) {
                return null;
            } catch (InterruptedException e) {
                // Restores the interrupt flag so that callers further up can still see that the
                // thread was interrupted.
                Thread.currentThread().interrupt();
                return null;
            } catch (ExecutionException e) {
                // The handle's text is put in the message so the failing key can be identified.
                throw new IOException("couldn't get data for "+ m_handle.toString(), e);
            }
        }
    }

    /**
     * A zero-length period is passed in, so this manager must never be asked to register or look up
     * resources; getMapFor (no longer a hook of the manager) always throws.
     */
    private static ResourceManagerSystem s_fakeManager = new ResourceManagerSystem("FAKE migration manager", 0L, TimeUnit.MICROSECONDS) {
        protected  <D extends Descriptor,K extends D, R extends Resource<?>> Map<K,R> getMapFor(Class<?> clsData,
                                                                                            Class<? extends D> clsDesc, Class<R> clsRes) {
            // Any use of this manager's map lookup fails loudly rather than registering fake
            // resources.
            throw new IllegalAccessError("this is the fake manager, it can't be used");
        }
    };

    private static ImageDescriptor createFakeDescriptor() {
        StreamDescriptor<String> stream = new StreamDescriptor<>(ISource.NULL_SOURCE, "nothing", "a fake descriptor, created to appease the old gods or Resources");
        return ImageDescriptor.create(stream);
    }
}
