package unnamed;

import rv3D.NotNull;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class MenuFactory {

    public static List<MenuItem> buildMenuItems(@NotNull final ProjectItem dialogFields, @NotNull final JFrame f) {

        final Logger2[] loggers = getLoggers();
        final Project2 project = dialogFields.getProject();
        if (project == null) {
            return null;
        }
        final DocumentCatalog catalog = dialogFields.getCatalog();
        if (catalog == null) {
            return null;
        }

        final List<MenuItem> actions = new ArrayList<>();

        actions.add(new ActionItem(new LocalizedMessage(MenuFactory.messages[4]), MenuFactory.messages[10], () -> {

            final Mesh workingData = dialogFields.getMesh();
            if (workingData == null) {
                return;
            }
            workingData.prepare();
            final TickConfig config = new TickConfig(null, dialogFields.getProject());
            config.setOptions(workingData.getOptions());
            config.setMesh(workingData, true);
            config.setName(MenuFactory.messages[8] + dialogFields.getName(), false);
            config.save(catalog.getFolder(true), null, dialogFields.isVisible(), dialogFields.isLocked(), dialogFields.isShared(), true);
        }));

        if (dialogFields instanceof TickConfig) {

            final TickConfig config = (TickConfig)dialogFields;

            actions.add(new ActionItem(MenuFactory.messages[2], MenuFactory.messages[5], () -> {

                final Logger2[] loggers2 = getLoggers();
                final Mesh data = config.getMesh();
                final ProjectItem copy = (data != null) ? data.createItem(project, true) : null;
                if (copy != null) {
                    copy.setName(MenuFactory.messages[6] + config.getName(), false);
                    copy.save(catalog.getFolder(true), null, config.isVisible(), config.isLocked(), config.isShared(), true);
                    if (loggers2 != null) {
                        return;
                    }
                }
                JOptionPane.showMessageDialog(f, MenuFactory.messages[11], MenuFactory.messages[9], JOptionPane.INFORMATION_MESSAGE);

            }));

            actions.add(new ActionItem(MenuFactory.messages[7], MenuFactory.messages[1], () -> {
                final Logger2[] loggers2 = getLoggers();

                final Mesh data2 = config.getMesh();

                final Path csvFolder = catalog.getDirectory().resolve(MenuFactory.messages[3]);
                FileUtil.deleteDirectory(csvFolder);
                FileUtil.createDirectory(csvFolder, false);
                final Map<String, List<Effect>> groups = data2 != null ? data2.exportGroups(csvFolder) : null;
                if (groups != null) {
                    final String topGroupName = MenuFactory.messages[0];
                    final Cache parent = Cache.create(ApplicationState.getInstance(), topGroupName, catalog.getLibrary().getRootCache(), true, true, new Date());

                    for (final Map.Entry<String, List<Effect>> group : groups.entrySet()) {
                        final String categoryName = group.getKey();
                        final List<Effect> assays = group.getValue();

                        if (CollectionUtil.isEmpty((Collection)assays) && loggers2 != null) {
                            continue;
                        }

                        final Cache category = Cache.create(ApplicationState.getInstance(), categoryName, parent, true, true, new Date());
                        for (final Effect assay : assays) {
                            final ProjectItem entry = assay.createItem(true, ApplicationState.getInstance(), project, true, false);
                            if (entry == null && loggers2 != null) {
                                continue;
                            }
                            entry.save(category.getFolder(), null, true, false, false, true);
                        }
                    }
                    return;
                }
            }));
        }

        if (loggers == null) {
            Logger2.log("");
        }
        return actions;
    }

    public static void setLoggers(final Logger2[] loggers) {
        MenuFactory.loggers = loggers;
    }

    public static Logger2[] getLoggers() {
        return MenuFactory.loggers;
    }

    private static Logger2[] loggers;
    private static final String[] messages;

    // decodes the string table, stored in two parts
    static {
        final String[] decoded = new String[12];
        int count = 0;
        final Logger2[] initial = new Logger2[1];
        String data = "";
        int dataLength = "".length();
        MenuFactory.setLoggers(initial);
        char chunkLength = '\u000e';
        int offset = -1;
        int seed = 107;
        boolean lastPart = false;
        while (true) {
            offset++;
            final char[] chars = data.substring(offset, offset + chunkLength).toCharArray();
            int pos = 0;
            // a chunk of at most one char is decoded before its length is checked
            boolean force = chars.length <= 1;
            while (force || pos < chars.length) {
                force = false;
                final int key;
                switch (pos % 7) {
                    case 0:
                        key = 96;
                        break;
                    case 1:
                        key = 41;
                        break;
                    case 2:
                        key = 113;
                        break;
                    case 3:
                        key = 115;
                        break;
                    case 4:
                        key = 31;
                        break;
                    case 5:
                        key = 8;
                        break;
                    default:
                        key = 91;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ (seed ^ key));
                pos++;
            }
            decoded[count++] = new String(chars).intern();
            if ((offset += chunkLength) < dataLength) {
                chunkLength = data.charAt(offset);
                continue;
            }
            if (lastPart) {
                break;
            }
            data = "";
            dataLength = "".length();
            chunkLength = '\u0015';
            offset = -1;
            seed = 87;
            lastPart = true;
        }
        messages = decoded;
    }
}
