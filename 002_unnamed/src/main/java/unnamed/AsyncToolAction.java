package unnamed;

import tuples.Point3;

import rv3D.NotNull;
import rv3D.Nullable;

import java.awt.Color;
import java.awt.Toolkit;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import javax.swing.JButton;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

public abstract class AsyncToolAction {
    public static boolean isEnabled;

    protected int index = 0;
    @NotNull protected List<Tagged> history = new ArrayList<>();

    protected ProgressDialog progress;
    protected Function<Object, ToolStatus> resultMapper;
    protected final Observer observer = this::onObservableChanged;

    @Nullable private CompletableFuture<ToolStatus> future;

    private boolean showHints = true;
    @NotNull private List<ClassListConfig> items = new ArrayList<>();

    public boolean isComplete() {
        return getItems().size() == index;
    }
    public boolean hasValidIndex() {
        return index >= 0;
    }
    public boolean isActive() {
        return hasValidIndex() && !isComplete() || isRunning();
    }

    protected boolean isRunning() {
        return getFuture() != null && !getFuture().isDone();
    }

    public CompletableFuture<ToolStatus> getFuture() {
        return future;
    }

    public int getIndex() {
        return index;
    }

    public Tagged currentSelection() {
        return SessionContext.getInstance().getSelection();
    }

    public List<Tagged> getHistory() {
        return history;
    }

    public void reset() {
        cancelPending();
        items.clear();
    }

    protected abstract List<ClassListConfig> createItems();
    public abstract LocalizedMessage getTitle();
    public abstract String getDescription();

    public void setShowHints(boolean showHints) {
        this.showHints = showHints;
    }

    public final List<ClassListConfig> getItems() {
        if (items.isEmpty()) {
            items = createItems();
        }
        return items;
    }

    public void cancelPending() {
        index = 0;
        history.clear();
        if (getFuture() != null) {
            getFuture().cancel(true);
            future = null;
        }
    }

    protected AsyncToolAction() {
        this((List<MenuItem>) null, 20);
    }

    protected AsyncToolAction(int order, List<ButtonFactory> list) {
        var o = currentSelection();
        if (o != null && !isAcceptable(o)) return;
        if (list == null) {
            return;
        }
        var action = new SelectAction(this, "");
        list.add(new ButtonFactory(
                getTitle(),
                getTitle(),
                "",
                getDescription(),
                order,
                EditMode.ENABLED,
                true,
                JButton.class,
                null,
                null,
                action
        ));
    }

    protected AsyncToolAction(List<MenuItem> list, int order) {
        var o = currentSelection();
        if (o != null && !isAcceptable(o)) return;
        if (list == null) {
            return;
        }
        list.add(new ActionItem(getTitle(), false, getDescription(), () ->
                SessionContext.getInstance().runAction(this, o), order));
    }

    protected AsyncToolAction(JToolBar bar, int order) {
        var descr = ButtonFactory.toList(new String[]{getDescription()});
        bar.add(ButtonFactory.createButton(LocalizedMessage.EMPTY, descr, "", null, new AssignAction(this, null), getTitle(), order));
    }

    public void activate(Object firstArg, Function<Object, ToolStatus> selector) {
        cancelPending();
        var notDebug = isNotDebug();

        setResultMapper(selector);

        if (firstArg != null) {
            trySelect(firstArg, false);
            if (!notDebug) {
                execute();
            }
        } else {
            execute();
        }

        if (tracksMouse()) {
            SessionContext.getInstance().addObserver(EventType.MOUSE_ANY, observer);
        }
    }

    protected boolean tracksMouse() {
        return false;
    }

    public final boolean start() {
        return begin(true);
    }
    public synchronized boolean begin(boolean show) {
        if (isRunning()) {
            return false;
        } else if (isComplete()) {
            return true;
        }
        index = -1;
        run(show);
        return true;
    }

    protected void show(@NotNull LocalizedMessage head, int clock, @Nullable LocalizedMessage sub) {
        showWithColors(head, clock, sub, null, null);
    }
    protected void showWithColors(@NotNull LocalizedMessage head,
                                  int clock,
                                  @Nullable LocalizedMessage sub,
                                  @Nullable Color prim,
                                  @Nullable Color sec) {
        if (!head.isBlank() && !showHints) {
            return;
        }
        var s = ApplicationState.getInstance();
        if (s == null) {
            return;
        }
        s.showMessage(head, clock, sub, prim, sec);
    }

    protected void cleanup() {
        if (progress != null) {
            progress.close();
            progress = null;
        }

        if (tracksMouse()) {
            SessionContext.getInstance().removeObserver(EventType.MOUSE_ANY, observer);
        }
    }

    protected final ToolStatus execute() {
        return run(true);
    }

    protected synchronized ToolStatus run(boolean alert) {
        var debug = isDebug();

        Color prim = null;
        Color sec = null;
        LocalizedMessage head = null;

        ToolStatus status;
        if (!hasValidIndex() && !debug) {
            status = ToolStatus.ABORT;
        } else if (isComplete()) {
            head = LocalizedMessage.EMPTY;
            status = getStatus();
        } else if (getCurrentItem() != null) {
            status = debug ? ToolStatus.FAILED : ToolStatus.NORMAL;
        } else {
            status = ToolStatus.FAILED;
        }

        LocalizedMessage marquee;
        switch (status) {
            case NORMAL: {
                marquee = getCurrentItem().getProvider();

                var s = ApplicationState.getInstance();
                var frame = s == null ? null : s.getFrame();
                if (progress == null) {
                    progress = new ProgressDialog(marquee, frame);
                    progress.open();

                    if (debug) {
                        progress.setMessage(marquee);
                    }
                } else {
                    progress.setMessage(marquee);
                }
                sec = Color.GREEN;
                head = marquee;
                break;
            }
            case SILENT: marquee = LocalizedMessage.EMPTY;
                break;
            case SUCCESS: marquee = new LocalizedMessage(messages[9]);
                sec = Color.GREEN;
                break;
            case ABORT: marquee = new LocalizedMessage(messages[6]);
                head = LocalizedMessage.EMPTY;
                sec = Color.YELLOW;
                break;
            case IN_PROGRESS: head = marquee = new LocalizedMessage(messages[1]);
                break;
            case WARN: marquee = new LocalizedMessage(messages[0]);
                sec = Color.YELLOW;
                break;
            default: marquee = new LocalizedMessage(messages[4]);
                sec = Color.YELLOW;
                break;
        }

        if (status != ToolStatus.NORMAL) {
            cleanup();
        }

        if (alert && marquee != null) {
            showWithColors(marquee, head == null ? 0 : 4, head, prim, sec);
        }

        return status;
    }

    protected synchronized ToolStatus getStatus() {
        if (getFuture() == null) {
            startAsync();
            return ToolStatus.IN_PROGRESS;
        } else if (getFuture().isCancelled() || getFuture().isCompletedExceptionally()) {
            return ToolStatus.FAILED;
        }

        return getFuture().getNow(ToolStatus.FAILED);
    }

    public abstract Object compute();

    public final void startAsync() {
        future = CompletableFuture.supplyAsync(() -> {
            var o = compute();
            if (resultMapper != null && resultMapper.apply(o) == ToolStatus.FAILED) {
                o = null;
            }
            return resolve(o);
        }).exceptionally(e -> {
            Log.logger.error(Log.stackTrace(e));
            return ToolStatus.FAILED;
        }).thenApplyAsync(status -> {
            getFuture().complete(status);

            execute();
            return status;
        });
    }

    protected ToolStatus resolve(Object result) {
        var debug = isDebug();
        var context = SessionContext.getInstance();
        if (result == null || context == null) {
            return ToolStatus.FAILED;
        }

        if (result instanceof ConfigEvent) {
            context.addItem((ProjectItem) result);
            if (!debug) {
                return ToolStatus.SUCCESS;
            }
        }
        if (result instanceof ConfigEvent[]) {
            return ((ConfigEvent[]) result).length == 0 ? ToolStatus.WARN : resolve(((ConfigEvent[]) result)[0]);
        }
        if (result instanceof List<?>) {
            return ((List<?>) result).isEmpty() ? ToolStatus.WARN : resolve(((List<?>) result).get(0));
        }
        if (result instanceof LocalizableEntity) {
            context.addEntity((LocalizableEntity) result);
            if (!debug) {
                return ToolStatus.SUCCESS;
            }
        }
        if (result instanceof DataSet) {
            context.addDataSet((DataSet) result);
            if (!debug) {
                return ToolStatus.SUCCESS;
            }
        }
        if (result instanceof PickResult && !debug) {
            return ToolStatus.SUCCESS;
        }

        Log.logger.debug(messages[5]);
        return ToolStatus.FAILED;
    }

    public ClassListConfig getCurrentItem() {
        if (index < 0 || index >= getItems().size()) {
            Log.logger.error(messages[3] + index + "" + (getItems().size() - 1));
            return null;
        }
        return getItems().get(index);
    }

    public final boolean selectItem(Tagged object) {
        return trySelect(object, true);
    }

    public boolean trySelect(@Nullable Object object, boolean acceptable) {
        var debug = isDebug();

        if (object == null || !hasValidIndex() || isComplete()) {
            return false;
        }

        var selection = toSelection(object);
        if (acceptable && !isAcceptable(selection)) {
            Toolkit.getDefaultToolkit().beep();

            var ex = new LocalizedMessage(messages[2]);
            showWithColors(ex, 2, null, Color.BLACK, Color.RED);
            return false;
        }

        addToHistory(selection);

        if (isEnabled) {
            SwingUtilities.invokeLater(this::execute);
            if (!debug) {
                return true;
            }
        }

        execute();
        return true;
    }

    protected boolean addToHistory(Tagged selection) {
        history.add(selection);
        index = history.size();
        Log.logger.debug(messages[7] + (index - 1) + messages[8] + selection.getClass().getSimpleName());
        return true;
    }

    public boolean isAcceptable(Object object) {
        var debug = isDebug();

        if (object == null || getCurrentItem() == null) {
            return false;
        }
        if (object instanceof ProjectItem && ((ProjectItem) object).isExcluded()) {
            return false;
        }

        var list = getCurrentItem().getClasses();
        if (list == null) {
            return false;
        }
        Iterator<?> iterator = list.iterator();
        // in debug mode the first entry is read without a hasNext check
        boolean checkNext = !debug;
        while (true) {
            if (checkNext) {
                if (!iterator.hasNext()) {
                    return false;
                }
                checkNext = false;
                continue;
            }

            if (((Class<?>) iterator.next()).isAssignableFrom(object.getClass())) {
                return !getHistory().contains(object);
            }
            checkNext = true;
        }
    }

    protected void onObservableChanged(Observable observable, Object evt) {
        if (evt instanceof PickResult) {
            dispatch((PickResult) evt);
        }
    }

    public Tagged toSelection(Object object) {
        if (object instanceof Point3) {
            return new PickResult((Point3)object, EventType.MOUSE_CLICK);
        }
        return object instanceof Tagged ? (Tagged) object : null;
    }

    protected final boolean dispatch(PickResult je) {
        switch (je.eventType) {
            case MOUSE_HOVER: return onHover(je);
            case MOUSE_CLICK: return onClick(je);
            default: return false;
        }
    }

    protected boolean onClick(PickResult je) {
        return false;
    }

    protected boolean onHover(PickResult je) {
        return false;
    }

    protected void setResultMapper(Function<Object, ToolStatus> selector) {
        resultMapper = selector;
    }

    public boolean isRepeatable() {
        return true;
    }

    private static boolean debug;

    private static final String[] messages;

    public static void setDebug(boolean newValue) {
        debug = newValue;
    }

    public static boolean isDebug() {
        return debug;
    }

    public static boolean isNotDebug() {
        return !isDebug();
    }

    static {
        setDebug(false);
        // decodes the message table: packed chunks, each after the first prefixed by its length
        String[] decoded = new String[10];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        int chunkLength = '\u001a';
        int key = 59;
        boolean secondPart = false;
        int offset = -1;
        while (true) {
            offset++;
            char[] chars = packed.substring(offset, offset + chunkLength).toCharArray();
            int position = 0;
            do {
                int mask;
                switch (position % 7) {
                    case 0:
                        mask = 108;
                        break;
                    case 1:
                        mask = 70;
                        break;
                    case 2:
                        mask = 99;
                        break;
                    case 3:
                        mask = 23;
                        break;
                    case 4:
                        mask = 25;
                        break;
                    case 5:
                        mask = 60;
                        break;
                    default:
                        mask = 32;
                        break;
                }
                chars[position] = (char) (chars[position] ^ (key ^ mask));
                position++;
            } while (position < chars.length);
            decoded[count++] = new String(chars).intern();
            offset += chunkLength;
            if (offset < packedLength) {
                chunkLength = packed.charAt(offset);
            } else if (secondPart) {
                break;
            } else {
                packed = "";
                packedLength = packed.length();
                chunkLength = '\u0002';
                key = 93;
                secondPart = true;
                offset = -1;
            }
        }
        messages = decoded;
        isEnabled = true;
    }
}
