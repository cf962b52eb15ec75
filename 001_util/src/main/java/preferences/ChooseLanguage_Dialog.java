/*
 * Modal utility dialog that lets the user pick the interface language and previews it live: each
 * selection in the language selector switches the translation and unit locales at once and
 * relabels the dialog. OK stores the chosen code in the user configuration and hides the dialog,
 * while Escape or the window's close box restores the locale passed to the constructor. While the
 * dialog has focus, application key events are switched off through the core's app state, and they
 * are switched back on when it closes. The public fields dialogConfirmed and newCurrentLanguage
 * hold the outcome.
 */
package preferences;

import components.LanguageSelector;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

import main.MySurvey_Core;

import net.miginfocom.swing.MigLayout;

import system.MySurveyConfiguration;

import util.components.RvIconHelper;
import util.units.RvUtilUnits;

public class ChooseLanguage_Dialog extends JDialog {

  private static final long serialVersionUID = 2689925427179519182L;

  /**
   * Frame the dialog centres itself on. An explicit parent frame takes precedence over the core's
   * frame.
   */
  private JFrame m_parentFrame;

  private MySurvey_Core m_core;

  private MySurveyConfiguration m_MySurvey_Config;

  private LanguageSelector languageCombobox;

  /**
   * Set true only at the end of the constructor, so selector events raised while the dialog is
   * being built do not change the locale.
   */
  private boolean FrameisInitialized = false;

  private JDialog currentDialog;
  private JButton okButton;
  private boolean SomeOptionshaveChanged = false;

  private JCheckBox chckbxAppliquerPourTous;

  /**
   * Language code in force when the dialog opened; discarding falls back to it.
   */
  private String m_CurrentLanguage = "";
  public String newCurrentLanguage = "";

  /**
   * True after OK, false after a discard.
   */
  public boolean dialogConfirmed = false;

  ActionListener escapeKeyActionListener = new ActionListener() {
    @Override
    public void actionPerformed(ActionEvent e) {

      DiscardAndCloseDialog();
    }
  };

  /**
   * Create the dialog.
   */
  public ChooseLanguage_Dialog(MySurvey_Core core, Frame parentFrame, String currentLanguageParam) {

    // Application-modal, so setVisible(true) blocks the caller until the dialog is hidden.
    super(parentFrame, Dialog.ModalityType.APPLICATION_MODAL);
    setType(Window.Type.UTILITY);

    this.setResizable(false);
    this.currentDialog = this;

    this.setSize(278, 175);

    m_core = core;
    if (m_core != null) {
      this.m_parentFrame = m_core.getFrame();
    }
    if (parentFrame != null) {
      // A non-null parentFrame must be a JFrame, or this cast throws ClassCastException.
      this.m_parentFrame = (JFrame) parentFrame;
    }

    m_CurrentLanguage = currentLanguageParam;
    newCurrentLanguage = m_CurrentLanguage;


    // Closing the window routes through the same discard logic as Escape.
    this.addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosing(WindowEvent e) {
        DiscardAndCloseDialog();
      }
    });

    this.addComponentListener(new ComponentAdapter() {

      @Override
      public void componentHidden(ComponentEvent e) {
      }

      @Override
      public void componentShown(ComponentEvent e) {

        // Re-centres on every show and clears the change flag, so each opening starts clean.
        setLocationRelativeTo(m_parentFrame);
        SomeOptionshaveChanged = false;

      }

    });

    this.addWindowFocusListener(new WindowFocusListener() {

      @Override
      public void windowGainedFocus(WindowEvent e) {
        if (m_core != null) {
          m_core.appState().ignoreApplicationKeyEvents();
        }
        // Runs on every focus gain, not just once, so the selector is reset to m_CurrentLanguage
        // each time focus returns.
        initializeComponents();
      }

      @Override
      public void windowLostFocus(WindowEvent e) {

      }

    });


    KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
    this.getRootPane().registerKeyboardAction(escapeKeyActionListener, stroke,
        JComponent.WHEN_IN_FOCUSED_WINDOW);

    if (this.m_core != null) {
      m_MySurvey_Config = m_core.get_MySurvey_Configuration();
    }
    setTitle(Translation.getString("ChooseLanguage_Dialog.ttc.Dialogtitle"));


    // One column and three rows: the selector, the checkbox in the growing middle row, and the OK
    // button.
    getContentPane().setLayout(new MigLayout("", "[252px,grow]", "[][grow][]"));
    this.languageCombobox = new LanguageSelector();

    languageCombobox.addActionListener(e -> {
      if (FrameisInitialized) {
        // Each selector item is a String array whose element at index 2 is the language code, for
        // example "fr".
        String[] languageItem = (String[]) languageCombobox.getSelectedItem();
        newCurrentLanguage = languageItem[2];

        Locale aLocale = new Locale(newCurrentLanguage);
        // Both the message and unit locales change immediately, so updatefields can relabel the
        // dialog in the new language.
        Translation.setLocalemsg(aLocale);
        RvUtilUnits.setLocaleBoth(aLocale);
        updatefields();
      }
    });

    getContentPane().add(languageCombobox, "cell 0 0,grow");


    chckbxAppliquerPourTous = new JCheckBox(
        Translation.getString("ChooseLanguage_Dialog.ttc.chckbxAppliquerPourTous"));
    getContentPane().add(chckbxAppliquerPourTous, "cell 0 1,alignx left");
    chckbxAppliquerPourTous.setSelected(true);

    okButton = new JButton(Translation.getString("ChooseLanguage_Dialog.ttc.okButton"));
    getContentPane().add(okButton, "cell 0 2,growx");

    okButton.addActionListener(e -> {
      SaveAndCloseDialog();
    });

    okButton.setIcon(RvIconHelper.setImageIcon("icons/dialogues/", "check_ok.png", 12));

    okButton.setActionCommand("OK");

    // pad the OK button inside its original border
    Border border = okButton.getBorder();
    Border margin = new EmptyBorder(2, 20, 2, 20);
    okButton.setBorder(margin);
    // Keeps the button's look-and-feel border outside and adds 20 pixels of horizontal padding
    // inside it.
    okButton.setBorder(new CompoundBorder(border, margin));

    // Enter triggers OK anywhere in the dialog.
    getRootPane().setDefaultButton(okButton);

    FrameisInitialized = true;

  }

  /**
   * Reloads every visible label from Translation after a locale change. Any new translated text
   * added to the dialog must also be refreshed here.
   */
  private void updatefields() {

    String s = Translation.getString("ChooseLanguage_Dialog.ttc.Dialogtitle");
    currentDialog.setTitle(s);

    chckbxAppliquerPourTous
        .setText(Translation.getString("ChooseLanguage_Dialog.ttc.chckbxAppliquerPourTous"));

    okButton.setText(Translation.getString("ChooseLanguage_Dialog.ttc.okButton"));

  }

  private void SaveAndCloseDialog() {

    applyFieldsToUI();

    // The locale was already applied when the language was selected; this step only persists it,
    // and only when a configuration is available.
    if (m_MySurvey_Config != null) {
      MySurveyConfiguration.set_USERLANGUAGE(newCurrentLanguage);
      m_MySurvey_Config.writeUserConfig();

    }
    SomeOptionshaveChanged = false;
    dialogConfirmed = true;
    setVisible(false);
    if (m_core != null) {
      // Pairs with ignoreApplicationKeyEvents in the focus listener.
      m_core.appState().manageApplicationKeyEvents();

    }

  }

  private void DiscardAndCloseDialog() {
    // Starts at 0, which equals JOptionPane.OK_OPTION, so when nothing is flagged as changed the
    // previous language is restored and the dialog closes without asking.
    int result = 0;
    // check if there are unsaved changes


    if (SomeOptionshaveChanged) {
      String confirmDialog =
          Translation.getString("Configuration_Dialog.ttc.11");

      result = JOptionPane.showConfirmDialog(currentDialog,
          confirmDialog, Translation.getString("Configuration_Dialog.ttc.12"),
          JOptionPane.OK_CANCEL_OPTION);
    }

    if (result == JOptionPane.CANCEL_OPTION) {
      // windowClosing listeners run before JDialog applies its close operation, so choosing Cancel
      // here keeps the window open.
      setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
    } else if (result == JOptionPane.OK_OPTION) {
      setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
      SomeOptionshaveChanged = false;
      newCurrentLanguage = m_CurrentLanguage;

      // restore the previous language
      Locale aLocale = new Locale(m_CurrentLanguage);
      Translation.setLocalemsg(aLocale);

      // Both locales are restored here, as a selection sets both through setLocaleBoth.
      RvUtilUnits.setLocaleBoth(aLocale);

      dialogConfirmed = false;
      setVisible(false);
      if (m_core != null) {
        m_core.appState().manageApplicationKeyEvents();

      }


    }
  }


  private void applyFieldsToUI() {
  }

  private void initializeComponents() {

    // An empty starting language is treated as English before the selector is set.
    if (m_CurrentLanguage.equals("")) {
      m_CurrentLanguage = "en";
    }
    // set it to the current language
    languageCombobox.setSelectedLanguage(m_CurrentLanguage);

  }


}
