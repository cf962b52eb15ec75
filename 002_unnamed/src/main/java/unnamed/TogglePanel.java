/*
 * A Swing panel with three axis-lock toggle buttons, the read-only value fields they highlight,
 * and a device combo box next to a button that opens an item list dialog. Clicking a toggle runs
 * onToggle, which writes the matching lock flag to the shared TransformController, restyles the
 * paired field and enables or disables the other two toggles; refreshState copies the controller's
 * flags back into the buttons. The first toggle is tied to the X axis, the second to Z and the
 * third to Y. Layout constraints, labels and font names come from the static string table, which
 * the static initializer fills before any instance exists. initialize must be called after
 * construction to install the combo listener and model, and onItemEvent keeps the combo in step
 * with items moved to or from trash.
 */
package unnamed;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.util.Arrays;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

import net.miginfocom.swing.MigLayout;

/**
 * Observes application selection events so trash moves can add or remove combo entries.
 */
public class TogglePanel extends JPanel implements SelectionObserver
{
   private static final long serialVersionUID = 1L;

   /**
    * Axis colours for the selected-field border: red for the first field, green for the second,
    * blue for the third.
    */
   private static final Color redColor = Color.RED;
   private static final Color greenColor = Color.GREEN;
   private static final Color blueColor = Color.BLUE;
   private static final Color grayColor = Color.GRAY;
   /**
    * One-pixel gray border used whenever a field's toggle is not selected.
    */
   private static final Border defaultBorder = BorderFactory.createMatteBorder(1, 1, 1, 1, grayColor);
   /**
    * Zero-width outer part of every field's compound border, kept so both border styles share the
    * same structure.
    */
   private static final Border marginBorder = new EmptyBorder(0, 0, 0, 0);
   /**
    * Both fonts are assigned in the static initializer, after the string table, because their
    * family names come from it.
    */
   private static final Font plainFont;
   private static final Font boldFont;

   /**
    * While this is null, refreshState and onToggle return without touching the buttons or the
    * controller.
    */
   private AppContext context = null;
   private Settings settings = AppDirectories.loadSettings();

   public Settings getSettings() {
      return settings;
   }

   public void setSettings(Settings settings) {
      this.settings = settings;
   }

   private JToggleButton firstToggle;

   public JToggleButton getFirstToggle() {
      return firstToggle;
   }

   private JToggleButton secondToggle;
   private JToggleButton thirdToggle;

   public JToggleButton getSecondToggle() {
      return secondToggle;
   }

   public JToggleButton getThirdToggle() {
      return thirdToggle;
   }

   public void setContext(AppContext context) {
      this.context = context;
   }

   private JTextField firstField;
   private JTextField secondField;
   private JTextField thirdField;
   private JTextField fourthField;

   /**
    * Package-private so ComboSelectionListener, which receives this panel, can reach it.
    */
   JComboBox<Element2> comboBox;
   private JPanel fieldPanel;

   private JButton dialogButton;
   /**
    * Non-null only while showDialog is running, so refreshDevices reloads the dialog only during
    * that time.
    */
   private ItemListDialog dialog;
   private JPanel comboPanel;

   public JTextField getFirstField() {
      return firstField;
   }

   public JTextField getSecondField() {
      return secondField;
   }

   public JTextField getThirdField() {
      return thirdField;
   }

   public JTextField getFourthField() {
      return fourthField;
   }

   /**
    * Swing fires no action event from setSelected, so onToggle does not run here and the
    * controller's lock flag is left as it was. A disabled toggle is left unchanged.
    */
   public void toggleFirst() {
      if (firstToggle.isEnabled()) {
         firstToggle.setSelected(!firstToggle.isSelected());
      }
   }

   public void toggleSecond() {
      if (secondToggle.isEnabled()) {
         secondToggle.setSelected(!secondToggle.isSelected());
      }
   }

   public void toggleThird() {
      if (thirdToggle.isEnabled()) {
         thirdToggle.setSelected(!thirdToggle.isSelected());
      }
   }

   public void setFirstText(String text) {
      firstToggle.setText(text);
   }

   public void setSecondText(String text) {
      secondToggle.setText(text);
   }

   public void setThirdText(String text) {
      thirdToggle.setText(text);
   }

   /**
    * Any exception during construction is logged and swallowed, which leaves later components null
    * and skips the observer registration at the end.
    */
   public TogglePanel(AppContext context) {
      try {
         this.context = context;

         this.setLayout(new MigLayout(strings[6], strings[31], strings[10]));
         // Preferred size of 465 by 48 pixels.
         this.setPreferredSize(new Dimension(465, 48));

         this.fieldPanel = new JPanel();
         fieldPanel.setLayout(new MigLayout(strings[0], strings[21], strings[28]));

         // All three toggles share this size spec.
         final String buttonDim = strings[14];

         final LocalizedMessage xTooltip = new LocalizedMessage(strings[24], "");

         final List<LocalizedMessage> xMessages = ButtonFactory.createMessageList(strings[9], strings[11]);
         final JToggleButton fta = ButtonFactory.createToggleButton(LocalizedMessage.EMPTY, xMessages, buttonDim, xTooltip, 20, true);
         this.firstToggle = fta;
         // The listener captures the final local so onToggle can tell, by identity, which button
         // was clicked.
         firstToggle.addActionListener(event -> TogglePanel.this.onToggle(fta));
         this.fieldPanel.add(firstToggle, strings[27]);

         final LocalizedMessage yTooltip = new LocalizedMessage(strings[3], "");

         final List<LocalizedMessage> yMessages = ButtonFactory.createMessageList(strings[30], strings[16]);
         final JToggleButton stb = ButtonFactory.createToggleButton(LocalizedMessage.EMPTY, yMessages, buttonDim, yTooltip, 20, true);
         this.secondToggle = stb;
         secondToggle.addActionListener(event -> TogglePanel.this.onToggle(stb));
         this.fieldPanel.add(secondToggle, strings[2]);

         // Reuses the same tooltip key as the second toggle.
         final LocalizedMessage zTooltip = new LocalizedMessage(strings[3], "");

         final List<LocalizedMessage> zMessages = ButtonFactory.createMessageList(strings[29], strings[17]);
         final JToggleButton ttc = ButtonFactory.createToggleButton(LocalizedMessage.EMPTY, zMessages, buttonDim, zTooltip, 20, true);
         this.thirdToggle = ttc;
         thirdToggle.addActionListener(event -> TogglePanel.this.onToggle(ttc));
         this.fieldPanel.add(thirdToggle, strings[7]);

         this.comboPanel = new JPanel();
         this.add(comboPanel, strings[32]);
         this.comboPanel.setLayout(new MigLayout("", strings[33], strings[5]));

         final String dialogIcon = strings[19];

         this.dialogButton = new JButton();
         this.dialogButton.addActionListener(event -> this.showDialog());
         // The same icon name is loaded in three variants for the normal, selected and rollover
         // states, each at size 20.
         this.dialogButton.setIcon(IconLoader.loadIcon(dialogIcon, strings[35], 20));
         this.dialogButton.setSelectedIcon(IconLoader.loadIcon(dialogIcon, strings[22], 20));
         this.dialogButton.setRolloverIcon(IconLoader.loadIcon(dialogIcon, strings[12], 20));
         this.comboPanel.add(dialogButton, strings[34]);

         this.comboBox = new JComboBox<>();
         this.comboBox.setEditable(false);
         this.comboPanel.add(comboBox, strings[25]);
         this.comboBox.setRenderer(new DeviceRenderer());

         // The first three fields start with this text; the fourth starts empty.
         final String defaultText = strings[18];

         this.firstField = new JTextField(defaultText);
         styleField(firstField);
         this.fieldPanel.add(firstField, strings[20]);

         this.secondField = new JTextField(defaultText);
         styleField(secondField);
         this.fieldPanel.add(secondField, strings[26]);

         this.thirdField = new JTextField(defaultText);
         styleField(thirdField);
         this.fieldPanel.add(thirdField, strings[23]);

         // The fourth field is always created and styled, so its getter returns a component even
         // when it is not added to the panel.
         this.fourthField = new JTextField();
         styleField(fourthField);

         if (PlatformInfo.isSupported()) {
            this.fieldPanel.add(fourthField, strings[13]);
         }

         // The fields only display values; users change state through the toggles.
         this.firstField.setEditable(false);
         this.secondField.setEditable(false);
         this.thirdField.setEditable(false);
         this.fourthField.setEditable(false);

         this.add(fieldPanel, strings[1]);
         // Registered last, so the panel only observes events once every component above exists.
         ApplicationState.getInstance().addSelectionObserver(this);
      } catch (Exception error) {
         Logger2.LOG.error(error);
      }
   }

   /**
    * Keeps the dialog in a field while it is shown so refreshDevices can reload it, then clears it
    * once showDialog returns.
    */
   private void showDialog() {
      javax.swing.JFrame frame = context.getMainFrame();
      String title = LocalizedMessage.format(strings[4]);
      this.dialog = new ItemListDialog(frame, title, true);
      dialog.showDialog();
      this.dialog = null;
   }

   /**
    * Right-aligns the text with a 20-pixel top and 30-pixel right margin, and applies the
    * unselected border, matching what applyFieldStyle sets for false.
    */
   private void styleField(JTextField field) {
      field.setFont(plainFont);
      field.setHorizontalAlignment(SwingConstants.RIGHT);
      field.setMargin(new Insets(20, 0, 0, 30));
      field.setBorder(new CompoundBorder(marginBorder, defaultBorder));
   }

   /**
    * Pulls the lock flags from the controller. Example: X and Y locked, Z not: first and third are
    * selected, so the second is disabled because the other two are on, while the first and third
    * stay enabled. In ignore-constraints mode every toggle is cleared and disabled, but the fields
    * keep their current style.
    */
   public void refreshState() {
      if (context == null) {
         return;
      }
      TransformController controller = TransformController.getInstance();
      if (controller.isIgnoreConstraints()) {
         firstToggle.setSelected(false);
         secondToggle.setSelected(false);
         thirdToggle.setSelected(false);
         firstToggle.setEnabled(false);
         secondToggle.setEnabled(false);
         thirdToggle.setEnabled(false);
      } else {
         // The second toggle reads the Z flag and the third reads Y, matching the setters used in
         // onToggle.
         firstToggle.setSelected(controller.isXAxisLocked());
         secondToggle.setSelected(controller.isZAxisLocked());
         thirdToggle.setSelected(controller.isYAxisLocked());
         applyFieldStyle(firstField, firstToggle.isSelected(), redColor);
         applyFieldStyle(secondField, secondToggle.isSelected(), greenColor);
         applyFieldStyle(thirdField, thirdToggle.isSelected(), blueColor);
         // A toggle is disabled when both of the others are selected, so the buttons never let a
         // user lock a third axis.
         firstToggle.setEnabled(!(secondToggle.isSelected() && thirdToggle.isSelected()));
         secondToggle.setEnabled(!(firstToggle.isSelected() && thirdToggle.isSelected()));
         thirdToggle.setEnabled(!(firstToggle.isSelected() && secondToggle.isSelected()));
      }
   }

   /**
    * In ignore-constraints mode this clears and disables all toggles and also resets all three
    * controller flags. Otherwise it updates only the clicked toggle's controller flag and field,
    * plus the enabled state of the other two.
    */
   private void onToggle(JToggleButton button) {
      if (context == null) {
         return;
      }
      TransformController controller = TransformController.getInstance();
      if (controller.isIgnoreConstraints()) {
         firstToggle.setSelected(false);
         secondToggle.setSelected(false);
         thirdToggle.setSelected(false);
         firstToggle.setEnabled(false);
         secondToggle.setEnabled(false);
         thirdToggle.setEnabled(false);
         controller.setXAxisLocked(false);
         controller.setYAxisLocked(false);
         controller.setZAxisLocked(false);
      } else {
         if (button == firstToggle) {
            thirdToggle.setEnabled(!(firstToggle.isSelected() && secondToggle.isSelected()));
            secondToggle.setEnabled(!(firstToggle.isSelected() && thirdToggle.isSelected()));
            controller.setXAxisLocked(firstToggle.isSelected());
            applyFieldStyle(firstField, firstToggle.isSelected(), redColor);
         }
         if (button == secondToggle) {
            thirdToggle.setEnabled(!(secondToggle.isSelected() && firstToggle.isSelected()));
            firstToggle.setEnabled(!(secondToggle.isSelected() && thirdToggle.isSelected()));
            controller.setZAxisLocked(secondToggle.isSelected());
            applyFieldStyle(secondField, secondToggle.isSelected(), greenColor);
         }
         if (button == thirdToggle) {
            firstToggle.setEnabled(!(thirdToggle.isSelected() && secondToggle.isSelected()));
            secondToggle.setEnabled(!(thirdToggle.isSelected() && firstToggle.isSelected()));
            controller.setYAxisLocked(thirdToggle.isSelected());
            applyFieldStyle(thirdField, thirdToggle.isSelected(), blueColor);
         }
      }
   }

   /**
    * Selected fields get the bold font and a 2-pixel border in the axis colour; unselected ones
    * return to the plain font and the gray border.
    */
   private void applyFieldStyle(JTextField field, boolean selected, Color color) {
      if (selected) {
         field.setFont(boldFont);
         Border lineBorder = BorderFactory.createMatteBorder(2, 2, 2, 2, color);
         field.setBorder(new CompoundBorder(marginBorder, lineBorder));
      } else {
         field.setFont(plainFont);
         field.setBorder(new CompoundBorder(marginBorder, defaultBorder));
      }
   }

   /**
    * Installs the listener before the model so that setting the selected index at the end reaches
    * it. The chosen index is the last item equal to its own project's primary device, and 0 when
    * none is; for items A, B, C where only B is its project's primary device, index 1 is selected.
    */
   public void initialize(ApplicationState settings) {
      comboBox.addActionListener(new ComboSelectionListener(this));

      Element2[] devices = loadDevices();

      DefaultComboBoxModel<Element2> model = new DefaultComboBoxModel<>(devices);
      comboBox.setModel(model);

      int toSelectIndex = 0;
      for (int index = 0; index < comboBox.getItemCount(); index++) {
         Element2 item = comboBox.getItemAt(index);

         Element2 owner = null;
         ProjectInfo2 info = item.getProjectInfo();

         if (info != null) {
            owner = info.getPrimaryDevice();
         }
         if (owner != null && item.equals(owner)) {
            toSelectIndex = index;
         }
      }
      comboBox.setSelectedIndex(toSelectIndex);
   }

   /**
    * Replaces the whole model, reloads an open dialog, then reselects the current project's
    * primary device.
    */
   public void refreshDevices() {
      Element2[] devices = loadDevices();

      DefaultComboBoxModel<Element2> model = new DefaultComboBoxModel<>(devices);
      comboBox.setModel(model);

      if (dialog != null) {
         dialog.reloadAll();
      }
      selectCurrentDevice();
   }

   /**
    * Empty results are returned as they are, without filtering.
    */
   private Element2[] loadDevices() {
      Element2[] devices = SessionContext.getDevices(true);
      if (CollectionUtil.isEmpty(devices)) {
         return devices;
      }
      // Trashed items are left out of the list
      Element2[] filtered = Arrays.stream(devices).filter(item -> !(item instanceof OwnedItem owned) || !owned.isTrashed()).toArray(Element2[]::new);
      return filtered;
   }

   /**
    * Matching uses matches rather than equals. The index is only set when it differs from the
    * current one, and nothing changes when there is no project, no primary device or no matching
    * item.
    */
   public void selectCurrentDevice() {
      ProjectInfo2 project = SessionContext.getProjectInfo();

      Element2 currentDevice = project != null ? project.getPrimaryDevice() : null;
      if (currentDevice == null) {
         return;
      }

      final int selectedIndex = comboBox.getSelectedIndex();

      for (int index = 0; index < comboBox.getItemCount(); index++) {
         if (currentDevice.matches(comboBox.getItemAt(index))) {
            if (selectedIndex != index) {
               comboBox.setSelectedIndex(index);
            }
            return;
         }
      }
   }

   /**
    * Only trash moves of OwnedItem instances are handled. A trashed item is removed and selection
    * moves to the project's primary device, or to its fallback device when there is no primary. A
    * restored item is added back if it is absent.
    */
   @Override
   public void onItemEvent(WorkspaceEvent event) {
      ProjectItem item = event.getItem();
      if (item instanceof OwnedItem owned) {
         if (event.getType() == ChangeType.ITEM_MOVED_TO_OR_FROM_TRASH) {
            // The combo is created with a default model, and initialize and refreshDevices replace
            // it with a DefaultComboBoxModel, so the cast matches both.
            DefaultComboBoxModel<Element2> model = (DefaultComboBoxModel<Element2>) comboBox.getModel();
            if (model == null) {
               return;
            }
            if (owned.isTrashed()) {
               model.removeElement(owned);
               ProjectInfo2 projectInfo = SessionContext.getProjectInfo();
               if (projectInfo == null) {
                  return;
               }
               Element2 project = projectInfo.getPrimaryDevice();
               if (project == null) {
                  project = projectInfo.getFallbackDevice();
               }
               if (project != null) {
                  for (int index = 0; index < comboBox.getItemCount(); index++) {
                     if (project.matches(comboBox.getItemAt(index))) {
                        comboBox.setSelectedIndex(index);
                        return;
                     }
                  }
               }
            } else {
               int index = model.getIndexOf(owned);
               if (index < 0) {
                  // Restored items are appended at the end of the list, not at their earlier
                  // position.
                  model.addElement((Element2) owned);
               }
            }
         }
      }
   }
   
   /**
    * The static initializer installs a fresh three-element array here before building the local
    * table.
    */
   public static void setSharedStrings(String[] strings) {
      TogglePanel.sharedStringArray = strings;
   }

   public static String[] sharedStrings() {
      return TogglePanel.sharedStringArray;
   }

   private static String[] sharedStringArray;
   private static final String[] strings;

   static {
      // Thirty-six slots, matching the indexes 0 to 35 used by the constructor, the dialog and the
      // fonts.
      String[] decoded = new String[36];
      int count = 0;
      setSharedStrings(new String[3]);

      // Decodes the string table: every chunk is preceded by its length and XOR-masked
      String data = "";
      int dataLength = "".length();
      // Two segments are processed in turn, each with its own seed; lastPart marks the second, so
      // the loop stops after it rather than restarting.
      char chunkLength = 5;
      int position = -1;
      int seed = 17;
      boolean lastPart = false;
      while (true) {
         position++;
         // Reads the chunk that starts just after the current length character.
         char[] chars = data.substring(position, position + chunkLength).toCharArray();
         int index = 0;
         do {
            int key;
            switch (index % 7) {
               case 0:
                  key = 68;
                  break;
               case 1:
                  key = 98;
                  break;
               case 2:
                  key = 50;
                  break;
               case 3:
                  key = 15;
                  break;
               case 4:
                  key = 13;
                  break;
               case 5:
                  key = 6;
                  break;
               default:
                  key = 100;
                  break;
            }
            // Each character is XORed with the segment seed combined with a key that repeats every
            // seven positions.
            chars[index] = (char) (chars[index] ^ (seed ^ key));
            index++;
         } while (index < chars.length);
         // Interned strings fill the table in order of appearance.
         decoded[count++] = new String(chars).intern();
         position += chunkLength;
         if (position < dataLength) {
            // The character right after a chunk gives the length of the next one.
            chunkLength = data.charAt(position);
            continue;
         }
         if (lastPart) {
            break;
         }
         data = "";
         dataLength = "".length();
         chunkLength = '*';
         position = -1;
         seed = 102;
         lastPart = true;
      }

      // The fonts are created here, after the table is complete, because both family names are
      // read from it.
      strings = decoded;
      plainFont = new Font(strings[15], Font.PLAIN, 11);
      boldFont = new Font(strings[8], Font.BOLD, 11);
   }
}
