package preferences;

import io.files.FileFormatStyle;

import java.awt.Dimension;
import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javafx.stage.FileChooser;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.TitledBorder;

import net.miginfocom.swing.MigLayout;

import properties.RvConstraints;

import rv3D.NotNull;
import rv3D.Nullable;

import util.RvTranslation;
import util.components.PanelBrowse;
import util.components.RvUtilComponent;
import util.components.parsing.RvRuleManager;

/** =======================================================
 *                    Preference Panel for Rules
 *======================================================== */
public class PanelRules extends JPanel{
    
    private static final long serialVersionUID = 1L;
    
    
    /** A button used to compile rules files and check their validity */
    protected JButton m_btnCompile;
    
    /** where the rules are stored*/
    protected @NotNull Path m_pathRules;
    
    
    /** the manager of rules associated with this panel*/
    protected final @NotNull RvRuleManager m_ruleManager;


    private JPanel m_panelMain;


    private JTextArea m_txtOutput;
    

    
    //##################################################################
    //                              BUILD AND RESET
    //##################################################################

    /** Construction of the panel, using
     * @param ruleManager The rule manager associated with it
     */
    public PanelRules(@NotNull RvRuleManager ruleManager){this.m_ruleManager = Objects.requireNonNull(ruleManager);
                                                          // init() runs inside the constructor, so the rule
                                                          // manager must already be assigned here; every
                                                          // widget below reads from it.
                                                          init();}
    
    

    /** After creation of the preferences dialog, creates
     * the Rules tab panel.
     */
    public final JPanel init() {
        
       // The browse panel below starts at m_pathRules, so the path has to be set before the
       // widgets are built.
       setDefaultRulesPath();
       
       // the mig manager in wrapped columns
       RvConstraints.Mig mgr = new RvConstraints.Mig("wrap 1", "[grow, fill]", "[][]");
       setLayout(mgr.construct());



       // enable/disable
       final JCheckBox cbxEnable = new JCheckBox((Icon) null, m_ruleManager.isEnabled());
       cbxEnable.setText(RvTranslation.getString("DisplayParameters_Dialog.ttc.rulesEnabled"));
       cbxEnable.setToolTipText(RvTranslation.getString("DisplayParameters_Dialog.ttc.rulesEnabled.tooltip")); 
       // Each toggle writes the state straight into the rule manager and refreshes the report;
       // nothing waits for the dialog to be confirmed.
       cbxEnable.addActionListener( e -> { updateEnabled( cbxEnable.isSelected() ); } );
       add(cbxEnable);

    
       // panel outlined      
       m_panelMain = new JPanel();
       m_panelMain.setBorder(new TitledBorder(null, "", TitledBorder.LEADING, TitledBorder.TOP, null, null));
       m_panelMain.setLayout(new MigLayout("wrap 1, gap 0", "[grow, fill]", "[][][]"));     
       add(m_panelMain);

       // Rules Browser
       List<FileChooser.ExtensionFilter> filters = new ArrayList<>();
       filters.add(new FileChooser.ExtensionFilter("Rules files (*.rules)", "*.rules"));//$NON-NLS-2$
       // The rules filter is added first, so it is the one listed first in the chooser, ahead of
       // the generic filter.
       FileFormatStyle.addFilterAll(filters);

       // The callback result tells the browser whether the path was accepted; a null path is
       // refused and m_pathRules keeps its old value.
       PanelBrowse panelBrowser = new PanelBrowse(m_pathRules, new RvTranslation("DisplayParameters_Dialog.ttc.rulesMain"), filters, this::onBrowsed);       
       m_panelMain.add(panelBrowser);

       // button to compile rules
       m_btnCompile = new JButton(RvTranslation.getString("DisplayParameters_Dialog.ttc.compileRules"));
       m_btnCompile.setToolTipText(RvTranslation.getString("DisplayParameters_Dialog.ttc.compileRules.tooltip")); 
       // Compiling always uses the last accepted path, not whatever may be typed and not yet
       // confirmed in the browser.
       m_btnCompile.addActionListener( e -> {recompileRules();} );
       m_panelMain.add(m_btnCompile);
       
       // text area
       m_txtOutput = new JTextArea("");

       JScrollPane scrollPane = new JScrollPane(m_txtOutput);
       scrollPane.setPreferredSize(new Dimension(300, 200));

       m_panelMain.add(scrollPane);
       
       // enable or not according to rules manager
       updateEnabled( m_ruleManager.isEnabled() );
       
       return this;
    }
    
    
    
    /** update enable status of rules compiling and files
     */
    private void updateEnabled(boolean bEnabled) { m_ruleManager.setEnabled(bEnabled);
                                                   // The report is refreshed on every toggle, so
                                                   // disabling also shows the manager's current
                                                   // messages.
                                                   m_txtOutput.setText(m_ruleManager.getNotif().createMessageReport());
                                                   RvUtilComponent.setEnabledPropagate(m_panelMain, bEnabled); }
    
    
    
    /** update path of rules files
     */
    private boolean onBrowsed(@Nullable Path path) {return setPath(path);}
    
    
    
    /**
     * Null means the selection was cancelled or invalid; returning false keeps the previous path.
     */
    private boolean setPath( @Nullable Path path ) {if(path == null) {return false;}
                                                                      
                                                    m_pathRules = path;
                                                    return true; }
    
    
    /** try to recompile the rules files into the rule manager
     */
    private void recompileRules() { m_ruleManager.readCustomRules( m_pathRules.toFile() );
                                    // The report is read after compiling so that it shows the
                                    // errors or notes from this run.
                                    m_txtOutput.setText(m_ruleManager.getNotif().createMessageReport()); }
    
    
    
    /** set the current path for the rules to the one managed by the rule manager instance
     * @return reference to the default rules path
     */
    public @NotNull Path setDefaultRulesPath() { File fileRules = m_ruleManager.getCustomRulesFile();
                                                   // With no custom rules file, the path becomes the
                                                   // empty relative path, so compiling would then
                                                   // target that path.
                                                   m_pathRules = fileRules != null ? fileRules.toPath() : Paths.get("");
                                                   return m_pathRules; }



}
