/*
 * Dockable browser panel for demolition campaigns. The constructor runs initPanel, which sets the
 * title icon and text, builds the toolbar, creates the tabbed viewer and installs the default
 * action offers. Toolbar buttons either hand work to the RvDemoManager singleton (adding a
 * campaign, importing chosen files, exporting to a chosen file) or flip the DEMOLITION blinker.
 * The static lastDirectory is shared by every instance, so the import and export dialogs start in
 * the folder of the last file picked. refreshToolBar rebuilds the viewer tabs and puts the pane
 * back at child index 1 of the panel component.
 */
package unnamed;

import rv3D.NotNull;
import rv3D.Nullable;
import app.appstate.RvAppState;
import app.project.RvProject;
import app.project.RvProjectManager;
import dockingframes.DF_Browser;
import demolition.RvDemoManager;
import gpu.computing.RvGPUManager.Blinkers;
import io.project.IRvProject;
import javafx.stage.FileChooser.ExtensionFilter;
import lorranix.RvDemoCampaignBrowser;
import lorranix.RvDemoCampaignStructure;
import lorranix.RvDemoLocatorBrowser;
import lorranix.RvDemoLocatorStructure;
import lorranix.RvDemoRegionStructure;
import lorranix.RvDemoTreeBrowser;
import main.MySurvey_Core;
import preferences.DemoPatternDialog;
import util.orga.RvConfigurationManager;
import bibliothek.util.Path;

import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;

public class DemolitionBrowser extends DF_Browser {
    /**
     * Static, so one value serves every browser instance. It is null until the first approved
     * import or export, and after that it holds the parent folder of the chosen file.
     */
    @Nullable
    public static File lastDirectory;
    /**
     * Indexed text table used for resource paths, message keys, icon names and tooltips. The
     * static initializer fills it once, and all later code reads it by position.
     */
    private static final String[] STRINGS;

    static {
        // decodes the packed string table: first section with key 86, second with key 58
        String[] table = new String[32];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        // Length of the next chunk to take from data. After each chunk is stored, the character at
        // the new position supplies the following length.
        char chunkLength = '\u0017';
        int position = -1;

        // The outer loop starts a chunk with key 86 and section -1. The inner loop converts that
        // chunk, then either goes back to the outer loop or, once the section's data is used up,
        // switches to key 58 and section 0.
        outer:
        while (true) {
            int key = 86;
            String chunk = data.substring(++position, position + chunkLength);
            int section = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                int index = 0;
                // checkEnd is true for chunks longer than one character. Otherwise the first pass
                // runs before the bound is tested, and every later pass tests it.
                boolean checkEnd = chars.length > 1;
                while (!checkEnd || index < chars.length) {
                    int mask;
                    // Each character is XORed with the key combined with one of seven masks chosen
                    // by index % 7, so the mask pattern repeats every seven characters. For
                    // example, with key 86, index 0 and index 7 both use 86 ^ 42.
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

                // Interned so that equal entries share one String instance.
                String decoded = new String(chars).intern();
                switch (section) {
                    // Section 0 appends each converted chunk. When no data remains, the table is
                    // published to STRINGS, lastDirectory is set to null and the whole initializer
                    // ends.
                    case 0:
                        table[count++] = decoded;
                        if ((position += chunkLength) < dataLength) {
                            chunkLength = data.charAt(position);
                            break;
                        }
                        STRINGS = table;
                        lastDirectory = null;
                        break outer;
                    // Section -1 appends each chunk and continues with key 86. When its data runs
                    // out, data, length, chunk size and position are reset for the second section,
                    // and control drops to the key 58 setup below.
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

                // Reached only after a chunk is stored without leaving the inner loop, so every
                // chunk of the second section is converted with key 58.
                key = 58;
                chunk = data.substring(++position, position + chunkLength);
                section = 0;
            }
        }
    }

    /**
     * Passes the context, dock path and configuration to DF_Browser and then builds the panel.
     * initPanel is final, so subclasses cannot change this build sequence.
     */
    public DemolitionBrowser(@NotNull MySurvey_Core _context, @NotNull Path _path, @NotNull RvConfigurationManager _properties) {
        super(_context, _path, _properties);
        initPanel(_properties);
    }

    /**
     * The toolbar and tabbed pane are assigned to the inherited m_toolbar and m_tabbedPane fields
     * before addComponents runs, and the default action offers are set last.
     */
    protected final void initPanel(RvConfigurationManager propertyMap) {
        updateTitleIcon();
        updateTitleText();
        m_toolbar = createToolBar();
        m_tabbedPane = createBrowserViewer(propertyMap);
        addComponents();
        setActionOffers(getDefActionOffers());
    }

    @Override
    protected java.nio.file.Path getIconPathRel() {
        return Paths.get(STRINGS[31]);
    }

    @Override
    public String getMenuText() {
        return LocalizedMessage.format(STRINGS[21]);
    }

    /**
     * Starts from a localized base title. When the main project is an RvProject with a non-empty
     * demolition campaign path, a separator and that path are appended. If the path does not exist
     * on disk, an information dialog (message type 1) opens on every call, parented to the topmost
     * window of the current app state, or to null when there is no app state.
     */
    @Override
    public final String getTitleText() {
        IRvProject projectInfo2 = RvProjectManager.getCurrent().getMainProject();
        String string = LocalizedMessage.format(STRINGS[12]);
        if (projectInfo2 instanceof RvProject) {
            java.nio.file.Path projectPath = ((RvProject) projectInfo2).getDemoCampPath();
            if (!CollectionUtil.isEmpty(projectPath)) {
                String string1 = projectPath.toString();
                string = string + STRINGS[2] + string1 + "";
                if (!projectPath.toFile().exists()) {
                    JOptionPane.showMessageDialog(RvAppState.maybeCurrent().map(RvAppState::getOnTop).orElse(null), LocalizedMessage.format(STRINGS[20], STRINGS[22], STRINGS[8], projectPath.toString()), STRINGS[5], 1);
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

    /**
     * The button asks RvDemoManager to add a campaign, passing -1 and null. Its tooltip nests one
     * localized message inside another. The 32 given to createButton is the same value every
     * toolbar button here uses.
     */
    public void addOpenButton(JToolBar jToolBar) {
        AbstractAction openAction = new AbstractAction(null) {
            @Override
            public void actionPerformed(ActionEvent e) {
                RvDemoManager.getInstance().addCampaign(-1, null);
            }
        };
        LocalizedMessage localizedMessage = new LocalizedMessage(STRINGS[16], new LocalizedMessage(STRINGS[6]));
        List<String> list = ButtonFactory.listOf(STRINGS[0], STRINGS[24]);
        jToolBar.add(ButtonFactory.createButton(LocalizedMessage.EMPTY, list, STRINGS[13], null, openAction, localizedMessage, 32));
    }

    /**
     * Import button; its action only delegates to openFiles.
     */
    public void addBrowseButton(JToolBar jToolBar) {
        AbstractAction browseAction = new AbstractAction(null) {
            @Override
            public void actionPerformed(ActionEvent e) {
                openFiles();
            }
        };
        jToolBar.add(ButtonFactory.createButton(LocalizedMessage.EMPTY, ButtonFactory.listOf(new String[]{STRINGS[23], STRINGS[11]}), STRINGS[27], null, browseAction, new LocalizedMessage(STRINGS[25]), 32));
    }

    /**
     * Going by the code, this button exports: its action delegates to openFile, which writes
     * campaigns to a file. A separator closes this group.
     */
    public void addNewButtons(JToolBar jToolBar) {
        AbstractAction newAction = new AbstractAction(null) {
            @Override
            public void actionPerformed(ActionEvent e) {
                openFile();
            }
        };
        jToolBar.add(ButtonFactory.createButton(LocalizedMessage.EMPTY, ButtonFactory.listOf(new String[]{STRINGS[26], STRINGS[18]}), STRINGS[27], null, newAction, new LocalizedMessage(STRINGS[10]), 32));
        jToolBar.add(new JToolBar.Separator());
    }

    /**
     * The toggle flips the global DEMOLITION blinker. Its selected state is copied from the
     * blinker after the button is added.
     */
    public void addDemolitionToggle(JToolBar jToolBar) {
        AbstractAction demolitionAction = new AbstractAction(null) {
            @Override
            public void actionPerformed(ActionEvent e) {
                Blinkers.DEMOLITION.toggleActive();
            }
        };
        JToggleButton toggleButton = ButtonFactory.createToggleButton(LocalizedMessage.EMPTY, ButtonFactory.listOf(new String[]{STRINGS[4], STRINGS[7]}), STRINGS[27], null, demolitionAction, new LocalizedMessage(STRINGS[3]), 32);
        jToolBar.add(toggleButton);
        toggleButton.setSelected(Blinkers.DEMOLITION.isActive());
    }

    /**
     * Empty hook, called between the demolition toggle and the help button.
     */
    public void addExtraButtons(JToolBar toolBar) {}

    /**
     * Help button that opens a modal DemoPatternDialog over the application frame, using the
     * active campaign's project type and the manager's auto-preview flag. The button is added with
     * a constraint string taken from the table.
     */
    public void addHelpButton(JToolBar jToolBar) {
        List<String> list = ButtonFactory.listOf(new String[]{STRINGS[19]});
        LocalizedMessage localizedMessage = new LocalizedMessage(STRINGS[1]);
        AbstractAction helpAction = new AbstractAction(null) {
            @Override
            public void actionPerformed(ActionEvent e) {
                RvDemoManager demoManager = RvDemoManager.getInstance();
                DemoPatternDialog.showModal(getAppState().getApplicationFrame(), demoManager.getActiveCampaign().getProjType(), demoManager.isAutoPreview());
            }
        };
        jToolBar.add(ButtonFactory.createButton(LocalizedMessage.EMPTY, list, STRINGS[28], null, helpAction, localizedMessage, 32), STRINGS[15]);
    }

    /**
     * Chooses one of two labels depending on the manager's auto-preview flag.
     */
    private LocalizedMessage getModeLabel() {
        return new LocalizedMessage(RvDemoManager.getInstance().isAutoPreview() ? STRINGS[30] : STRINGS[17]);
    }

    /**
     * Shows a multi-select open dialog limited to the standalone campaign extension, starting in
     * lastDirectory. On cancel nothing changes. Otherwise lastDirectory becomes the parent of
     * result.getSelectedFile(), and all selected files go to importCampaigns.
     */
    final void openFiles() {
        ArrayList<ExtensionFilter> arrayList = new ArrayList<ExtensionFilter>();
        ExtensionFilter filter = RvDemoManager.EXT_STANDALONE.getFileExtFilter(new LocalizedMessage(STRINGS[29]));
        arrayList.add(filter);
        FileChooserResult result = FileDialogs.show(ChooserMode.OPEN_MULTIPLE, lastDirectory, null, arrayList, null, new LocalizedMessage(STRINGS[9]));
        if (!result.isApproved()) {
            return;
        }

        List<File> files = result.getSelectedFiles();
        lastDirectory = result.getSelectedFile().getParentFile();
        RvDemoManager.getInstance().importCampaigns((Collection<File>) files);
    }

    /**
     * Asks the manager for an export target, starting in lastDirectory. A null result returns
     * early, so nothing is exported and lastDirectory stays as it was. Otherwise the file's folder
     * is stored before the campaigns are exported to that file.
     */
    final void openFile() {
        File file = RvDemoManager.browseForExportFile(null, lastDirectory);
        if (file == null) {
            return;
        }

        lastDirectory = file.getParentFile();
        RvDemoManager.getInstance().exportCampaigns(file);
    }

    public void refreshToolBar() {
        // When the tabbed pane already holds a panel, an error is logged, but the rebuild still
        // continues.
        if (m_tabbedPane.getPanel() != null) {
            Logger2.log.error(STRINGS[14]);
        }

        // Removing the old child at index 1 first keeps repeated refreshes from adding more and
        // more viewers to the component.
        if (component().getComponentCount() > 1) {
            component().remove(1);
        }

        // Tabs are added in this order: campaigns, then the region tree built by the manager, then
        // the locator tab in debug mode only. Each tab shares m_paramManager.
        RvDemoCampaignStructure renderTask = new RvDemoCampaignStructure();
        RvDemoCampaignBrowser taskAdapter = new RvDemoCampaignBrowser(renderTask, m_paramManager);
        m_tabbedPane.addBrowserTab(renderTask, m_paramManager, taskAdapter);
        RvDemoRegionStructure renderReport = RvDemoManager.getInstance().createStructure();
        RvDemoTreeBrowser reportAdapter = new RvDemoTreeBrowser(renderReport, m_paramManager);
        m_tabbedPane.addBrowserTab(renderReport, m_paramManager, reportAdapter);
        if (Feature2.isEnabled(new Feature2[]{Feature2.DebugMode})) {
            RvDemoLocatorStructure progressListener = new RvDemoLocatorStructure(RvDemoManager.getInstance());
            RvDemoLocatorBrowser progressAdapter = new RvDemoLocatorBrowser(progressListener, m_paramManager);
            m_tabbedPane.addBrowserTab(progressListener, m_paramManager, progressAdapter);
        }

        // removeTabsIfSingle runs after every tab is added, and only then is the pane inserted at
        // index 1, after the first child.
        m_tabbedPane.removeTabsIfSingle();
        component().add(m_tabbedPane.getComponent(), 1);
    }
}
