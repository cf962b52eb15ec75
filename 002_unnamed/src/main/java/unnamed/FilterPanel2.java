package unnamed;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.function.Consumer;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.BevelBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;
import javax.swing.tree.DefaultMutableTreeNode;

import net.miginfocom.swing.MigLayout;

import inout.conversion.StructureDataHelpers.StructureData;

public class FilterPanel2 extends JPanel {
  private static final Log LOG = Log.getLogger();
  private static final long serialVersionUID = 1L;

  private static final String[] strings;

  // Decodes the two encoded blocks into the string table.
  static {
    String[] decoded = new String[84];
    int count = 0;
    String data = "";
    int dataLength = data.length();
    char chunkLength = 7;
    int pos = -1;
    int seed = 36;
    boolean secondBlock = false;
    while (true) {
      pos++;
      char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
      int index = 0;
      do {
        int mask;
        switch (index % 7) {
          case 0:
            mask = 98;
            break;
          case 1:
            mask = 91;
            break;
          case 2:
            mask = 124;
            break;
          case 3:
            mask = 41;
            break;
          case 4:
            mask = 30;
            break;
          case 5:
            mask = 63;
            break;
          default:
            mask = 105;
            break;
        }
        chars[index] = (char) (chars[index] ^ (seed ^ mask));
        index++;
      } while (index < chars.length);
      decoded[count++] = new String(chars).intern();
      if ((pos += chunkLength) < dataLength) {
        chunkLength = data.charAt(pos);
        continue;
      }
      if (secondBlock) {
        break;
      }
      secondBlock = true;
      data = "";
      dataLength = data.length();
      chunkLength = 13;
      pos = -1;
      seed = 97;
    }
    strings = decoded;
  }

  private NodeModel controller;
  private JPanel summaryPanel;
  private JLabel headerLabel;
  private JLabel subtitleLabel;
  private JPanel treePanel;

  private final ButtonGroup modeGroup = new ButtonGroup();
  private JCheckBox includeCheck;
  private JCheckBox typeCheck;
  private JCheckBox lockedCheck;
  private JCheckBox detailCheck;
  private JRadioButton modeAllRadio;
  private JRadioButton modeFirstRadio;
  private JRadioButton modeSecondRadio;
  private JRadioButton modeThirdRadio;
  private JPanel typePanel;
  private JPanel modePanel;

  public JPanel contentPanel;
  public JButton toggleButton;
  private DisplayOptions settings;
  private JCheckBox strictCheck;

  StructureData selectedNode;
  private DataState state;

  private JPanel toolbar;
  JTextField pathField;
  JButton browseButton;
  private JButton clearButton;
  private JButton openButton;

  public FilterPanel2(NodeModel controller) {
    this.controller = controller;
    setLayout(new MigLayout(strings[19], strings[23], strings[68]));
    
    summaryPanel = new JPanel();
    add(summaryPanel, strings[8]);
    summaryPanel.setLayout(new MigLayout("", strings[9], strings[70]));
    subtitleLabel = new JLabel(strings[60]);
    summaryPanel.add(subtitleLabel, strings[6]);
    
    subtitleLabel.setFont(new Font(strings[32], Font.BOLD, 16));
    headerLabel = new JLabel(strings[76]);
    headerLabel.setHorizontalAlignment(SwingConstants.CENTER);
    headerLabel.setFont(new Font(strings[71], Font.BOLD, 16));
    
    summaryPanel.add(headerLabel, strings[62]);
    
    treePanel = new JPanel();
    treePanel.setBorder(new LineBorder(Color.BLACK, 1, true));
    add(treePanel, strings[63]);
    treePanel.setLayout(new MigLayout(strings[16], strings[46], strings[43]));
    
    JScrollPane treeScroll = new JScrollPane();
    treePanel.add(treeScroll, strings[20]);
    JTree tree = new JTree();
    treeScroll.setViewportView(tree);
    
    contentPanel = new JPanel();
    contentPanel.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
    contentPanel.setLayout(new MigLayout("", strings[73], strings[40]));

    {
      JPanel basicPanel = new JPanel();
      
      basicPanel.setBorder(new TitledBorder(UIManager.getBorder(strings[2]), strings[58], TitledBorder.LEADING, TitledBorder.TOP, null, new Color(0, 0, 0)));
      contentPanel.add(basicPanel, strings[57]);
      basicPanel.setLayout(new MigLayout(strings[16], strings[27], strings[21]));

      {
        includeCheck = new JCheckBox(strings[51]);
        includeCheck.addActionListener(new ActionListener() {
          @Override
          public void actionPerformed(ActionEvent e) {
            notifyChanged();
          }
        });
        includeCheck.setName("");
        basicPanel.add(includeCheck, strings[38]);
      }
      
      {
        typeCheck = new JCheckBox(strings[18]);
        typeCheck.addActionListener(new ActionListener() {
          @Override
          public void actionPerformed(ActionEvent e) {
            notifyChanged();
          }
        });
        typeCheck.setName("");
        toggleButton = new JButton(strings[66]);
        add(toggleButton, strings[28]);
        toggleButton.addActionListener(new ActionListener() {
          @Override
          public void actionPerformed(ActionEvent e) {
            restoreSelection();
          }
        });
        basicPanel.add(typeCheck, strings[4]);
      }
    }
    add(contentPanel, strings[22]);
    
    {
      typePanel = new JPanel();
      typePanel.setBorder(new TitledBorder(UIManager.getBorder(strings[5]), strings[1], TitledBorder.LEADING, TitledBorder.TOP, null, new Color(0, 0, 0)));
      typePanel.setLayout(new MigLayout(strings[16], strings[10], strings[53]));
      
      contentPanel.add(typePanel, strings[77]);
      
      {
        lockedCheck = new JCheckBox(strings[52]);
        lockedCheck.addActionListener(new ActionListener() {
          @Override
          public void actionPerformed(ActionEvent e) {
            notifyChanged();
          }
        });
        lockedCheck.setName("");
        lockedCheck.setSelected(true);
        lockedCheck.setEnabled(false);
        typePanel.add(lockedCheck, strings[34]);
      }
      
      {
        detailCheck = new JCheckBox(strings[61]);
        detailCheck.setName("");
        detailCheck.setSelected(true);
        detailCheck.addActionListener(new ActionListener() {
          @Override
          public void actionPerformed(ActionEvent e) {
            notifyChanged();
          }
        });
        typePanel.add(detailCheck, strings[3]);
      }
    }
    
    {
      modePanel = new JPanel();
      modePanel.setBorder(new TitledBorder(UIManager.getBorder(strings[5]), strings[37], TitledBorder.LEADING, TitledBorder.TOP, null, new Color(0, 0, 0)));
      modePanel.setLayout(new MigLayout(strings[16], strings[24], strings[7]));
      
      contentPanel.add(modePanel, strings[41]);
      
      {
        modeAllRadio = new JRadioButton(strings[67]);
        modeAllRadio.addActionListener(new ActionListener() {
          @Override
          public void actionPerformed(ActionEvent e) {
            notifyChanged();
          }
        });
        modeAllRadio.setName("");
        this.modeGroup.add(modeAllRadio);
        modePanel.add(modeAllRadio, strings[47]);
      }
      
      {
        modeFirstRadio = new JRadioButton(strings[0]);
        modeFirstRadio.addActionListener(new ActionListener() {
          @Override
          public void actionPerformed(ActionEvent e) {
            notifyChanged();
          }
        });
        modeFirstRadio.setName("");
        this.modeGroup.add(modeFirstRadio);
        modePanel.add(modeFirstRadio, strings[79]);
      }
      
      {
        modeSecondRadio = new JRadioButton(strings[26]);
        modeSecondRadio.addActionListener(new ActionListener() {
          @Override
          public void actionPerformed(ActionEvent e) {
            notifyChanged();
          }
        });
        modeSecondRadio.setName("");
        this.modeGroup.add(modeSecondRadio);
        modePanel.add(modeSecondRadio, strings[13]);
      }
      
      {
        modeThirdRadio = new JRadioButton(strings[30]);
        modeThirdRadio.addActionListener(new ActionListener() {
          @Override
          public void actionPerformed(ActionEvent e) {
            notifyChanged();
          }
        });
        modeThirdRadio.setName("");
        this.modeGroup.add(modeThirdRadio);
        modePanel.add(modeThirdRadio, strings[48]);
      }
    }
    
    {
      JPanel statsPanel = new JPanel();
      statsPanel.setBorder(new TitledBorder(UIManager.getBorder(strings[5]), strings[54], TitledBorder.LEADING, TitledBorder.TOP, null, new Color(0, 0, 0)));
      contentPanel.add(statsPanel, strings[80]);
      statsPanel.setLayout(new MigLayout(strings[16], strings[10], strings[25]));

      {
        strictCheck = new JCheckBox(strings[42]);
        strictCheck.addActionListener(new ActionListener() {
          @Override
          public void actionPerformed(ActionEvent e) {
            notifyChanged();
          }
        });
        strictCheck.setToolTipText(strings[74]);
        statsPanel.add(strictCheck, strings[64]);
      }
    }
    
    toolbar = new JPanel();
    toolbar.setBorder(new BevelBorder(BevelBorder.LOWERED, null, null, null, null));
    add(toolbar, strings[75]);
    toolbar.setLayout(new MigLayout(strings[45], strings[43], strings[14]));
    pathField = new JTextField();
    pathField.setFont(new Font(strings[35], Font.PLAIN, 14));
    toolbar.add(pathField, strings[39]);
    pathField.setEditable(false);
    
    {
      browseButton = new JButton("");
      browseButton.addActionListener(new PathPickerListener(this));
      toolbar.add(browseButton, strings[12]);
      browseButton.setToolTipText(strings[33]);
      browseButton.setIcon(new ImageIcon(ResourceLoader.toUrl(strings[59])));
    }
    
    {
      clearButton = new JButton("");
      toolbar.add(clearButton, strings[83]);
      clearButton.setToolTipText(strings[78]);
      clearButton.addActionListener(new PathClearListener(this));
      clearButton.setIcon(new ImageIcon(ResourceLoader.toUrl(strings[15])));
    }
    
    {
      openButton = new JButton("");
      toolbar.add(openButton, strings[83]);
      openButton.setToolTipText(strings[69]);
      openButton.setIcon(new ImageIcon(ResourceLoader.toUrl(strings[50])));
      openButton.addActionListener(new PathOpenListener(this));
    }
    
    this.resetDefaults();
  }

  private void resetDefaults() {
    includeCheck.setSelected(true);
    typeCheck.setSelected(true);
    lockedCheck.setSelected(true);
    detailCheck.setSelected(true);
    modeFirstRadio.setSelected(true);
    strictCheck.setSelected(false);
    this.notifyChanged();
  }

  private void restoreSelection() {
    includeCheck.setSelected(true);
    lockedCheck.setSelected(true);
    typeCheck.setSelected(!typeCheck.getName().equals(strings[11]));
    detailCheck.setSelected(!detailCheck.getName().equals(strings[31]));
    modeFirstRadio.setSelected(!modeFirstRadio.getName().equals(strings[31]));
    strictCheck.setSelected(false);
    this.notifyChanged();
  }

  protected void notifyChanged() {
    LOG.debug(strings[29]);
    pushSettings();
  }

  private void pushSettings() {
    if (settings != null) {
      settings.active = includeCheck.isSelected();
      settings.compact = typeCheck.isSelected();
      boolean detailed = settings.active && detailCheck.isSelected();
      settings.expanded = detailed;
      boolean all = modeAllRadio.isSelected();
      boolean first = modeFirstRadio.isSelected();
      boolean second = modeSecondRadio.isSelected();
      settings.setLevel(all, first, second);
      settings.sorted = strictCheck.isSelected();
      if (controller != null) {
        controller.applySettings(settings);
      }
    }
  }

  private void onTreeSelect(StructureData node) {
    String flag = FlowFlag.get();
    selectedNode = null;
    if (node != null) {
      if (node.isRenameable()) {
        if (node.targetName() != null) {
          selectedNode = node;
          String path = node.targetName();
          pathField.setText(path);
          if (!controller.isEditable()) {
            return;
          }
          SwingStyles.setEnabledRecursively(toolbar, true);
          if (flag == null) {
            return;
          }
        }
        LOG.warn(strings[49]);
        if (flag == null) {
          return;
        }
      }
      SwingStyles.setEnabledRecursively(toolbar, false);
    }
  }

  public void attach(DataState record, NodeModel controller) {
    this.controller = controller;
    this.state = record;

    JTree tree = controller.createTree(new Consumer<TimedElement>() {
      @Override
      public void accept(TimedElement node) {
        onTreeSelect(node instanceof DefaultMutableTreeNode d && d.getUserObject() instanceof StructureData data ? data : null);
      }
    });
    tree.setBackground(treePanel.getBackground());

    settings = controller.getSettings();

    this.resetDefaults();
    treePanel.removeAll();

    JScrollPane scrollPane = new JScrollPane();
    treePanel.add(scrollPane, strings[82]);
    scrollPane.setViewportView(tree);
    this.updateEnabled(false, true);
  }

  public void setVisibleState(boolean visible, boolean v1statement) {
    String flag = FlowFlag.get();
    if (visible) {
      this.refreshCounts(controller, true);
      toggleButton.setText(strings[72]);
      if (flag != null) {
        toggleButton.setText(strings[65]);
      }
    } else {
      toggleButton.setText(strings[65]);
    }
    contentPanel.setVisible(visible);
    this.updateEnabled(v1statement, true);
  }

  public void setState(DataState state) {
    this.state = state;
  }

  public void updateEnabled(boolean v1statement, boolean fullState) {
    String flag = FlowFlag.get();
    SwingStyles.setEnabledRecursivelyByName(toolbar, false);
    boolean hasDocument = controller == null || !state.isReady();
    if (hasDocument) {
      if (controller != null) {
        controller.setActive(false);
      }
      if (v1statement) {
        subtitleLabel.setForeground(Color.RED);
        headerLabel.setForeground(Color.RED);
        v1statement = false;
        if (flag == null) {
          summaryPanel.setVisible(hasDocument);
          SwingStyles.setEnabledRecursivelyByName(contentPanel, v1statement);
          toggleButton.setEnabled(v1statement);
          return;
        }
      }
      subtitleLabel.setForeground(Color.BLACK);
      headerLabel.setForeground(Color.BLACK);
      if (flag != null) {
        controller.setActive(v1statement);
      }
    } else {
      controller.setActive(v1statement);
    }
    summaryPanel.setVisible(hasDocument);
    SwingStyles.setEnabledRecursivelyByName(contentPanel, v1statement);
    toggleButton.setEnabled(v1statement);
  }

  private void refreshCounts(NodeModel model, boolean resetSelections) {
    long countDetailed = model.getCount(2) + model.getCount(3);
    long countPlain = model.getCount(0) + model.getCount(1);
    long countAll = model.getCount(4);
    long countFirst = model.getCount(5);
    long countSecond = model.getCount(6);
    long countStrict = model.getSecondaryCount();

    boolean any = countDetailed + countPlain > 0;
    boolean anyStrict = countStrict > 0;
    setComponentState(includeCheck, any);
    setComponentState(typeCheck, anyStrict);

    if (!anyStrict) {
      setComponentState(includeCheck, false);
    }
    setComponentState(lockedCheck, false);
    String lockedString = strings[17];
    if (countDetailed > 0) {
      lockedString = strings[55] + countDetailed + strings[36];
    }
    lockedCheck.setToolTipText(lockedString);
    
    setComponentState(detailCheck, countDetailed > 0);
    String detailString = strings[44];
    if (countDetailed > 0) {
      detailString = strings[81] + countDetailed + strings[56];
    }
    detailCheck.setToolTipText(detailString);
    
    setComponentState(modeSecondRadio, countSecond > 0);
    setComponentState(modeFirstRadio, countFirst > 0);
    setComponentState(modeAllRadio, countAll > 0);
    
    setComponentState(strictCheck, true);
    if (resetSelections && controller != null) {
      settings = controller.getSettings();
      includeCheck.setSelected(any && settings.active);
      lockedCheck.setSelected(any && settings.active);
      typeCheck.setSelected(isEnabledFlag(typeCheck) && settings.compact);
      detailCheck.setSelected(isEnabledFlag(detailCheck) && settings.expanded);
      modeSecondRadio.setSelected(isEnabledFlag(modeSecondRadio) && settings.level.isSecond());
      modeFirstRadio.setSelected(isEnabledFlag(modeFirstRadio) && settings.level.isFirst());
      modeAllRadio.setSelected(isEnabledFlag(modeAllRadio) && settings.level.isAll());
      modeThirdRadio.setSelected(settings.level.isThird());
      strictCheck.setSelected(settings.sorted);
    }
  }

  private void setComponentState(JComponent field, boolean enabled) {
    field.setName(String.valueOf(enabled));
    field.setEnabled(enabled);
  }

  private boolean isEnabledFlag(JComponent field) {
    return !(field.getName() != null && field.getName().equals(strings[31]));
  }
}
