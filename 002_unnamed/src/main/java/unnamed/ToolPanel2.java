package unnamed;

import rv3D.NotNull;
import rv3D.Nullable;
import demolition.RvDemoManager;
import gpu.computing.RvGPUManager.Blinkers;
import bibliothek.util.Path;

import java.io.File;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;

public class ToolPanel2 extends BaseToolPanel {
    @Nullable
    public static File lastDirectory;
    private static final String[] STRINGS;

    static {
        // decodes the packed string table: first section with key 86, second with key 58
        String[] table = new String[32];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        char chunkLength = '\u0017';
        int position = -1;

        outer:
        while (true) {
            int key = 86;
            String chunk = data.substring(++position, position + chunkLength);
            int section = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                int index = 0;
                boolean checkEnd = chars.length > 1;
                while (!checkEnd || index < chars.length) {
                    int mask;
                    switch (index % 7) {
                        case 0:
                            mask = 42;
                            break;
                        case 1:
                            mask = 18;
                            break;
                        case 2:
                            mask = 84;
                            break;
                        case 3:
                            mask = 6;
                            break;
                        case 4:
                            mask = 45;
                            break;
                        case 5:
                            mask = 78;
                            break;
                        default:
                            mask = 110;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (key ^ mask));
                    index++;
                    checkEnd = true;
                }

                String decoded = new String(chars).intern();
                switch (section) {
                    case 0:
                        table[count++] = decoded;
                        if ((position += chunkLength) < dataLength) {
                            chunkLength = data.charAt(position);
                            break;
                        }
                        STRINGS = table;
                        lastDirectory = null;
                        break outer;
                    default:
                        table[count++] = decoded;
                        if ((position += chunkLength) < dataLength) {
                            chunkLength = data.charAt(position);
                            continue outer;
                        }
                        data = "";
                        dataLength = "".length();
                        chunkLength = '$';
                        position = -1;
                        break;
                }

                key = 58;
                chunk = data.substring(++position, position + chunkLength);
                section = 0;
            }
        }
    }

    public ToolPanel2(@NotNull AppContext4 _context, @NotNull Path _path, @NotNull PropertyMap _properties) {
        super(_context, _path, _properties);
        initPanel(_properties);
    }

    protected final void initPanel(PropertyMap propertyMap) {
        initComponents();
        initListeners();
        toolBar = createToolBar();
        buffer = createBuffer(propertyMap);
        layoutComponents();
        setActionOffers(createActionSource());
    }

    @Override
    protected java.nio.file.Path getDefaultPath() {
        return Paths.get(STRINGS[31]);
    }

    @Override
    public String getLabel() {
        return LocalizedMessage.format(STRINGS[21]);
    }

    @Override
    public final String getTitleText() {
        ProjectInfo2 projectInfo2 = Workspace.current().getProject();
        String string = LocalizedMessage.format(STRINGS[12]);
        if (projectInfo2 instanceof Project2) {
            java.nio.file.Path projectPath = ((Project2) projectInfo2).getFilePath();
            if (!CollectionUtil.isEmpty(projectPath)) {
                String string1 = projectPath.toString();
                string = string + STRINGS[2] + string1 + "";
                if (!projectPath.toFile().exists()) {
                    JOptionPane.showMessageDialog((JDialog) Settings3.lookup().map(Settings3::getWindow).orElse(null), LocalizedMessage.format(STRINGS[20], STRINGS[22], STRINGS[8], projectPath.toString()), STRINGS[5], 1);
                }
            }
        }
        return string;
    }

    @Override
    protected final JToolBar createToolBar() {
        JToolBar jToolBar = super.createToolBar();
        jToolBar.add(new JToolBar.Separator());
        addOpenButton(jToolBar);
        addBrowseButton(jToolBar);
        addNewButtons(jToolBar);
        addDemolitionToggle(jToolBar);
        addExtraButtons(jToolBar);
        addHelpButton(jToolBar);
        return jToolBar;
    }

    public void addOpenButton(JToolBar jToolBar) {
        OpenAction openAction = new OpenAction(this, null);
        LocalizedMessage localizedMessage = new LocalizedMessage(STRINGS[16], new LocalizedMessage(STRINGS[6]));
        List<String> list = ButtonFactory.listOf(STRINGS[0], STRINGS[24]);
        jToolBar.add(ButtonFactory.createButton(LocalizedMessage.EMPTY, list, STRINGS[13], null, openAction, localizedMessage, 32));
    }

    public void addBrowseButton(JToolBar jToolBar) {
        BrowseAction browseAction = new BrowseAction(this, null);
        jToolBar.add(ButtonFactory.createButton(LocalizedMessage.EMPTY, ButtonFactory.listOf(new String[]{STRINGS[23], STRINGS[11]}), STRINGS[27], null, browseAction, new LocalizedMessage(STRINGS[25]), 32));
    }

    public void addNewButtons(JToolBar jToolBar) {
        NewAction newAction = new NewAction(this, null);
        jToolBar.add(ButtonFactory.createButton(LocalizedMessage.EMPTY, ButtonFactory.listOf(new String[]{STRINGS[26], STRINGS[18]}), STRINGS[27], null, newAction, new LocalizedMessage(STRINGS[10]), 32));
        jToolBar.add(new JToolBar.Separator());
    }

    public void addDemolitionToggle(JToolBar jToolBar) {
        DemolitionAction demolitionAction = new DemolitionAction(this, null);
        JToggleButton toggleButton = ButtonFactory.createToggleButton(LocalizedMessage.EMPTY, ButtonFactory.listOf(new String[]{STRINGS[4], STRINGS[7]}), STRINGS[27], null, demolitionAction, new LocalizedMessage(STRINGS[3]), 32);
        jToolBar.add(toggleButton);
        toggleButton.setSelected(Blinkers.DEMOLITION.isEnabled());
    }

    public void addExtraButtons(JToolBar toolBar) {}

    public void addHelpButton(JToolBar jToolBar) {
        List<String> list = ButtonFactory.listOf(new String[]{STRINGS[19]});
        LocalizedMessage localizedMessage = new LocalizedMessage(STRINGS[1]);
        HelpAction helpAction = new HelpAction(this, null);
        jToolBar.add(ButtonFactory.createButton(LocalizedMessage.EMPTY, list, STRINGS[28], null, helpAction, localizedMessage, 32), STRINGS[15]);
    }

    private LocalizedMessage getModeLabel() {
        return new LocalizedMessage(RvDemoManager.current().isActive() ? STRINGS[30] : STRINGS[17]);
    }

    final void openFiles() {
        ArrayList<NameFilter> arrayList = new ArrayList<NameFilter>();
        NameFilter filter = RvDemoManager.filterFactory.create(new LocalizedMessage(STRINGS[29]));
        arrayList.add(filter);
        FileChooserResult result = FileDialogs.show(ChooserMode.OPEN_MULTIPLE, lastDirectory, null, arrayList, null, new LocalizedMessage(STRINGS[9]));
        if (!result.isApproved()) {
            return;
        }

        List<File> files = result.getSelectedFiles();
        lastDirectory = result.getSelectedFile().getParentFile();
        RvDemoManager.current().openAll((Collection<File>) files);
    }

    final void openFile() {
        File file = RvDemoManager.chooseFile(null, lastDirectory);
        if (file == null) {
            return;
        }

        lastDirectory = file.getParentFile();
        RvDemoManager.current().open(file);
    }

    public void refreshToolBar() {
        if (buffer.getActive() != null) {
            Logger2.log.error(STRINGS[14]);
        }

        if (getContentContainer().getComponentCount() > 1) {
            getContentContainer().remove(1);
        }

        RenderTask2 renderTask = new RenderTask2();
        TaskAdapter taskAdapter = new TaskAdapter(renderTask, kernel);
        buffer.register(renderTask, kernel, taskAdapter);
        RenderReport renderReport = RvDemoManager.current().getRenderReport();
        ReportAdapter reportAdapter = new ReportAdapter(renderReport, kernel);
        buffer.register(renderReport, kernel, reportAdapter);
        if (Feature2.isEnabled(new Feature2[]{Feature2.DebugMode})) {
            ProgressListener progressListener = new ProgressListener(RvDemoManager.current());
            ProgressAdapter progressAdapter = new ProgressAdapter(progressListener, kernel);
            buffer.register(progressListener, kernel, progressAdapter);
        }

        buffer.build();
        getContentContainer().add(buffer.getComponent(), 1);
    }
}
