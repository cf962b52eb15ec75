package unnamed;

import rv3D.Nullable;

import java.awt.image.BufferedImage;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public class TextLayerStub extends Range3
{
    private final List<? extends AnimatedItem> children = List.of();
    private static final String logTag = decode("");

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
        super(item, panel, new PanelController(panel));
    }

    @Override
    protected boolean isInteractive()
    {
        return false;
    }

    @Override
    public boolean handleEvent(SceneNode node, boolean isNew)
    {
        return false;
    }

    @Override
    protected CompletableFuture<Boolean> loadAsync(LoadBehaviour behaviour, ItemPath path,
                                                   boolean triggerRotation, ProgressTask dialog, long timeout)
    {
        ready = true;
        CompletableFuture<Boolean> future;
        if (null != dialog) {
            dialog.setProgress(5.0f);
            future = dialog.thenApplyAsync(
                b -> {
                    loadContent(behaviour, null, dialog, null);
                    return true;
                });
        } else {
            future = CompletableFuture.supplyAsync(
                () -> {
                    loadContent(behaviour, null, dialog, null);
                    return true;
                });
        }
        return future.thenApplyAsync(b -> {
                    panel.repaintView();
                    Log.logResult(logTag, item.getLabel(), b);
                    return b;
                });
    }

    @Override
    public void onDetach()
    {

    }

    @Override
    public void onAttach()
    {

    }

    @Override
    public boolean isReady()
    {
        return false;
    }

    @Override
    public void onImage(@Nullable ImageTile t, @Nullable  BufferedImage buf,
                        boolean replace)
    {

    }

    @Override
    protected List<? extends AnimatedItem> getChildren() {
        return children;
    }
}
