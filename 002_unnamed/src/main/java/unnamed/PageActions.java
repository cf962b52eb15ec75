package unnamed;

import rv3D.Reflect;

import java.util.ArrayList;
import java.util.List;

@Reflect
public class PageActions implements TaskEventListener, Attributed, ActionProvider, Invoker, Exportable
{
    private ParentView pa;

    private ProjectItem pi;

    private static final String[] keys;

    // Decodes the key table
    static {
        String[] table = new String[18];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        char chunkLength = '\u0004';
        int pos = -1;
        int seed = 16;
        boolean lastPart = false;

        while (true) {
            pos++;
            char[] chars = packed.substring(pos, pos + chunkLength).toCharArray();
            int k = 0;

            do {
                int mask;

                switch (k % 7) {
                    case 0:
                        mask = 110;
                        break;
                    case 1:
                        mask = 61;
                        break;
                    case 2:
                        mask = 37;
                        break;
                    case 3:
                        mask = 108;
                        break;
                    case 4:
                        mask = 70;
                        break;
                    case 5:
                        mask = 121;
                        break;
                    default:
                        mask = 50;
                        break;
                }

                chars[k] = (char) (chars[k] ^ (seed ^ mask));
                k++;
            } while (k < chars.length);

            table[count++] = new String(chars).intern();
            pos += chunkLength;

            if (pos < packedLength) {
                chunkLength = packed.charAt(pos);
                continue;
            }

            if (lastPart) {
                break;
            }

            packed = "";
            packedLength = packed.length();
            chunkLength = '\u0004';
            pos = -1;
            seed = 72;
            lastPart = true;
        }

        keys = table;
    }

    public ParentView getOwner()
    {
        return pa;
    }

    public ProjectItem getDocument()
    {
        return pi;
    }

    public boolean isEditable()
    {
        return true;
    }

    @Reflect
    public Object lookupObject(String name)
    {
        if (pi == null) {
            return null;
        }

        return PropertyResolver.resolve(name, pi);
    }

    public Object lookupString(String name)
    {
        Object ans = lookupObject(name);

        if (ans == null) {
            return new String("");
        }

        return ans.toString();
    }

    public Object lookupMeta(String name)
    {
        if (pi == null) {
            return null;
        }

        if (pi.getMetadata() == null) {
            return null;
        }

        return pi.getMetadata().lookupMeta(name);
    }

    public String lookupText(String name)
    {
        if (pi == null) {
            return "";
        }

        if (pi.getMetadata() == null) {
            return "";
        }

        return pi.getMetadata().lookupText(name);
    }

    private static final String EMPTY_STRING = "";

    public PageActions(ParentView parentview, ProjectItem pageItem)
    {
        pa = parentview;
        pi = pageItem;
    }

    @Override
    public List<MenuItem> getItems(PointerContext pgv)
    {
        List<MenuItem> items = new ArrayList<>();

        if (pi == null) {
            return items;
        }

        ApplicationState um = pi.settings;
        Selection sel = um.getSelection();

        final String KEY_ACTION_A = PageActions.keys[9];
        final String KEY_ACTION_B = PageActions.keys[5];
        PropertyMap pmap1 = new PropertyMap();
        pmap1.put(PageActions.keys[12], pi);
        Runnable action1 = () -> {
            pi.getProject().openItem(pi, null, false, SettingsManager.enableLogging);
        };

        ActionItem ai1 = new ActionItem(new LocalizedMessage(KEY_ACTION_A), KEY_ACTION_B, action1);
        items.add(ai1);

        MenuBuilder.addDumpAction(pi, false, items);

        if (um.hasSelection() && sel != null) {
            final String KEY_ACTION_C = PageActions.keys[2];
            final String KEY_ACTION_D = PageActions.keys[17];
            Runnable action3 = () -> {
                pi.getProject().openItemIn(pi, sel, null);
            };

            ActionItem ai3 = new ActionItem(new LocalizedMessage(KEY_ACTION_C), KEY_ACTION_D, action3);
            items.add(ai3);
            items.add(new EmptyEntry());
        }

        if (pi.isLocked()) {
            final String KEY_ACTION_E = PageActions.keys[6];
            final String KEY_ACTION_F = null;
            Runnable action4 = () -> {
                PointCloudNode ac = PlanExporter.createAnnotation(pi, 0.5);
                if (ac != null) {
                    ac.launchImportTask();
                }
            };

            ActionItem ai4 = new ActionItem(new LocalizedMessage(KEY_ACTION_E), KEY_ACTION_F, action4);
            items.add(ai4);
        }

        return items;
    }

    @Override
    public void onTaskUpdated(TaskEvent dg)
    {
        Task ti = (Task) dg.getProperties().get(PageActions.keys[1]);

        if (ti == null) {
            return;
        }

        PropertyMap pmp = ti.getProperties();
        if (pmp == null) {
            return;
        }

        ProjectItem pid = (ProjectItem) pmp.get(PageActions.keys[3]);

        if (pid != pi) {
            return;
        }

        pa.select(pi);
    }

    @Override
    public void onTaskRefreshed(TaskEvent dg)
    {
        Task ti = (Task) dg.getProperties().get(PageActions.keys[1]);

        if (ti == null) {
            return;
        }

        PropertyMap pmp = ti.getProperties();
        if (pmp == null) {
            return;
        }

        ProjectItem pid = (ProjectItem) pmp.get(PageActions.keys[3]);

        if (pid != pi) {
            return;
        }

        pa.select(pi);
    }

    @Override
    public void onTaskReset(TaskEvent dg)
    {
        Task ti = (Task) dg.getProperties().get(PageActions.keys[10]);

        if (ti == null) {
            return;
        }

        PropertyMap pmp = ti.getProperties();
        if (pmp == null) {
            return;
        }

        ProjectItem pid = (ProjectItem) pmp.get(PageActions.keys[15]);

        if (pid != pi) {
            return;
        }

        pa.select(pi);
    }

    @Override
    public void onTaskFinished(TaskEvent dg)
    {

    }

    @Override
    public void onTaskQueued(TaskEvent dg)
    {

    }

    @Override
    public void onTaskRetried(TaskEvent dg)
    {

    }

    @Override
    public void onTaskSkipped(TaskEvent dg)
    {

    }

    /** A page row keeps no log. */
    @Override
    public void logEvent(LogEntry entry)
    {

    }

    @Override
    public Object getProperty(String name, String... extras)
    {
        if (pi == null) {
            return "";
        }

        if (name.equals(PageActions.keys[16])) {
            return pi.getLabel();
        }

        if (name.equals(PageActions.keys[11])) {
            return pi.getText(false);
        }

        if (name.equals(PageActions.keys[8])) {
            return pi.isLocked() ? 1 : 0;
        }

        if (name.equals(PageActions.keys[7])) {
            double d1 = pi.getOpacity();

            if (d1 == -1 || d1 == 0) {
                return "";
            }

            d1 = 100.0 * d1;

            return String.format(PageActions.keys[0], d1) + EMPTY_STRING;
        }

        if (name.equals(PageActions.keys[14])) {
            double d2 = pi.getGain();

            if (d2 == -1 || d2 == 0) {
                return "";
            }

            d2 = 100.0 * d2;

            return String.format(PageActions.keys[0], d2) + EMPTY_STRING;
        }

        if (name.equals(PageActions.keys[13])) {
            double d3 = pi.getScale();

            if (d3 == -1 || d3 == 0) {
                return "";
            }

            d3 = 100.0 * d3;

            return String.format(PageActions.keys[4], d3) + EMPTY_STRING;
        }

        return pi.getProperty(name, extras);
    }

    /** Answers a query as the property of that name (see {@link #getProperty(String, String...)}). */
    @Override
    public Object invoke(String method, String... params)
    {
        return ActionProvider.super.invoke(method, params);
    }

    @Override
    public boolean equals(Object oth)
    {
        if (oth instanceof ProjectItem) {
            if (pi == (ProjectItem) oth) {
                return true;
            }

            return false;
        }

        return super.equals(oth);
    }
}
