/*
 * Builds a Swing toolbar of mutually exclusive radio buttons that switch the context into an
 * item-creation mode, plus an optional panel of overlay buttons. The constructor runs init, which
 * either builds buttons directly through the addOption methods or reads option lines into four
 * parallel lists that later drive selection, enabling and visibility. A click flows from a
 * button's listener through applyValue into the context's applyCreateMode, and updateButtons then
 * restores which buttons are selected and enabled. The overlay panel and its item list are static,
 * so every instance shares the last panel built. All user-visible text and commands come from a
 * string table decoded once in the static initializer.
 */
package unnamed;

import rv3D.NotNull;
import rv3D.Nullable;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JRadioButton;

/**
 * Reusable ButtonBar with default button and radio button options.
 */
public class RadioButtonBar extends BaseToolBar
    implements ActionListener
{

  private static final long serialVersionUID = 1L;

  /**
   * Assigned in the static initializer only after the string table is decoded, because it reads an
   * entry of that table.
   */
  private static final String TAG;

  /**
   * Chooses between the direct button set and the list-driven set, and in updateButtons and
   * updateState between the simple and the detailed refresh path.
   */
  protected boolean       enabled      = false;
  /**
   * Created only by init in enabled mode or by removeAll; addRadioButtonWithCommand adds every new
   * button to it, so that one button at a time stays selected.
   */
  @Nullable
  private ButtonGroup     buttonGroup  = null;
  /**
   * Set by addDefaultOption, and selectDefault reads it, so addDefaultOption has to run before
   * selectDefault.
   */
  private JRadioButton    defaultButton;

  /**
   * The four lists are parallel: index i of buttons matches index i of commands, values and
   * labels, and applyButton relies on that pairing.
   */
  @Deprecated()
  private List<JRadioButton> buttons   = new ArrayList<>();
  @Deprecated()
  private List<String>    commands     = new ArrayList<String>();
  @Deprecated()
  private List<Integer>   values       = new ArrayList<Integer>();
  /**
   * Despite its name, it holds the optional sixth field of each option line, which applyButton
   * passes on as the locked label name.
   */
  @Deprecated()
  private List<String>    labels       = new ArrayList<String>();

  /**
   * Starts at the default command and is later changed only to a non-default command that was
   * applied.
   */
  public String           selectedCommand = strings[9];
  private static ToolBarPanel panel;
  private static List<ButtonFactory> items;
  /**
   * Holds 72 entries decoded in the static initializer; every literal this class uses is an index
   * into it.
   */
  private static final String[] strings;

  // Decodes the string table from its two encoded blocks.
  static
  {
    // Walks two encoded blocks in turn, each cut into chunks. The character after each chunk gives
    // the length of the next chunk, and the first length and the key differ per block. Each
    // character is XORed with the key XORed with a mask that cycles over seven positions. Each
    // decoded chunk is interned and stored at the next table index.
    final String[] table = new String[72];
    int count = 0;
    String block = "";
    int blockLength = "".length();
    char chunkLength = '\t';
    int key = 37;
    boolean lastBlock = false;
    int pos = -1;
    while (true)
    {
      pos++;
      final char[] chars = block.substring(pos, pos + chunkLength).toCharArray();
      int index = 0;
      do
      {
        int mask;
        switch (index % 7)
        {
          case 0:
            mask = 87;
            break;
          case 1:
            mask = 16;
            break;
          case 2:
            mask = 84;
            break;
          case 3:
            mask = 117;
            break;
          case 4:
            mask = 25;
            break;
          case 5:
            mask = 85;
            break;
          default:
            mask = 33;
            break;
        }
        chars[index] = (char) (chars[index] ^ (key ^ mask));
        index++;
      } while (index < chars.length);
      table[count++] = new String(chars).intern();
      // Advances past the chunk just read. If the block has more data, the next character becomes
      // the next chunk length; otherwise the loop moves on to the second block or ends after it.
      if ((pos += chunkLength) < blockLength)
      {
        chunkLength = block.charAt(pos);
        continue;
      }
      if (lastBlock)
      {
        break;
      }
      block = "";
      blockLength = "".length();
      chunkLength = '\u001d';
      key = 80;
      lastBlock = true;
      pos = -1;
    }
    strings = table;
    TAG = strings[11];
  }

  public boolean isModeEnabled()
  {
    return enabled;
  }

  public static ToolBarPanel getPanel()
  {
    return panel;
  }

  public static List<ButtonFactory> getItems()
  {
    return items;
  }


  /**
   * init runs before enabled is assigned, so during this call enabled still holds its initial
   * false and init takes the loadOptions path. The licensing result only affects the calls made
   * afterwards.
   */
  RadioButtonBar(final WindowController sender, final int gap0)
  {
    super(sender, gap0);

    this.init();

    this.enabled = this.getContext().getManager().isLicensed();

    final WrapFlowLayout wfl = new WrapFlowLayout(0);
    this.setLayout(wfl);
  }

  @Override
  public final boolean init()
  {
    // A group is created only in enabled mode; in the other mode buttons are kept in the parallel
    // lists instead.
    if (enabled)
    {
      buttonGroup = new ButtonGroup();
    }

    this.getProject().fire(EventType.SET_ITEM_CREATE_MODE_CLASS, null);

    // A failure while building options is logged and swallowed, so the bar is still returned as
    // initialised, possibly with only some of its buttons.
    try
    {
      if (this.isModeEnabled())
      {
        Log.logger.info(strings[41]);
        this.createOptions();
      } else
      {
        this.loadOptions();
      }
    } catch (Exception e)
    {
      Log.logger.error(strings[15]);
      Log.logger.error(e.getLocalizedMessage());
    }


    return true;
  }

  @Deprecated()
  private void loadOptions()
  {
    // Each line supplies command, label, icon and description, and optionally an integer value and
    // an image name; lines with fewer than four fields are skipped.
    List<String> list = (List<String>) ActionHandler.getInstance().getValue(strings[4]);
    for (final String line : list)
    {
      final String[] split = line.split("");
      if (split != null
          && (split.length >= 4))
      {
        final String   command = split[0].trim();
        final String   label   = split[1].trim();
        final String   icon    = split[2].trim();
        final LocalizedMessage desc = new LocalizedMessage(null, split[3].trim());

        int      value = -1;
        if (split.length >= 5)
        {
          try
          {
            // A value that fails to parse drops the whole line, so no button or list entry is made
            // for it.
            value = Integer.parseInt(split[4].trim());
          } catch (Exception e)
          {
            continue;
          }
        }

        String image = "";
        if (split.length >= 6)
        {
          image = split[5].trim();
        }

        List<String> icons = ButtonFactory.iconPaths(icon,
            icon + strings[19],
            icon + strings[38]);

        // This value does not become a button; it marks where the overlay panel is inserted into
        // the bar.
        if (value == 3202)
        {
          initPanel();
          continue;
        }

        JRadioButton button = ButtonFactory.createRadioButton(
            LocalizedMessage.EMPTY,
            icons,
            this.getIcon(),
            label,
            null,
            desc,
            this.getIconSize());

        button.addActionListener((ActionListener) this);

        // Only the button whose label equals the default command starts selected.
        final boolean selected = label.equals(strings[9]);
        button.setSelected(selected);

        buttons.add(button);

        // A button with this value stays out of the bar unless the RFTAG feature is active, but it
        // is still added to the lists so that the indexes stay aligned.
        if (value != 3425
            || Feature2.RFTAG.isActive())
        {
          this.add(button);
        }

        commands.add(command);
        values.add(value);
        labels.add(image);
      }
    }
  }

  @Override
  public void actionPerformed(final ActionEvent e)
  {
    final Object source    = e.getSource();
    boolean      actionPerformed = true;
    // A radio button that fired while deselected reapplies the context's current state instead of
    // selecting a command; any other source is always treated as a selection.
    if (source instanceof JRadioButton)
    {
      JRadioButton button = (JRadioButton) source;
      actionPerformed = button.isSelected();
    }

    if (actionPerformed)
    {
      this.setSelectedCommand(e.getActionCommand());
    } else
    {
      getContext().applyState(getContext().getCurrentState());
    }
  }

  @Override
  public void removeAll()
  {
    // Replaces the group so that buttons added after the removal do not share a group with the
    // removed ones.
    buttonGroup = new ButtonGroup();
    super.removeAll();
  }


  private void createOptions()
  {
    // The default button is created and selected first, so one button is selected before the other
    // options are added.
    addDefaultOption();
    selectDefault();
    addOption3202();
    addOption3204();
    addOption3203();
    addOption3201();
    addOption3105a();
    addOption3105b();
    addOption3105c();
    addOption3105d();
    addOption3306();
    addOption3430a();
    addOption3430b();
    addOption3430c();
    addOption3413();
    addOption3408a();
    addOption3424();
    addOption3425();
    addOption1005();
    addOption3408b();
    addOption1002();
  }

  /**
   * Value 0 is never positive, so applyValue never skips it as a duplicate of the current value.
   */
  public void addDefaultOption()
  {
    // Keeps the reference so that selectDefault and updateButtons can reselect it.
    defaultButton = addRadioButton(strings[56], strings[9], 0);
  }

  public void addOption3202()
  {
    if (!enabled)
    {
      addRadioButton(strings[16], strings[57], 3202);
    }
  }

  public void addOption3204()
  {
    if (!enabled)
    {
      addRadioButton(strings[25], strings[49], 3204);
    }
  }

  public void addOption3203()
  {
    if (!enabled)
    {
      addRadioButton(strings[32], strings[68], 3203);
    }
  }

  public void addOption3201()
  {
    addRadioButton(strings[69], strings[13], 3201);
  }

  public void addOption3105a()
  {
    addRadioButtonWithCommand(strings[67], strings[36], 3105, strings[48]);
  }

  public void addOption3105b()
  {
    if (!enabled)
    {
      addRadioButton(strings[26], strings[51], 3105);
    }
  }

  public void addOption3105c()
  {
    if (!enabled)
    {
      addRadioButtonWithCommand(strings[37], strings[18], 3105, strings[7]);
    }
  }

  public void addOption3105d()
  {
    if (!enabled)
    {
      addRadioButtonWithCommand(strings[17], strings[52], 3105, strings[65]);
    }
  }

  public void addOption3306()
  {
    if (!enabled)
    {
      addRadioButton(strings[24], strings[55], 3306);
    }
  }

  public void addOption3430a()
  {
    if (!enabled
        && Feature2.VolumeObjectCreation.isActive())
    {
      addRadioButtonWithCommand(strings[64], strings[40], 3430, strings[22]);
    }
  }

  public void addOption3430b()
  {
    if (!enabled)
    {
      addRadioButtonWithCommand(strings[29], strings[8], 3430, strings[31]);
    }
  }

  public void addOption3430c()
  {
    if (!enabled)
    {
      addRadioButtonWithCommand(strings[28], strings[70], 3430, strings[53]);
    }
  }

  public void addOption3413()
  {
    if (!enabled
        && Feature2.VolumeObjectCreation.isActive())
    {
      addRadioButtonWithCommand(strings[50], strings[23], 3413, strings[30]);
    }
  }

  public void addOption3408a()
  {
    if (!enabled
        && Feature2.VolumeObjectCreation.isActive())
    {
      addRadioButton(strings[47], strings[66], 3408);
    }
  }

  public void addOption3424()
  {
    if (!enabled)
    {
      addRadioButtonWithCommand(strings[42], strings[54], 3424, strings[45]);
    }
  }

  public void addOption3425()
  {
    if (!enabled
        && Feature2.RFTAG.isActive())
    {
      addRadioButtonWithCommand(strings[60], strings[63], 3425, strings[34]);
    }
  }

  public void addOption1005()
  {
    addRadioButton(strings[21], strings[71], 1005);
  }

  /**
   * This option and addOption1002 depend on the manager's mode rather than on a feature flag.
   */
  public void addOption3408b()
  {
    if (!enabled
        && this.getContext().getManager().getMode())
    {
      addRadioButtonWithCommand(strings[58], strings[10], 3408, strings[2]);
    }
  }

  public void addOption1002()
  {
    if (this.getContext().getManager().getMode())
    {
      // A null locked label name is passed through to applyCreateMode unchanged.
      addRadioButtonWithCommand(strings[0], strings[35], 1002, null);
    }
  }


  public void selectDefault()
  {
    defaultButton.setSelected(true);
  }

  /**
   * Adds a radio button to the button bar.
   *
   * @param command base name of the button icons
   * @param imagename command of the button, also used for its description
   * @param value integer value of the button
   */
  public @NotNull
  JRadioButton addRadioButton(
      final @NotNull String command,
      final @NotNull String imagename,
      final int    value)
  {
    return addRadioButtonWithCommand(command, imagename, value, null);
  }


  /**
   * Builds the icon list from the base name plus two suffixes. The listener reads the selected
   * item's classId, or -1 when nothing is selected, at click time, so the comparison in applyValue
   * always uses the current selection. The result of applyValue is ignored here.
   */
  public @NotNull
  JRadioButton addRadioButtonWithCommand(
      final @NotNull String command,
      final @NotNull String imagename,
      final int    value,
      final @Nullable String lockedLabelName)
  {
    LocalizedMessage desc = new LocalizedMessage(strings[39] + imagename);

    List<String> icons = ButtonFactory.iconPaths(
        command,
        command + strings[14],
        command + strings[59]);

    JRadioButton   button = ButtonFactory.createRadioButton(
        LocalizedMessage.EMPTY,
        icons,
        this.getIcon(),
        imagename,
        null,
        desc,
        this.getIconSize());

    button.addActionListener(e -> {
      app.deitem.RvDEItem item = this.getContext().getSelectedItem();
      int selectedValue = item != null ? item.classId() : -1;
      applyValue(selectedValue, value, lockedLabelName );
    });

    buttonGroup.add(button);

    this.add(button);

    return button;
  }

  public void initPanel()
  {
    // Example: an icon size of 32 gives each overlay button a size of 56 by 40.
    Integer size = this.getIconSize();

    // Replaces the shared static item list and panel, so every instance sees the most recently
    // built ones.
    loadItems(
        ApplicationState.getInstance()
        .getOverlaySettings()
        .getOverlays()
    );

    panel = new unnamed.ToolBarPanel(
        items,
        new Dimension(
            size + 24,
            size + 8));

    this.add(panel);
  }

  public void loadItems(final List<Entry> listOfOverlays)
  {
    items = new ArrayList<>();
    ProjectInfo2 projectInfo = OpenProjects.getInstance().getProjectInfo();
    Path path = AppPaths
        .getInstance()
        .getProjectPath(projectInfo);

    // With no overlays, a single item pointing at a file under the project path is added instead
    // of one item per overlay.
    if(listOfOverlays.isEmpty())
    {
      addPathItem(path);
      return;
    }

    ProjectInfo2 projectInfo2 = OpenProjects.getInstance().getProjectInfo();
    Path path2 = AppDirectories
        .getInstance()
        .getOverlayDirectory(projectInfo2);

    for(Entry entry : listOfOverlays)
    {
      // Each overlay resolves to the overlay directory, then the entry's directory, then the
      // entry's name.
      Path resolve1 = path2.resolve(entry.getDirectory());
      Path overlayPath
          = resolve1.resolve(entry.getName());

      ButtonFactory obtfi = new ButtonFactory(
          new PlainMessage(entry.getName()),
          new LocalizedMessage(strings[12]),
          "",
          overlayPath.toString(),
          this.getIconSize(),
          EditMode.ENABLED,
          true,
          JButton.class,
          null, null,
          createAction());

      // Every item gets its own action bound to this bar through createAction.
      items.add(obtfi);
    }
  }

  private void addPathItem(Path path)
  {
    ButtonFactory obtfi = new ButtonFactory(
        new PlainMessage(FileUtil.getBaseName(strings[1])),
        new LocalizedMessage(strings[3]),
        "",
        path + strings[33],
        this.getIconSize(),
        EditMode.ENABLED,
        true,
        JButton.class,
        null, null,
        createAction());

    items.add(obtfi);
  }

  private Action createAction()
  {
    return new unnamed.IconNameAction(this, "" );
  }

  @Override
  public boolean updateState()
  {
    // In enabled mode the refresh is delegated; otherwise only the buttons in the list get
    // visibility and enabled state from feature flags.
    if (enabled)
    {
      this.refreshState();
    } else
    {
      for (final JRadioButton button : buttons)
      {
        final String com = button.getActionCommand();

        // Buttons whose command matches no prefix stay visible. When several prefixes match, the
        // last matching check decides.
        boolean visible = true;

        if (com.startsWith(strings[27]))
        {
          visible = Feature2.CloudSegmentation.isActive();
        }
        if (com.startsWith(strings[43]))
        {
          visible = Feature2.VolumeObjectCreation.isActive();
        }
        if (com.startsWith(strings[46]))
        {
          visible = Feature2.VolumeObjectCreation.isActive();
        }
        if (com.startsWith(strings[62]))
        {
          visible = Feature2.VolumeObjectCreation.isActive();
        }
        if (com.startsWith(strings[44]))
        {
          visible = Feature2.VolumeObjectCreation.isActive();
        }
        if (com.startsWith(strings[20]))
        {
          visible = this.getContext().getManager().getMode();
        }
        if (com.startsWith(strings[5]))
        {
          visible = this.getContext().getManager().getMode();
        }
        button.setVisible(visible);
        // A hidden button is also disabled, so it cannot be triggered while invisible.
        button.setEnabled(visible);
      }
    }
    return true;
  }

  /**
   * Sets the given label command as selected.
   *
   * @param command the name of the command
   */
  @Deprecated()
  public void setSelectedCommand(String command)
  {
    app.deitem.RvDEItem item = this.getContext().getSelectedItem();
    // -1 stands for no selected item, which never equals a positive button value, so applyValue
    // does not skip the button.
    int selectedValue = item != null ? item.classId() : -1;

    for (int i = 0; i < this.buttons.size(); ++i)
    {
      JRadioButton button = this.buttons.get(i);

      if (command.equals(button.getActionCommand()))
      {
        // If the matching button's value is not applied, the command falls back to the default, so
        // updateButtons reselects the default button.
        if (!this.applyButton(selectedValue, i, button))
        {
          command = strings[9];
        }
      }
    }

    this.updateButtons(command);

    // The default command is never stored, so selectedCommand keeps the last non-default command
    // that was applied.
    if (command != null
        && !command.equals(strings[9]))
    {
      this.selectedCommand = command;
    }
  }

  /**
   * Applies the value stored for the button at the given index and selects the button if it was applied.
   *
   * @param selectedValue  the value of the currently selected item, or -1
   * @param i 		         the index of the command / value
   * @param button 	       the button to apply as active
   * @return true if the value was applied
   */
  @Deprecated()
  public boolean applyButton(final int selectedValue, int i, JRadioButton button)
  {
    boolean b = applyValue(selectedValue,
        this.values.get(i),
        this.labels.get(i));

    if (b)
    {
      button.setSelected(true);
    }
    return b;
  }

  /**
   * Applies the given value unless it is positive and equals the current one.
   * @param current value of the selected item, or -1
   * @param value   value of the button
   * @param lockedLabelName name passed along with the value.
   * @return true if the value was applied.
   */
  public boolean applyValue(
      final int current,
      final int value,
      final String lockedLabelName)
  {
    boolean apply = true;

    // Only positive values are checked for duplicates. Example: current 3201 and value 3201 give
    // false without calling the context, while value 0 with current 0 is still applied.
    if(value > 0)
    {
      if(value == current)
      {
        apply = false;
      }
    }

    if (apply)
    {
      // When the value is applied, the result comes from the context, so a refused create mode
      // also returns false.
      apply = this.getContext().applyCreateMode(
          value,
          lockedLabelName);
    }

    return apply;
  }

  /**
   * Updates the status of the current JRadioButtons after an selection has been made.
   *
   * @param command the selected command
   */
  public void updateButtons(final String command)
  {
    if (this.enabled)
    {
      // In enabled mode the button group handles exclusivity, so only a return to the default
      // command needs an explicit reselect.
      if (strings[9].equals(command))
      {
        this.selectDefault();
      }
      return;
    }
    TransformController transformController = TransformController.getInstance();
    // Translate or rotate counts as selected only when an object is selected and the transform
    // controller is in that mode.
    boolean selected =
        (SessionContext.getSelectedObject() != null);
    boolean translate_selected = false;
    boolean rotate_selected = false;
    if (transformController != null)
    {
      switch (transformController.mode)
      {
        case TRANSLATE:
          translate_selected = selected;
          break;
        case ROTATE:
          rotate_selected = selected;
          break;
        default:
          break;
      }
    }

    // The transform flags are computed first, but a null command leaves all buttons unchanged.
    if (command == null)
    {
      return;
    }
    final boolean listNotShrinking = !this.getContext().getManager().isSwitchActive();
    final boolean neitherTranslatedNorRotatedNorMeshesSelection = !translate_selected
        && !rotate_selected;
    // Other buttons become free to choose only when the default command is active, the manager's
    // switch is inactive and no translate or rotate selection exists.
    final boolean activeState = listNotShrinking
        && neitherTranslatedNorRotatedNorMeshesSelection
        && command.equals(strings[9]);

    for(final JRadioButton button : buttons)
    {
      button.setSelected(button.getActionCommand().equals(command));
      // The default button always stays enabled, so the user can return to it from any mode.
      if(button.getActionCommand().equals(strings[9]))
      {
        button.setEnabled(true);
        continue;
      }

      final boolean enabled =
          activeState
              || (button.getActionCommand().equals(command));

      button.setEnabled(enabled);
    }

    // The shared overlay panel follows the same rule and is also enabled for one more command; the
    // TAG command additionally turns off its arrow.
    boolean enabled = activeState
        || command.equals(strings[61]);

    panel.setEnabled (enabled);
    if (command.equals(strings[11]))
    {
      panel.setArrowEnabled(false);
    }
  }

  /**
   * Selects the button of the reset command and deselects and enables all other radio buttons.
   */
  @Deprecated()
  public void resetButtons()
  {
    for (final JRadioButton button : buttons)
    {
      // The reset button is selected but its enabled state is left as it was; every other button
      // is deselected and enabled.
      if (button.getActionCommand().equals(strings[6]))
      {
        button.setSelected(true);
        continue;
      }

      button.setSelected(false);
      button.setEnabled(true);
    }
  }

}
