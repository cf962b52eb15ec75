/*
 * Swing panel that turns the text of a licence request, pasted into a text area, into read-only
 * fields that can each be copied to the clipboard. Any edit of the text area enables the Parse
 * Licence button. That button, or the always-enabled parse button, sends the text to parseContent.
 * parseContent clears and greys every field, has a fresh LicenceRequest read the text, then fills
 * the fields from its getters. The project ID, origin licence and request date fields are wired to
 * computeSecureString, which builds a key from those three values with CryptHelper.createCryptokey
 * and shows it. Colours mark copy state: grey after a reset, red while a value waits to be copied,
 * and green once its copy button has been pressed.
 */
package panels;

import admin.CryptHelper;

import components.pathPanel.SystemFolderPanel;

import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import license.LicenceRequest;

import net.miginfocom.swing.MigLayout;

import system.MySurveyConfiguration;

import util.components.RvUtilComponent;

/**
 * The components are kept as fields because the listeners, parseContent and computeSecureString
 * read and change them after the constructor has finished.
 */
public class Panel_LicenceHelper extends JPanel {
	private JTextField tf_ProjectID;
	private JTextField tf_LimitDate;
	private JTextField tf_ProtectionCode;
	private JTextField tf_DiskSerial;
	private JTextField tf_LimitDays;
	private JTextField tf_SecureString;
	private Container parentContainer;
	private SystemFolderPanel sourceFile;
	private JButton btn_ParseLicence;
	private JTextArea textArea;
	private JTextField tf_OriginLic;
	private JTextField tf_RequestDate;
	private MySurveyConfiguration config;
	private JTextField tf_DNS;
	/**
	 * These three colours are the only copy-state signals: colorCopyDone is set by the copy
	 * buttons, colorCopyNotDone by parseContent and computeSecureString when a value appears, and
	 * colorGrey by the reset at the start of parseContent.
	 */
	private Color colorCopyDone = Color.GREEN;
	private Color colorCopyNotDone = Color.RED;
	private Color colorGrey = Color.GRAY;
	private JButton btn_copyProjectID;
	private JButton btn_copyDays;
	private JButton btn_copyProtectionCode;
	private JButton btn_copyDiskSerial;
	private JButton btn_CopyDns;
	private JButton btn_copySecureString;

	/**
	 * Create the panel.
	 */
	public Panel_LicenceHelper(MySurveyConfiguration config) {
		// Read once here and reused as the parent for SystemFolderPanel and for every
		// LicenceRequest that parseContent builds.
		this.parentContainer = getParent();
		this.config = config;
		
		// Rows from top to bottom: the request file chooser, the text area (at least 300px and
		// growing), the parse button, the grid of parsed fields, and the bottom action buttons.
		setLayout(new MigLayout("", "[700px:n,grow]", "[][300px:n,grow][50px:n,grow][][50px:n,fill]"));
		sourceFile = new SystemFolderPanel(parentContainer, null, null, "Request licence file", "", "Request licence file", false, true, false);
		add(sourceFile, "cell 0 0,grow");
		
		JScrollPane scrollPane = new JScrollPane();
		add(scrollPane, "flowy,cell 0 1,grow");
		
		textArea = new JTextArea();
		// Inserts, removals and attribute changes all go to textAreaContentChanged. Any edit
		// therefore re-enables Parse Licence, which disables itself again when clicked.
		textArea.getDocument().addDocumentListener( new DocumentListener(){

            @Override
            public void changedUpdate(DocumentEvent e) {
                testKey();
            }
            @Override
            public void removeUpdate(DocumentEvent e) {
                testKey();
            }
            @Override
            public void insertUpdate(DocumentEvent e) {
                testKey();
            }

            public void testKey(){
            	textAreaContentChanged();
            }
        });
		
		
		scrollPane.setViewportView(textArea);
		
		JPanel panel_2 = new JPanel();
		add(panel_2, "cell 0 2,grow");
		panel_2.setLayout(new MigLayout("", "[67px,grow]", "[grow]"));
		
		JButton btn_update = new JButton("parse mail content");
		// Unlike Parse Licence, this button never disables itself, so the same text can be parsed
		// again at any time.
		btn_update.addActionListener(event -> 	parseContent(textArea.getText()) );
		btn_update.setFont(new Font("Tahoma", Font.BOLD, 16));
		panel_2.add(btn_update, "cell 0 0,grow");
		
		JPanel panel = new JPanel();
		add(panel, "cell 0 3,grow");
		// Grid columns are the label, the growing value field and a copy button at least 80px
		// wide. The eight 30px rows are, in order: project ID, limit date/days, protection code,
		// disk serial, DNS, origin licence, request date and key.
		panel.setLayout(new MigLayout("", "[][grow][80px:n]", "[30px:n][30px:n][30px:n][30px:n][30px:n][30px:n][30px:n][30px:n]"));
		
		JLabel lblNewLabel = new JLabel("ProjectID");
		lblNewLabel.setFont(new Font("Tahoma", Font.PLAIN, 12));
		panel.add(lblNewLabel, "cell 0 0,alignx trailing");
		
		tf_ProjectID = new JTextField();
		tf_ProjectID.setEditable(false);
		tf_ProjectID.setForeground(Color.RED);
		tf_ProjectID.setHorizontalAlignment(SwingConstants.CENTER);
		tf_ProjectID.setFont(new Font("Monospac821 BT", Font.BOLD, 16));
		panel.add(tf_ProjectID, "flowx,cell 1 0,grow");
		// Project ID is one of the three inputs to the key, so it is wired to computeSecureString,
		// as are the OriginLic and RequestDate fields further down.
		RvUtilComponent.addChangeListener(tf_ProjectID, this::computeSecureString);
		
		btn_copyProjectID = new JButton("copy ProjectID");
		// Each copy button follows this pattern. It places the field's current text on the system
		// clipboard with no ClipboardOwner, then turns both the field and the button green to show
		// the value was taken.
		btn_copyProjectID.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
			Toolkit.getDefaultToolkit().getSystemClipboard().setContents(
				      new StringSelection(tf_ProjectID.getText()),
				      null
				    );
			
			tf_ProjectID.setForeground(colorCopyDone);
			btn_copyProjectID.setForeground(colorCopyDone);
			}
		});
		btn_copyProjectID.setFont(new Font("Tahoma", Font.BOLD, 12));
		panel.add(btn_copyProjectID, "cell 2 0,grow");
		
		JLabel lblLimtdate = new JLabel("Limit Date");
		lblLimtdate.setFont(new Font("Tahoma", Font.PLAIN, 12));
		panel.add(lblLimtdate, "cell 0 1,alignx trailing");
		
		tf_LimitDate = new JTextField();
		tf_LimitDate.setEditable(false);
		tf_LimitDate.setForeground(Color.BLUE);
		tf_LimitDate.setHorizontalAlignment(SwingConstants.CENTER);
		tf_LimitDate.setFont(new Font("Monospac821 BT", Font.BOLD, 16));
		tf_LimitDate.setColumns(10);
		// The limit date, the "Days" label and tf_LimitDays all share cell 1 1 through flowx. Only
		// the day count has a copy button.
		panel.add(tf_LimitDate, "flowx,cell 1 1,grow");
		
		JLabel lblNewLabel_1 = new JLabel("   Days");
		panel.add(lblNewLabel_1, "cell 1 1");
		
		tf_LimitDays = new JTextField();
		tf_LimitDays.setEditable(false);
		tf_LimitDays.setForeground(Color.BLUE);
		tf_LimitDays.setHorizontalAlignment(SwingConstants.CENTER);
		tf_LimitDays.setFont(new Font("Monospac821 BT", Font.BOLD, 16));
		tf_LimitDays.setColumns(10);
		panel.add(tf_LimitDays, "cell 1 1,grow");
		
		btn_copyDays = new JButton("copy Days");
		btn_copyDays.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Toolkit.getDefaultToolkit().getSystemClipboard().setContents(
					      new StringSelection(tf_LimitDays.getText()),
					      null
					    );
				
				tf_LimitDays.setForeground(colorCopyDone);
				btn_copyDays.setForeground(colorCopyDone);
			}
		});
		btn_copyDays.setFont(new Font("Tahoma", Font.BOLD, 12));
		panel.add(btn_copyDays, "cell 2 1,grow");
		
		JLabel lblCodeDeProtection = new JLabel("Protection Code");
		lblCodeDeProtection.setFont(new Font("Tahoma", Font.PLAIN, 12));
		panel.add(lblCodeDeProtection, "cell 0 2,alignx trailing");
		
		// This field only ever shows "yes" or nothing, so its copy button copies that word.
		tf_ProtectionCode = new JTextField();
		tf_ProtectionCode.setEditable(false);
		tf_ProtectionCode.setHorizontalAlignment(SwingConstants.CENTER);
		tf_ProtectionCode.setFont(new Font("Monospac821 BT", Font.BOLD, 16));
		tf_ProtectionCode.setColumns(10);
		panel.add(tf_ProtectionCode, "flowx,cell 1 2,grow");
		
		btn_copyProtectionCode = new JButton("copy code");
		btn_copyProtectionCode.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Toolkit.getDefaultToolkit().getSystemClipboard().setContents(
					      new StringSelection(tf_ProtectionCode.getText()),
					      null
					    );
				
				tf_ProtectionCode.setForeground(colorCopyDone);
				btn_copyProtectionCode.setForeground(colorCopyDone);
			}
		});
		btn_copyProtectionCode.setFont(new Font("Tahoma", Font.BOLD, 12));
		panel.add(btn_copyProtectionCode, "cell 2 2,grow");
		
		JLabel lblDiskSerial = new JLabel("Disk Serial");
		lblDiskSerial.setFont(new Font("Tahoma", Font.PLAIN, 12));
		panel.add(lblDiskSerial, "cell 0 3,alignx trailing");
		
		tf_DiskSerial = new JTextField();
		tf_DiskSerial.setEditable(false);
		tf_DiskSerial.setForeground(Color.RED);
		tf_DiskSerial.setHorizontalAlignment(SwingConstants.CENTER);
		tf_DiskSerial.setFont(new Font("Monospac821 BT", Font.BOLD, 16));
		tf_DiskSerial.setColumns(10);
		panel.add(tf_DiskSerial, "flowx,cell 1 3,grow");
		
		btn_copyDiskSerial = new JButton("copy HD serial");
		btn_copyDiskSerial.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Toolkit.getDefaultToolkit().getSystemClipboard().setContents(
					      new StringSelection(tf_DiskSerial.getText()),
					      null
					    );
				

				tf_DiskSerial.setForeground(colorCopyDone);
				btn_copyDiskSerial.setForeground(colorCopyDone);
			}
		});
		btn_copyDiskSerial.setFont(new Font("Tahoma", Font.BOLD, 12));
		panel.add(btn_copyDiskSerial, "cell 2 3,grow");
		
		JLabel lblLinkedToDns = new JLabel("Linked to DNS ");
		lblLinkedToDns.setFont(new Font("Tahoma", Font.PLAIN, 12));
		panel.add(lblLinkedToDns, "cell 0 4,alignx trailing");
		
		tf_DNS = new JTextField();
		tf_DNS.setEditable(false);
		tf_DNS.setHorizontalAlignment(SwingConstants.CENTER);
		tf_DNS.setForeground(Color.RED);
		tf_DNS.setFont(new Font("Monospac821 BT", Font.BOLD, 16));
		tf_DNS.setColumns(10);
		panel.add(tf_DNS, "cell 1 4,grow");
		
		btn_CopyDns = new JButton("copy DNS");
		btn_CopyDns.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {

				Toolkit.getDefaultToolkit().getSystemClipboard().setContents(
					      new StringSelection(tf_DNS.getText()),
					      null
					    );
				
				tf_DNS.setForeground(colorCopyDone);
				btn_CopyDns.setForeground(colorCopyDone);
			}
		});
		btn_CopyDns.setFont(new Font("Tahoma", Font.BOLD, 12));
		panel.add(btn_CopyDns, "cell 2 4,grow");
		
		JLabel lblOriginlic = new JLabel("OriginLic");
		lblOriginlic.setFont(new Font("Tahoma", Font.PLAIN, 12));
		panel.add(lblOriginlic, "cell 0 5,alignx trailing");
		
		tf_OriginLic = new JTextField();
		tf_OriginLic.setEditable(false);
		tf_OriginLic.setHorizontalAlignment(SwingConstants.CENTER);
		tf_OriginLic.setFont(new Font("Monospac821 BT", Font.BOLD, 16));
		tf_OriginLic.setColumns(10);
		// OriginLic and RequestDate have no copy button. They exist only as inputs to the key.
		RvUtilComponent.addChangeListener(tf_OriginLic, this::computeSecureString);
		panel.add(tf_OriginLic, "cell 1 5,grow");
		
		JLabel lblRequestDate = new JLabel("Request Date");
		lblRequestDate.setFont(new Font("Tahoma", Font.PLAIN, 12));
		panel.add(lblRequestDate, "cell 0 6,alignx trailing");
		
		tf_RequestDate = new JTextField();
		tf_RequestDate.setEditable(false);
		tf_RequestDate.setHorizontalAlignment(SwingConstants.CENTER);
		tf_RequestDate.setFont(new Font("Monospac821 BT", Font.BOLD, 16));
		tf_RequestDate.setColumns(10);
		RvUtilComponent.addChangeListener(tf_RequestDate, this::computeSecureString);
		panel.add(tf_RequestDate, "cell 1 6,grow");
		
		JLabel lblStringKey = new JLabel("String Key");
		lblStringKey.setFont(new Font("Tahoma", Font.PLAIN, 12));
		panel.add(lblStringKey, "cell 0 7,alignx trailing");
		
		// Holds the key from computeSecureString. It is cleared whenever that method runs and no
		// non-empty key results.
		tf_SecureString = new JTextField();
		tf_SecureString.setEditable(false);
		tf_SecureString.setForeground(Color.RED);
		tf_SecureString.setHorizontalAlignment(SwingConstants.CENTER);
		tf_SecureString.setFont(new Font("Monospac821 BT", Font.BOLD, 16));
		tf_SecureString.setColumns(10);
		panel.add(tf_SecureString, "flowx,cell 1 7,grow");
		
		btn_copySecureString = new JButton("copy key");
		btn_copySecureString.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Toolkit.getDefaultToolkit().getSystemClipboard().setContents(
					      new StringSelection(tf_SecureString.getText()),
					      null
					    );
				
				tf_SecureString.setForeground(colorCopyDone);
				btn_copySecureString.setForeground(colorCopyDone);
			}
		});
		btn_copySecureString.setFont(new Font("Tahoma", Font.BOLD, 12));
		panel.add(btn_copySecureString, "cell 2 7,grow");
		
		JPanel panel_1 = new JPanel();
		add(panel_1, "cell 0 4,grow");
		panel_1.setLayout(new MigLayout("", "[grow,fill][grow,fill][200px:n,grow]", "[grow,fill]"));
		
		JButton btnNewButton_1 = new JButton("Connect to Licence manager");
		btnNewButton_1.setEnabled(false);
		panel_1.add(btnNewButton_1, "cell 0 0,alignx center,growy");
		
		JButton btnGenerate = new JButton("Generate");
		btnGenerate.setEnabled(false);
		panel_1.add(btnGenerate, "cell 1 0,alignx center,growy");
		
		btn_ParseLicence = new JButton("Parse Licence ");
		btn_ParseLicence.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Disabling first means the button stays off until the next edit of the text area
				// goes through textAreaContentChanged.
				btn_ParseLicence.setEnabled(false);
				 parseContent(textArea.getText()) ;
			}
		});
		btn_ParseLicence.setEnabled(false);
		btn_ParseLicence.setFont(new Font("Tahoma", Font.BOLD, 14));
		panel_1.add(btn_ParseLicence, "cell 2 0,growx");
		
	}

	/**
	 * Only enables the button; the text is not parsed until a button is pressed.
	 */
	private void textAreaContentChanged() {
		btn_ParseLicence.setEnabled(true);
		
	}

	/**
	 * A new LicenceRequest is built on every call, so nothing from an earlier parse carries over.
	 * Every field is emptied and every copy button disabled before parsing. This way, text without
	 * a project ID leaves the whole grid blank.
	 */
	private void parseContent(String content) {
		 LicenceRequest licRequest = new LicenceRequest(parentContainer, config, "");
		 try {
		      // getBytes and InputStreamReader both use the platform default charset, so the text
		      // is decoded back with the same charset it was encoded with.
		      InputStream is = new ByteArrayInputStream(content.getBytes());
		      BufferedReader br = new BufferedReader(new InputStreamReader(is));
		      
		      tf_ProjectID.setText("");
		      tf_DiskSerial.setText("");
		      tf_LimitDate.setText("");
		      tf_LimitDays.setText("");
		      tf_ProtectionCode.setText("");
		      tf_DNS.setText("");
		      tf_OriginLic.setText("");
		      tf_RequestDate.setText("");
		      
		      // The project ID field and its button are not greyed here. They turn red below only
		      // when a new project ID is found.
		      tf_LimitDays.setForeground(colorGrey);
		      btn_copyDays.setForeground(colorGrey);
		      tf_ProtectionCode.setForeground(colorGrey);
		      btn_copyProtectionCode.setForeground(colorGrey);
		      tf_DiskSerial.setForeground(colorGrey);
		      btn_copyDiskSerial.setForeground(colorGrey);
		      tf_DNS.setForeground(colorGrey);
		      btn_CopyDns.setForeground(colorGrey);

		      tf_SecureString.setForeground(colorGrey);
		      btn_copySecureString.setForeground(colorGrey);
		      
		      // Each copy button stays disabled unless the block below finds a value for its
		      // field.
		      btn_copyProjectID.setEnabled(false);
		      btn_copyDays.setEnabled(false);
		      btn_copyProtectionCode.setEnabled(false);
		      btn_copyDiskSerial.setEnabled(false);
		      btn_CopyDns.setEnabled(false);
		      btn_copySecureString.setEnabled(false);
		      
		      licRequest.parseContent(br);
		      
		      // getProjectID is used directly with equals, so it must return a non-null string. An
		      // empty project ID means every other value of the request is ignored.
		      if (!licRequest.getProjectID().equals("")) {
		    	  tf_ProjectID.setText(licRequest.getProjectID());
			      tf_ProjectID.setForeground(colorCopyNotDone);
			      btn_copyProjectID.setForeground(colorCopyNotDone);
			      btn_copyProjectID.setEnabled(true);
			      
			      // The date and day count are shown only for a positive number of days. For
			      // example, 30 days fills both fields and enables copy Days, while 0 leaves both
			      // empty and the button disabled. The date is formatted with
			      // LicenceRequest.licDateFormat.
			      if ( licRequest.getLicDays() > 0 ) {
					  String limiDateStr = LicenceRequest.licDateFormat.format(licRequest.getLicLimitDate());
					  tf_LimitDate.setText(limiDateStr);
					  tf_LimitDays.setText(String.valueOf( licRequest.getLicDays() ));
					  btn_copyDays.setEnabled(true);
			      }
			      // Cleared again so that a request without a protection code shows an empty field
			      // rather than any earlier text.
			      tf_ProtectionCode.setText("");
			      if ( licRequest.isLichasCode() ) {
			    	  tf_ProtectionCode.setText("yes");
					  btn_copyProtectionCode.setEnabled(true);
			      }
			      
			      // The disk serial and DNS follow the same rule: an empty string from the getter
			      // leaves the field blank and its copy button disabled.
			      if (!licRequest.getLicHDSerial().equals("")) {
			    	  tf_DiskSerial.setText(licRequest.getLicHDSerial());
					  btn_copyDiskSerial.setEnabled(true);
			      }
			      
			      if (!licRequest.getLicDNS().equals("")) {
			    	  tf_DNS.setText(licRequest.getLicDNS());
				      btn_CopyDns.setEnabled(true);
			      }
			      
			      // These two are set without any check. Together with the project ID, they are
			      // the values computeSecureString reads to build the key.
			      tf_OriginLic.setText(licRequest.getOriginlicenceID());
			      tf_RequestDate.setText(licRequest.getRequestDateStr());
			      
			      // These four fields turn red even if they stayed empty. Their disabled copy
			      // buttons still keep an empty value from being copied.
			      tf_LimitDays.setForeground(colorCopyNotDone);
			      btn_copyDays.setForeground(colorCopyNotDone);
			      tf_ProtectionCode.setForeground(colorCopyNotDone);
			      btn_copyProtectionCode.setForeground(colorCopyNotDone);
			      tf_DiskSerial.setForeground(colorCopyNotDone);
			      btn_copyDiskSerial.setForeground(colorCopyNotDone);
			      tf_DNS.setForeground(colorCopyNotDone);
			      btn_CopyDns.setForeground(colorCopyNotDone);
		      }
		      
		      // The streams only wrap the in-memory string. On an IOException, the trace is
		      // printed and the fields keep whatever state they reached before the failure.
		      is.close();
		      br.close();
		    } catch (IOException e) {
		      e.printStackTrace();
		    }
	}
	
	/**
	 * The ChangeEvent is not read. The key depends only on the current text of the request date,
	 * origin licence and project ID fields, so the result is the same whichever of the three
	 * fields triggered the call.
	 */
	private void computeSecureString(ChangeEvent e) {
		String licenceRequestDate = tf_RequestDate.getText();
		String adminLicenceID = tf_OriginLic.getText();
		String projectID = tf_ProjectID.getText();
		
		String secureString = admin.CryptHelper.createCryptokey(licenceRequestDate, adminLicenceID, projectID );
		// The field is cleared and its copy button disabled first. A null or empty key therefore
		// leaves no stale value that could still be copied.
		tf_SecureString.setText("");
		btn_copySecureString.setEnabled(false);
		// Only a non-empty key is shown. It is marked red, waiting to be copied, until its copy
		// button turns it green.
		if ( secureString != null && !secureString.equals("")) {
			tf_SecureString.setText(secureString);
			btn_copySecureString.setEnabled(true);
			tf_SecureString.setForeground(colorCopyNotDone);
			btn_copySecureString.setForeground(colorCopyNotDone);
		}

	}}
