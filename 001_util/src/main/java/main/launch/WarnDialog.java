/*
 * Shows project warnings at launch: for each project with a non-empty warning config text, a modal
 * dialog takes the title, body and button label from tag-like sections of that text and displays
 * them under the project's name. The close button and Escape hide the dialog, and each show or
 * hide also registers or removes it as a keyboard consumer on the current app state.
 */
package main.launch;

import app.appstate.RvAppState;
import app.project.RvProject;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import util.components.RvIconHelper;
import util.gen.RvUtil;

import view.gen.IEventConsumer;

public class WarnDialog extends JDialog implements IEventConsumer.KeyboardOnly {

  private static final String WARN_CONF = "warn.conf";

  private static final long serialVersionUID = 509827798645224058L;
  
  private enum PatternKey {

    /**
     * DOTALL lets a section span several lines, and the lazy group stops at the first closing tag,
     * so "<b>x</b>" inside a body section is kept whole.
     */
    TITLE("<title[^>]*>(.*?)</title>"), BODY("<body[^>]*>(.*?)</body>"), BUTTON("<button[^>]*>(.*?)</button>");
    
    Pattern regexPattern;

    PatternKey(String pattern) {
      this.regexPattern = Pattern.compile(pattern, Pattern.DOTALL);
    }

    public Pattern getRegex() {
      return this.regexPattern;
    }
  }

  /**
   * Flipped by display(): the first call shows the dialog, the next one (the close button) hides
   * it.
   */
  private boolean isShown = false;
  
  public WarnDialog(Window parent) {
    
    /** Create dialog */
    super(parent, ModalityType.APPLICATION_MODAL);
    
    setLocationRelativeTo(null);
    setModal(true);
    setDefaultCloseOperation(DISPOSE_ON_CLOSE);
  }
  
  /**
   * A separate dialog is built for each project whose text is non-empty, and because each is
   * application-modal, display blocks until it is hidden, so warnings appear one after another.
   */
  public static void initializeIfNeeded(Window parent, ArrayList<RvProject> projects) {
    
    WarnDialog warnDialog = null;
    
    for(RvProject rvProject : projects) {
      
      String text = rvProject.readWarnConf(WARN_CONF);
      
      if(! RvUtil.isNullOrEmpty(text)) {
        
        warnDialog = new WarnDialog(parent);
        warnDialog.display(text, rvProject);
      }
    }  
  }
  
  private void display(String txt, RvProject project) {
    
    JPanel panel = new JPanel(new BorderLayout());
    
    JLabel label = new JLabel();
    String btnTxt = getHtmlContent(txt, PatternKey.BUTTON);
    
    JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 5, 5));
    JButton closeButton = new JButton(btnTxt != "" ? btnTxt : "OK");
    // Goes through display() so isShown flips back to false and the modal call in display(String,
    // RvProject) returns.
    closeButton.addActionListener(e -> display());
    
    String title = getHtmlContent(txt, PatternKey.TITLE);
    setTitle(title != "" ? title : "Title");
    
    manageLabel(txt, label, project);
    buttonPanel.add(closeButton);
    
    panel.setBorder(new EmptyBorder(5, 5, 5 ,5));
    panel.add(label);
    panel.add(buttonPanel, BorderLayout.PAGE_END);
    
    this.setContentPane(panel);
    
    // Must run before display(), since the blocking modal call leaves no later point to size the
    // dialog.
    pack();
    
    display();
  }
  
  private void manageLabel(String txt, JLabel label, RvProject project) {
    
    String msg = getMsg(txt, project);
    
    label.setText(msg);
    label.setIcon(RvIconHelper.setImageIcon("icons/dialogues/", "warning", 18));
  }
  
  private String getMsg(String txt, RvProject project) {
    
    StringBuilder text = new StringBuilder();
    text.append("<html>").append("<body>");

    // The project name is put in bold above the extracted body, so the user can tell which project
    // the warning is for.
    text.append("<b>").append(project.getName()).append("</b><br>");
    
    String content = getHtmlContent(txt, PatternKey.BODY);
    
    text.append(content);
   
    text.append("</body>").append("</html>");
   
    return text.toString();
  }
  
  private String getHtmlContent(String text, PatternKey pattern) {
    
    // Only the first match is used, and with no match the result is an empty string.
    Matcher matcher = pattern.getRegex().matcher(text);
    String bodyContent = "";
    
    if (matcher.find()) {
      bodyContent = matcher.group(1);
    }
    
    return bodyContent;
  }

  private void display() {
    
    isShown = ! isShown;
    setVisible(isShown);
  }
  
  @Override
  public void setVisible(boolean visible) {
    // Registration is skipped when there is no current app state, but the dialog is still shown or
    // hidden.
    RvAppState.ifCurrent(as -> {
      if (visible) as.pushConsumer(this);
      else as.removeConsumer(this);
    });

    super.setVisible(visible);
  }

  @Override
  public void dispose() {
    // Closing from the window frame disposes without calling setVisible, so release keyboard routing here.
    RvAppState.ifCurrent(as -> as.removeConsumer(this));
    super.dispose();
  }
  
  
  /** --------------------------------------------------------------------
   * {@inheritDoc}
   */
  @Override
  public boolean consumeKeyEvent(KeyEvent e) {
    
    if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
      setVisible(false);
    }
    // Returns true for every key, not only Escape.
    return true;
  }
}
