package unnamed;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXDatePicker;

public class ReportPanel extends JPanel {
  private static final long serialVersionUID = 1L;
  
  private JButton generateButton;
  
  Component parentComponent = null;
  
  UserDocumentsDirectories project = null;
  
  InstallableApp options = null;
  
  private EditableField projectField;
  
  private EditableField userNameField;
  
  private JCheckBox includeFlagCheckBox;
  
  private JButton openButton;
  
  private JLabel leftLabel;
  
  private JLabel valueLabel;
  
  private JLabel unitLabel;
  
  private EditableField descriptionField;
  
  private EditableField companyField;
  
  private JPanel userInfoPanel;
  
  private EditableField summaryField;
  
  private JPanel mainPanel;
  
  private JXDatePicker datePicker;
  
  private JCheckBox customTextCheckBox;
  
  private JCheckBox pathCheckBox;
  
  private JTextField customTextField;
  
  private JCheckBox rangeCheckBox;
  
  private JTextField daysField;
  
  private JPanel statusPanel;
  
  private JLabel daysLabel;
  
  private JLabel unitsLabel;
  
  private JLabel dateLabel;
  
  private JPanel dateRangePanel;
  
  private boolean active;
  
  private ReportBuilder result = null;
  
  private JLabel resultLabel;
  
  private JButton previewButton;
  
  private JComboBox<Path> rootComboBox;
  
  public ReportBuilder getResult() {
    return this.result;
  }
  
  public ReportPanel() {
    initLayout();
  }
  
  private final void initLayout() {
    setLayout(new MigLayout("", stringTable[58], stringTable[60]));
    Font boldSmall = new Font(stringTable[32], 1, 10);
    JPanel mainMiddlePanel = new JPanel();
    mainMiddlePanel.setLayout(new MigLayout("", stringTable[38], stringTable[15]));
    add(mainMiddlePanel, stringTable[6]);
    this.mainPanel = new JPanel();
    this.mainPanel.setBorder(new TitledBorder(UIManager.getBorder(stringTable[46]), stringTable[40], 4, 2, null, new Color(0, 0, 0)));
    mainMiddlePanel.add(this.mainPanel, stringTable[0]);
    this.mainPanel.setLayout(new MigLayout("", stringTable[67], stringTable[51]));
    this.descriptionField = new EditableField(stringTable[83], stringTable[17], "", stringTable[65], 100, 
        boldSmall, true, true, ValueType.TEXT);
    this.mainPanel.add(this.descriptionField, stringTable[21]);
    this.rangeCheckBox = new JCheckBox(stringTable[11]);
    this.rangeCheckBox.addActionListener(e -> {
          this.daysField.setEnabled(this.rangeCheckBox.isSelected());
          this.datePicker.setEnabled(this.rangeCheckBox.isSelected());
        });
    this.mainPanel.add(this.rangeCheckBox, stringTable[1]);
    this.daysLabel = new JLabel(stringTable[69]);
    this.mainPanel.add(this.daysLabel, stringTable[36]);
    this.daysField = new JTextField();
    this.daysField.setEnabled(false);
    SwingStyles.listenTextChanges(this.daysField, this::onDaysChanged);
    this.daysField.setHorizontalAlignment(0);
    this.daysField.setText(stringTable[52]);
    this.daysField.setFont(new Font(stringTable[31], 1, 16));
    this.mainPanel.add(this.daysField, stringTable[35]);
    this.daysField.setColumns(10);
    this.unitsLabel = new JLabel(stringTable[55]);
    this.mainPanel.add(this.unitsLabel, stringTable[53]);
    this.includeFlagCheckBox = new JCheckBox(stringTable[79]);
    this.mainPanel.add(this.includeFlagCheckBox, stringTable[10]);
    this.userInfoPanel = new JPanel();
    this.userInfoPanel.setBorder(new TitledBorder(UIManager.getBorder(stringTable[76]), stringTable[12], 4, 2, null, new Color(0, 0, 0)));
    mainMiddlePanel.add(this.userInfoPanel, stringTable[27]);
    this.userInfoPanel.setLayout(new MigLayout("", stringTable[74], stringTable[47]));
    this.projectField = new EditableField(stringTable[20], stringTable[75], "", stringTable[7], 100, new Font(
          stringTable[44], 1, 10), true, true, 
        ValueType.TEXT);
    this.userInfoPanel.add(this.projectField, stringTable[72]);
    this.projectField.setInitialValue("");
    this.userNameField = new EditableField(stringTable[33], stringTable[82], "", stringTable[2], 100, new Font(
          stringTable[44], 1, 10), true, true, 
        ValueType.TEXT);
    this.userInfoPanel.add(this.userNameField, stringTable[23]);
    this.userNameField.setInitialValue(stringTable[9]);
    this.companyField = new EditableField(stringTable[34], stringTable[62], "", stringTable[13], 100, new Font(
          stringTable[44], 1, 10), true, true, 
        ValueType.TEXT);
    this.userInfoPanel.add(this.companyField, stringTable[3]);
    this.companyField.setInitialValue(stringTable[54]);
    this.summaryField = new EditableField(stringTable[63], stringTable[54], "", stringTable[54], 100, new Font(
          stringTable[44], 1, 10), true, true, ValueType.TEXT);
    this.summaryField.setInitialValue(stringTable[54]);
    this.userInfoPanel.add(this.summaryField, stringTable[56]);
    JPanel buttonPanel = new JPanel();
    add(buttonPanel, stringTable[70]);
    this.generateButton = new JButton(stringTable[45]);
    this.generateButton.addActionListener(e -> generate(true));
    buttonPanel.setLayout(new MigLayout("", stringTable[5], stringTable[29]));
    buttonPanel.add(this.generateButton, stringTable[72]);
    this.openButton = new JButton(stringTable[18]);
    this.openButton.setEnabled(false);
    this.openButton.setVisible(true);
    buttonPanel.add(this.openButton, stringTable[14]);
    this.previewButton = new JButton(stringTable[22]);
    this.previewButton.addActionListener(e -> generate(false));
    buttonPanel.add(this.previewButton, stringTable[71]);
    this.pathCheckBox = new JCheckBox(stringTable[61]);
    this.mainPanel.add(this.pathCheckBox, stringTable[26]);
    JTextField rootField = new JTextField();
    this
      .rootComboBox = new JComboBox<Path>(createRootModel());
    rootField.setEditable(false);
    rootField.setFont(new Font(stringTable[59], 1, 11));
    rootField.setHorizontalAlignment(0);
    rootField.setColumns(10);
    ActionListener onRootChanged = e -> {
          rootField.setVisible(this.pathCheckBox.isSelected());
          rootField.setText(getSelectedPath());
        };
    this.pathCheckBox.addActionListener(onRootChanged);
    this.rootComboBox.addActionListener(onRootChanged);
    this.mainPanel.add(this.rootComboBox, stringTable[50]);
    this.mainPanel.add(rootField, stringTable[28]);
    this.customTextCheckBox = new JCheckBox(stringTable[80]);
    this.customTextCheckBox.addActionListener(e -> this.customTextField.setEnabled(this.customTextCheckBox.isSelected()));
    this.mainPanel.add(this.customTextCheckBox, stringTable[37]);
    this.customTextField = new JTextField();
    this.customTextField.setFont(new Font(stringTable[8], 1, 11));
    this.customTextField.setHorizontalAlignment(0);
    this.customTextField.setText("");
    this.mainPanel.add(this.customTextField, stringTable[24]);
    this.customTextField.setColumns(10);
    this.datePicker = new JXDatePicker();
    this.datePicker.setEnabled(false);
    this.mainPanel.add(this.datePicker, stringTable[4]);
    this.datePicker.getEditor().setFont(new Font(stringTable[41], 0, 14));
    this.datePicker.addActionListener(e -> updateDaysFromDate());
    this.datePicker.getEditor().addActionListener(e -> updateDaysFromDate());
    this.datePicker.getEditor().setHorizontalAlignment(0);
    this.datePicker.setDate(Calendar.getInstance().getTime());
    this.datePicker.setFormats(new DateFormat[] { new SimpleDateFormat(stringTable[64]) });
    this.dateRangePanel = new JPanel();
    this.dateRangePanel.setBorder(new TitledBorder(UIManager.getBorder(stringTable[76]), stringTable[81], 4, 2, null, new Color(0, 0, 0)));
    mainMiddlePanel.add(this.dateRangePanel, stringTable[77]);
    this.dateRangePanel.setLayout(new MigLayout("", stringTable[48], stringTable[57]));
    this.dateLabel = new JLabel(stringTable[73]);
    this.dateRangePanel.add(this.dateLabel, stringTable[25]);
    this.statusPanel = new JPanel();
    mainMiddlePanel.add(this.statusPanel, stringTable[42]);
    this.statusPanel.setLayout(new MigLayout("", stringTable[19], stringTable[43]));
    this.leftLabel = new JLabel(stringTable[39]);
    this.statusPanel.add(this.leftLabel, stringTable[16]);
    this.valueLabel = new JLabel(stringTable[78]);
    this.statusPanel.add(this.valueLabel, stringTable[30]);
    this.valueLabel.setFont(new Font(stringTable[41], 1, 11));
    this.unitLabel = new JLabel(stringTable[49]);
    this.statusPanel.add(this.unitLabel, stringTable[30]);
    this.resultLabel = new JLabel(stringTable[66]);
    this.resultLabel.setFont(new Font(stringTable[41], 1, 11));
    this.statusPanel.add(this.resultLabel, stringTable[30]);
  }
  
  private String getSelectedPath() {
    return this.pathCheckBox.isSelected() ? 
      (String)CollectionUtil.orDefault(LicenseChecker.getVolumeSerial((Path)this.rootComboBox.getSelectedItem()), "") : 
      "";
  }
  
  private static ComboBoxModel<Path> createRootModel() {
    File[] roots = File.listRoots();
    return new DefaultComboBoxModel<Path>(CollectionUtil.mapToArray(roots, File::toPath, new Path[roots.length]));
  }
  
  private void onDaysChanged(ChangeEvent changeEvent) {
    try {
      this.generateButton.setEnabled(true);
      int days = 0;
      try {
        days = Integer.valueOf(this.daysField.getText()).intValue();
      } catch (NumberFormatException nfe) {
        this.generateButton.setEnabled(false);
      } 
      this.datePicker.setDate(DateTimeUtils.dateAfterDays(days));
    } catch (Exception e) {
      this.generateButton.setEnabled(false);
    } 
  }
  
  private void updateDaysFromDate() {
    Date d = this.datePicker.getDate();
    Date now = new Date();
    long dateDiff = d.getTime() - now.getTime();
    long days = TimeUnit.DAYS.convert(dateDiff, TimeUnit.MILLISECONDS);
    this.daysField.setText(String.valueOf(days));
  }
  
  protected void generate(boolean write) {
    String snippet = Environment.getSharedText();
    try {
      int days = Integer.valueOf(this.daysField.getText()).intValue();
      ReportBuilder builder = new ReportBuilder(this.parentComponent, this.project, BuildInfo.getVersionText(), this.options);
      builder.setLicDays(days);
      builder
        .setLicLimitDate(this.datePicker.getDate());
      builder
        .setLicDNS(this.customTextCheckBox.isSelected() ? this.customTextField
          .getText() : "");
      builder.setLicHDSerial(getSelectedPath());
      builder.setLichasCode(this.includeFlagCheckBox.isSelected());
      if (write) {
        builder.sendMail();
        if (snippet != null)
          builder.copyToClipboard(); 
      } else {
        builder.copyToClipboard();
      } 
      builder.saveLicenceRequestWithAutomatedName(
          ConfigFiles.resolveOutputFile(this.parentComponent, this.project, this.options).toPath());
      builder.setSecureString(
          admin.CryptHelper.createCryptokey(builder.getRequestDateStr(), 
            builder.getOriginlicenceID(), 
            builder.getProjectID()));
      this.result = builder;
    } catch (NumberFormatException nfe) {
      this.generateButton.setEnabled(false);
    } catch (IOException|URISyntaxException e) {
      e.printStackTrace();
    } 
  }
  
  public void load(Component parentComponent, UserDocumentsDirectories project, SurveyFile options) {
    this.active = true;
    this.parentComponent = parentComponent;
    this.project = project;
    this.options = options;
    this.userInfoPanel.setVisible(this.active);
    this.daysField.setEditable(this.active);
    this.rangeCheckBox.setEnabled(this.active);
    this.customTextCheckBox.setEnabled(this.active);
    this.pathCheckBox.setEnabled(false);
    this.includeFlagCheckBox.setEnabled(this.active);
    this.pathCheckBox.setEnabled(this.active);
    this.pathCheckBox.setToolTipText(stringTable[68]);
    this.daysField.setEnabled(this.rangeCheckBox.isSelected());
    this.datePicker.setEnabled(this.rangeCheckBox.isSelected());
    this.customTextField.setEnabled(this.customTextCheckBox.isSelected());
    this.descriptionField.setValue(this.options.getProjectID(true));
    LicenseManager2 licenseManager = project.getLicenseManager();
    if (licenseManager != null) {
      String projectPath = project.getDirectoryName();
      String projectName = project.getBaseName();
      String licenseId = licenseManager.getLicenseId();
      this.projectField.setValue(licenseId);
      String userName = licenseManager.getProperty(PropertyKey2.USER_NAME);
      this.userNameField.setValue(userName);
      String company = licenseManager.getProperty(PropertyKey2.USER_COMPANY);
      this.companyField.setValue(company);
      this.summaryField.setValue(projectName + stringTable[84] + projectPath);
    } 
  }
  
  private static final String[] stringTable;
  
  private static final String separatorRegex;
  
  // Decodes the obfuscated string table
  static {
    String[] table = new String[85];
    int count = 0;
    String encoded = "";
    int encodedLength = encoded.length();
    char chunkLength = '\r';
    int pos = -1;
    int key = 115;
    boolean secondPart = false;
    while (true) {
      pos++;
      char[] chars = encoded.substring(pos, pos + chunkLength).toCharArray();
      int index = 0;
      do {
        int mask = switch (index % 7) {
          case 0 -> 0x3D;
          case 1 -> 0x1;
          case 2 -> 0x3E;
          case 3 -> 0x20;
          case 4 -> 0x29;
          case 5 -> 0x6;
          default -> 0x25;
        };
        chars[index] = (char)(chars[index] ^ (key ^ mask));
        index++;
      } while (index < chars.length);
      table[count++] = new String(chars).intern();
      pos += chunkLength;
      if (pos < encodedLength) {
        chunkLength = encoded.charAt(pos);
        continue;
      }
      if (secondPart)
        break;
      encoded = "";
      encodedLength = encoded.length();
      chunkLength = '\f';
      pos = -1;
      key = 21;
      secondPart = true;
    } 
    stringTable = table;
    separatorRegex = Pattern.quote(File.separator);
  }
}
