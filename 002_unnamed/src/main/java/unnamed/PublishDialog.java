package unnamed;

import demolition.RvDemoManager.DEMO_STATUS;
import demolition.RvDemoCampaign;
import demolition.RvDemoCampaign.DEMO_CAMP_STAGE;
import demolition.RvDemoManager;
import demolition.RvDemoManager.OctreeProjectionType;
import pov.panoramic.ErrorCodes;

import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.CompletableFuture;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.io.FileUtils;
import org.jdesktop.swingx.JXDatePicker;

public class PublishDialog extends JDialog implements KeyHandler {
    private static final String OUTPUT_SUB_DIR;
    private static final long serialVersionUID = 1L;

    private static final String[] strings;

    private transient RvDemoCampaign project;

    private int state = 0;
    private boolean dirty = false;
    private boolean saved;
    private boolean changed = false;

    private DEMO_CAMP_STAGE stage;
    private OctreeProjectionType demoMode;

    private boolean wasLocked;

    private JTextField nameField;
    private JTextArea notesArea;
    private JLabel statusLabel;
    private JXDatePicker datePicker;
    private JComboBox<String> channelCombo, modeCombo;

    private JButton buildButton, actionButton, closeButton, patchButton;

    public RvDemoCampaign getProject() {
        return project;
    }

    private void markDirty() {
        saved = true;
        dirty = true;

        buildButton.setEnabled(true);
        actionButton.setEnabled(false);
        patchButton.setEnabled(demoMode != OctreeProjectionType.DISABLED);
    }

    /**
     * Initializes the publish dialog.
     */
    public PublishDialog(Window parent, RvDemoCampaign project) {
        super(parent, LocalizedMessage.format(strings[57]), Dialog.ModalityType.APPLICATION_MODAL);

        int mode = SettingsDialog3.getMode();

        saved = false;

        this.project = project;

        getContentPane().setLayout(new MigLayout("", strings[50], strings[31]));

        JLabel nameLabel = new JLabel(LocalizedMessage.format(strings[1]));
        getContentPane().add(nameLabel, strings[64]);
        
        nameField = new JTextField();
        getContentPane().add(nameField, strings[0]);

        JLabel notesLabel = new JLabel(LocalizedMessage.format(strings[7]));
        getContentPane().add(notesLabel, strings[46]);
        
        notesArea = new JTextArea();
        notesArea.setFont(notesLabel.getFont());
        notesArea.setLineWrap(true);
        notesArea.setWrapStyleWord(true);
        
        JScrollPane notesScrollPane = new JScrollPane(notesArea);
        getContentPane().add(notesScrollPane, strings[9]);

        JLabel dateLabel = new JLabel(LocalizedMessage.format(strings[33]));
        getContentPane().add(dateLabel, strings[12]);
        
        datePicker = new JXDatePicker(); 
        getContentPane().add(datePicker, strings[63]);

        JLabel channelLabel = new JLabel(LocalizedMessage.format(strings[34]));
        getContentPane().add(channelLabel, strings[18]);
        
        Vector<String> channelItems = new Vector<>(DEMO_STATUS.values().length);
        
        for (DEMO_STATUS value : DEMO_STATUS.values()) {
        	if (value != DEMO_STATUS.NONE) {
        		channelItems.add(value.getName());
        	}
		}
        
        channelCombo = new JComboBox<>(channelItems);

        getContentPane().add(channelCombo, strings[67]);
        
        JLabel modeLabel = new JLabel(LocalizedMessage.format(strings[49]));
        getContentPane().add(modeLabel, strings[3]);
        
        Vector<String> modeItems = new Vector<>();
        modeItems.add(LocalizedMessage.format(strings[10]));
        modeItems.add(LocalizedMessage.format(strings[16]));
        modeItems.add(LocalizedMessage.format(strings[4]));
        modeCombo = new JComboBox<>(modeItems);
        getContentPane().add(modeCombo, strings[20]);

        JLabel statusTitleLabel = new JLabel(LocalizedMessage.format(strings[68]));
        getContentPane().add(statusTitleLabel, strings[38]);

        statusLabel = new JLabel(strings[40]);
        getContentPane().add(statusLabel, strings[36]);

        patchButton = new JButton(LocalizedMessage.format(strings[55]));
        getContentPane().add(patchButton, strings[47]);
        patchButton.addActionListener((event) -> { confirmSave(); });

        buildButton = new JButton();
        buildButton.setIcon(IconLoader.load(strings[29], strings[58], 12));
        getContentPane().add(buildButton, strings[24]);
        
        actionButton = new JButton(LocalizedMessage.format(strings[13]));
        getContentPane().add(actionButton, strings[65]);

        closeButton = new JButton();
        closeButton.setIcon(IconLoader.load(strings[29], strings[25], 12));
        getContentPane().add(closeButton, strings[60]);

        pack();
        setLocationRelativeTo(parent);

        loadState(false);
        bindListeners();

        if (Logger2.current() == null) {
        	mode++;
        	SettingsDialog3.setMode(mode);
        }
    }

    /**
     * Shows the patch dialog for the selected demo mode, returns true if it was confirmed.
     */
    private boolean confirmSave() {
        boolean save = PatchDialog.showPatchDialog(SwingUtilities.getWindowAncestor(this), selectedDemoMode(), false);
        
        if (save) {
            pushProject();

            saved = true;

            setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
            
            prepareDesign();

            refreshButtons();
            updateControls();
        }
        
        return save;
    }

    /**
     * Closes the single given project from the document.
     * 
     * @see #pushProject()
     */
    public static void closeProject(RvDemoCampaign projectToClose) {
        RvDemoManager document = RvDemoManager.getInstance();
        document.fireEventCampaignsModified(Arrays.asList(projectToClose), false);
    }

    /**
     * Passes this dialog's project to {@link #closeProject(RvDemoCampaign)}.
     * 
     * @see #closeProject(RvDemoCampaign)
     */
    private void pushProject() {
        closeProject(project);
    }

    /** Marks the dialog dirty and resets the project to the design stage. */
    private void prepareDesign() {
        dirty = true;

        project.setDirty();
        setStage(DEMO_CAMP_STAGE.DESIGN, 0);
    }

    /** Binds required action listeners. */
    private void bindListeners() {
        SwingStyles.listenTextChanges(nameField, e -> this.markDirty());
        SwingStyles.listenTextChanges(notesArea, e -> this.markDirty());
        datePicker.addActionListener((event) -> { markDirty(); });
        channelCombo.addActionListener((event) -> { markDirty(); });
        modeCombo.addActionListener((event) -> { 
            selectedDemoMode(); markDirty();
        });

        buildButton.addActionListener((event) -> { 
            commitEdits();
        });

        actionButton.addActionListener((event) -> { runStage(); });
        closeButton.addActionListener((event)  -> { hideDialog(); });
    }

    /** Applies the current edits to the project. */
    private void commitEdits() {
        changed = dirty || saved;

        project.setDirty();

        saved = false;

        loadState(true);
        pushProject();

        project.refresh();
    }

    /** Runs the action belonging to the project's current stage. */
    private void runStage() {
        final int mode = SettingsDialog3.getSystemFlag();
        
        switch (project.getStage()) {
            case DESIGN -> {
                publishAsync();
                
                if (mode != 0) {
                	updateControls();
                	return;
                }
            }
            
            case COMPILED -> {
            }
           
         	case PUBLISHED -> {
         		compileOnly();
         		
         		updateControls();
         		return;
         	}
         	
         	default -> {
         		updateControls();
         		return;
         	}
        }
        
        publishToDisk();
        
        if (mode != 0) {
        	updateControls();
        	return;
        }
        
        compileOnly();
        updateControls();
    }

    /** Handles cancel button behavior. */
    private void hideDialog() {
        int mode = SettingsDialog3.getMode();
    	
        if (state != 1) {
            setVisible(false);
            
            if (mode == 0) {
                return;
            }
        }

        RvDemoManager document = RvDemoManager.getInstance();
        document.abort();

        state = 0;
    }

    /** Updates the text and icons of dialog buttons. */
    private void refreshButtons() {
        int mode = SettingsDialog3.getMode();
        final var stage = currentStage();

        String buildLabel = LocalizedMessage.format(strings[51]);
        String closeLabel = LocalizedMessage.format((state != 1) ? strings[28] : strings[22]);

        String actionLabel;
        ImageIcon actionIcon;

        resolve: {
            if (state == 1) {
                actionLabel = LocalizedMessage.format(strings[5]);
                actionIcon = IconLoader.load(strings[21], strings[56], 16);
                
                if (mode == 0) {
                    break resolve;
                }
            }

            switch (stage) {
                case DESIGN:
                    actionLabel = LocalizedMessage.format(strings[39]);
                    actionIcon = IconLoader.load(strings[61], strings[17], 16);
                    
                    if (mode == 0) {
                        break resolve;
                    }
                    // fall through
                case COMPILED:
                    actionLabel = LocalizedMessage.format(strings[32]);
                    actionIcon = IconLoader.load(strings[11], strings[44], 16);
                    
                    if (mode == 0) {
                        break resolve;
                    }
                    // fall through
                case PUBLISHED:
                    actionLabel = LocalizedMessage.format(strings[8]);
                    actionIcon = IconLoader.load(strings[19], strings[2], 16);
                    
                    if (mode == 0) {
                        break resolve;
                    }
                    // fall through
                default:
                    actionLabel = "";
                    actionIcon = IconLoader.load(strings[23], "", 16);
            }
        }
        
        actionButton.setText(actionLabel);
        actionButton.setIcon(actionIcon);
        buildButton.setText(buildLabel);
        closeButton.setText(closeLabel);
        patchButton.setIcon(IconLoader.load(strings[27], strings[6], 16));
    }

    /** Returns the apply mode currently selected in the channel combo. */
    private DEMO_STATUS selectedChannel() {
    	return DEMO_STATUS.values()[channelCombo.getSelectedIndex() + 1];
    }
    
    /** Returns current build stage. */
    private DEMO_CAMP_STAGE currentStage() {
        return stage;
    }

    /** Returns the rendering mode currently selected in the mode combo. */
    private OctreeProjectionType selectedDemoMode() {
    	int flag = SettingsDialog3.getSystemFlag();
    	
        switch (modeCombo.getSelectedIndex()) {
	        case 1:
	        	demoMode = OctreeProjectionType.DEMO_PATCH;
	        	if (flag != 0) {
	        		break;
	        	}
	        case 2:
	        	demoMode = OctreeProjectionType.DEMO_HQ_FLATTEN;
	        	if (flag != 0) {
	        		break;
	        	}
	        default:
	        	demoMode = OctreeProjectionType.DISABLED;
	       	 	break;
        }
        
        return demoMode;
    }

    /** Updates UI elements corresponding to render mode. */
    private void setDemoMode(OctreeProjectionType demoMode) {
    	int flag = SettingsDialog3.getSystemFlag();
    	
        if (this.demoMode != demoMode) {
            RvDemoManager document = RvDemoManager.getInstance();
            document.dirtyAllLocators();
        }
        
        this.demoMode = demoMode;

        switch (this.demoMode) {
        	 case DEMO_HQ_FLATTEN:
		         modeCombo.setSelectedIndex((flag!=0) ? 2 : 0);
		         break;
        	 case DEMO_PATCH:
		         modeCombo.setSelectedIndex((flag!=0) ? 1 : 0);
		         break;
            default:
            	modeCombo.setSelectedIndex(0);
            	break;
        }
    }

    @Override
    public boolean handleKey(KeyEvent event) {
        return true;
    }

    /**
     * Displays this dialog as a modal dialog and waits until the dialog is closed.
     *
     * @return true if changes were committed with the build button, false otherwise.
     */
    public boolean showAndWait() {
        ApplicationState.instance().register(this);
        
        setVisible(true);
        
        ApplicationState.instance().unregister(this);

        return changed;
    }

    /**
     * Writes the UI values into the project when active, and loads the UI from the project.
     */
    private void loadState(boolean active) {
    	int mode = SettingsDialog3.getMode();
    	
        if (active) {
            project.setName(nameField.getText());
            project.setComment(notesArea.getText());
            project.setDate(datePicker.getDate());

            DEMO_STATUS channel = selectedChannel();
            project.setStatus(channel);

            if (project.isDirty()) {
                setStage(DEMO_CAMP_STAGE.DESIGN, 0);
            }

            project.setProjType(selectedDemoMode());

            if (mode == 0) {
                dirty = saved;

                refreshButtons();
                updateControls();
                return;
            }
        }
        
        nameField.setText(project.getName());
        notesArea.setText(project.getComment());
        datePicker.setDate(project.getDate());

        setChannel(project.getStatus());
        demoMode = project.getProjType();
        setDemoMode(demoMode);

        setStage(project.getStage(), state);
        
        dirty = saved;

        refreshButtons();
        updateControls();
    }

    private void setChannel(DEMO_STATUS channel) {
    	project.setStatus(channel);
    	
    	channelCombo.setSelectedIndex(channel.ordinal() - 1);	
    }
    
    private void setStage(DEMO_CAMP_STAGE stage, int state) {
    	int mode = SettingsDialog3.getMode();
    	
    	this.state = state;
        this.stage = stage;
        
        project.setStage(stage);

        if (project == RvDemoManager.getInstance().getActiveCampaign()) {
            statusLabel.setText(this.stage.title());
            
            if (mode == 0) {
            	return;
            }
        }
        statusLabel.setText(LocalizedMessage.format(strings[53]));
    }

    private void updateControls() {
        boolean enable = state != 1;

        // prevent editing changes while publishing
        SwingStyles.setEnabledRecursive(this, enable);

        buildButton .setEnabled(enable &&  dirty);
        patchButton .setEnabled(enable && (demoMode != OctreeProjectionType.DISABLED));
        actionButton.setEnabled((project == RvDemoManager.getInstance().getActiveCampaign()) && enable && !dirty);
        closeButton .setEnabled((state == 1 && !RvDemoManager.getInstance().isAborting()) || (enable && !saved));
    }

    private CompletableFuture<ErrorCodes> publishAsync() {
    	if (state == 1) {
    		return CompletableFuture.supplyAsync(() -> ErrorCodes.SKIPPED);
    	}

    	RvDemoManager document = RvDemoManager.getInstance();

        if (document.isBusy()) {
            Log.LOGGER.error(strings[37]);

            document.setBusyIfNot(true, true, this);
            document.abort();

            document.freeBusy();
        }

        Set<?> pending = document.getAffectedLocators();

        int i = JOptionPane.showConfirmDialog(this,
        		LocalizedMessage.format(strings[42], pending.size()),
        		LocalizedMessage.format(strings[48], 3),
                JOptionPane.OK_CANCEL_OPTION
        );

        if (i != JOptionPane.OK_OPTION) {
            return null;
        }

        if (selectedDemoMode() != OctreeProjectionType.DEMO_HQ_FLATTEN) {
            setDemoMode(OctreeProjectionType.DEMO_HQ_FLATTEN);

            if (!confirmSave()) {
                return null;
            }

            commitEdits();
        }

        wasLocked = document.isAutoPreview();
        
        document.setAutoPreview(true);

        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

        state = 1;

        loadState(true);

        return document.compileDemoThread(null)
                .thenApplyAsync(result -> {
                    int mode = SettingsDialog3.getMode();

                    if (result == ErrorCodes.SUCCESS) {
                        onSuccess();
                        
                        if (mode == 0) {
                        	return result;
                        }
                    }
                    onFailure();
                    return result;
                }).exceptionally(exception -> {
                    Log.LOGGER.error(strings[14]);
                    Log.LOGGER.error(Log.stackTrace(exception));

                    if (state < 2) {
                        onFailure();
                    }

                    return ErrorCodes.SKIPPED;
                });
    }

    private void onFailure() {
        setStage(DEMO_CAMP_STAGE.DESIGN, 0);
        finishSession();
    }

    private void onSuccess() {
        setStage(DEMO_CAMP_STAGE.COMPILED, 2);

        saved = false;
        dirty = false;

        project.setClean();
        finishSession();

        changed = false;

        int i = JOptionPane.showConfirmDialog(this, LocalizedMessage.format(strings[30]),
                LocalizedMessage.format(strings[43]),
                JOptionPane.YES_NO_OPTION);

        if (i == JOptionPane.YES_OPTION) {
            SwingUtilities.invokeLater(this::publishToDisk);
        }
    }

    private void finishSession() {
        RvDemoManager document = RvDemoManager.getInstance();
        document.setAutoPreview(wasLocked);

        pushProject();

        setDefaultCloseOperation(HIDE_ON_CLOSE);

        refreshButtons();
        updateControls();
        
        document.updateAllViewsForce();
    }

    private boolean publishToDisk() {
		if (state == 1) {
			return false;
		}

    	loadState(true);

        Path target = resolveOutputPath();

        if (target == null) {
            return false;
        }
        
        RvDemoManager document = RvDemoManager.getInstance();
        Path source = document.getCampaignSavePath();

        try {
            // prepare the target directory, giving up if that fails
            if (!FileUtil.prepareTarget(target, true)) {
                return false;
            }

        	setStage(DEMO_CAMP_STAGE.PUBLISHED, 2);
        	
        	FileUtils.copyDirectory(source.toFile(), target.toFile());
        	
        	document.saveStandaloneCampaigns(target);
        	
            project.setPublishedPath(target);
        } catch (Exception exception) {
        	setStage(DEMO_CAMP_STAGE.COMPILED, 2);
        	
            Log.LOGGER.error(strings[62] + source + strings[66] + target);
            Log.LOGGER.error(Log.stackTrace(exception));

            pushProject();
            
            JOptionPane.showMessageDialog(null, strings[59] + target, "",
            		JOptionPane.ERROR_MESSAGE);
            
            return false;
        }

        refreshButtons();

        int i = JOptionPane.showConfirmDialog(null, LocalizedMessage.format(strings[15], strings[35], strings[45], target), "",
                JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE);

        if (i == JOptionPane.YES_OPTION) {
            Explorer.open(target);
        }
        
        return true;
    }

    private boolean compileOnly() {
		if (state == 1) {
			return false;
		}
		
		setStage(DEMO_CAMP_STAGE.COMPILED, 2);

        loadState(true);

        return true;
    }

    public Path resolveOutputPath() {
        List<?> assets = project.getContainers();
        if (assets.isEmpty()) {
            return null;
        }

        Path root = null;

        Project2 boundProject = (Project2) OpenProjects.current().getProject();
        if (boundProject == null) {
            Log.LOGGER.error(strings[26]);
            return null;
        }

        root = boundProject.getPath();

        Path output = boundProject.getOutputDir();
        if (CollectionUtil.isEmpty(root)) {
            root = output;
        }

        Path choice = FileChooser.choose(LocalizedMessage.format(strings[54]), root, this);
        if (choice == null) {
            return null;
        }

        try {
            choice = choice.resolve(project.getName());
        } catch (Exception e) {
            Log.LOGGER.error(Log.stackTrace(e));

            choice = choice.resolve(strings[41]);
        }

        // never write directly into the project's output directory
        if (choice.equals(output)) {
            try {
                choice = choice.resolve(strings[52]);
            } catch (Exception e) {
                Log.LOGGER.error(Log.stackTrace(e));
                return null;
            }
        }

        choice = AppPaths.normalize(choice);

        if (!FileUtil.isDirectory(choice)) {
            choice = null;
        }

        return choice;
    }

    // decodes the dialog's string table from two packed blocks
    static {
        String[] decoded = new String[69];
        int index = 0;
        String packed = "";
        int packedLength = packed.length();
        char size = '\u000e';
        int key = 45;
        boolean secondPart = false;

        int position = -1;
        while (true) {
            position++;
            char[] chars = packed.substring(position, position + size).toCharArray();

            int offset = 0;
            do {
                int factor;
                switch (offset % 7) {
                 case 0 -> factor = 105;
                 case 1 -> factor = 111;
                 case 2 -> factor = 35;
                 case 3 -> factor = 10;
                 case 4 -> factor = 10;
                 case 5 -> factor = 34;
                 default -> factor = 43;
                }
                chars[offset] = (char) (chars[offset] ^ (key ^ factor));
                offset++;
            } while (offset < chars.length);

            decoded[index++] = new String(chars).intern();

            position += size;
            if (position < packedLength) {
                size = packed.charAt(position);
                continue;
            }

            if (secondPart) {
                break;
            }

            secondPart = true;
            packed = "";
            packedLength = packed.length();
            size = '\u0014';
            key = 79;
            position = -1;
        }
        
        strings = decoded;
        OUTPUT_SUB_DIR = strings[52];
    }
}
