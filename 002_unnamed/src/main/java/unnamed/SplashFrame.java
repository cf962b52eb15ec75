package unnamed;

import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.nio.file.Path;
import java.util.Locale;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.EtchedBorder;

import net.miginfocom.swing.MigLayout;

/**
 * Class handling visual component providing user feedback during installation.
 */
public class SplashFrame extends JFrame implements ProgressView, KeyHandler {

    private static final long serialVersionUID = 1L;
    private AppDirectories model;
    static ResourceLoader resources;
    static boolean flag;
    private CellPanel progressBar;
    private JLabel statusLabel;
    static Point dragOffset;
    private static final String[] strings;

    /*
     * Decodes the string table: each chunk is prefixed by its length and
     * XOR-masked with a key and a 7-step pattern.
     */
    static {
        String[] decoded = new String[50];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        char chunkLength = '&';
        int pos = -1;
        decode: while (true) {
            int key = 110;
            pos++;
            String chunk = data.substring(pos, pos + chunkLength);
            int stage = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                int length = chars.length;
                int index = 0;
                boolean checkDone = length > 1;
                while (true) {
                    if (checkDone) {
                        if (length <= index) {
                            String value = new String(chars).intern();
                            switch (stage) {
                                case 0:
                                    decoded[count++] = value;
                                    if ((pos += chunkLength) < dataLength) {
                                        chunkLength = data.charAt(pos);
                                        break;
                                    }
                                    strings = decoded;
                                    resources = new ResourceLoader();
                                    break decode;
                                default:
                                    decoded[count++] = value;
                                    if ((pos += chunkLength) < dataLength) {
                                        chunkLength = data.charAt(pos);
                                        continue decode;
                                    }
                                    data = "";
                                    dataLength = "".length();
                                    chunkLength = '\u0005';
                                    pos = -1;
                                    break;
                            }
                            key = 126;
                            pos++;
                            chunk = data.substring(pos, pos + chunkLength);
                            stage = 0;
                            break;
                        }
                        checkDone = false;
                        continue;
                    }
                    int mask;
                    switch (index % 7) {
                        case 0:
                            mask = 6;
                            break;
                        case 1:
                            mask = 27;
                            break;
                        case 2:
                            mask = 42;
                            break;
                        case 3:
                            mask = 94;
                            break;
                        case 4:
                            mask = 7;
                            break;
                        case 5:
                            mask = 7;
                            break;
                        default:
                            mask = 9;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (key ^ mask));
                    index++;
                    checkDone = true;
                }
            }
        }
    }

    @Override
    public void setStatus(String message) {
        this.statusLabel.setText(message + " ");
    }

    @Override
    public void setProgress(double d) {
        int max = this.progressBar.getBar().getMaximum(),
                min = this.progressBar.getBar().getMinimum();
        this.progressBar.getBar().setValue((int) (min + (max - min) * d));
    }

    @Override
    public void hideWindow() {
        setVisible(false);
    }

    public SplashFrame(AppDirectories m, String msg, InstallableApp task) {
        try {
            setIconImage(Toolkit.getDefaultToolkit()
                    .getImage(ResourceLoader.getDefaultUrl()));
            this.model = m;
            Container contentPane = getContentPane();
            setDefaultCloseOperation(EXIT_ON_CLOSE);
            setTitle(msg);
            setUndecorated(true);
            dragOffset = null;
            addMouseListener(new WindowPressListener(this));
            addMouseMotionListener(new WindowDragListener(this));

            getContentPane().setLayout(new MigLayout("",
                    strings[44], strings[23]));
            {
                JPanel infoPanel = new JPanel();
                infoPanel.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null,
                        null));
                infoPanel.setBackground(UIManager.getColor(strings[4]));
                contentPane.add(infoPanel, strings[25]);
                infoPanel.setLayout(
                        new MigLayout("", strings[5], strings[13]));

                JPanel taskPanel = new JPanel();
                infoPanel.add(taskPanel, strings[28]);
                taskPanel.setLayout(
                        new MigLayout("", strings[36], strings[34]));

                /*
                 * Task name and version labels
                 */
                {
                    if (task == null) {
                        Log.Logger2.error(strings[33]);
                        System.exit(1);
                    }

                    JLabel taskLabel = new JLabel(task.getName());
                    taskPanel.add(taskLabel, strings[39]);
                    taskLabel.setHorizontalAlignment(SwingConstants.CENTER);
                    taskLabel.setFont(new Font(strings[18], Font.BOLD, 14));

                    String major = task.getProjectOwner(),
                            minor = task.getName();
                    JLabel majorVersionLabel = new JLabel(
                            major + strings[48] + minor);
                    taskPanel.add(majorVersionLabel, strings[21]);
                    majorVersionLabel
                            .setHorizontalAlignment(SwingConstants.CENTER);
                    majorVersionLabel
                            .setFont(new Font(strings[38], Font.BOLD, 14));
                    String label = SwingMessages
                            .lookupOrDefault(strings[45]);
                    String versionStr = task.getName();
                    JLabel lblVersion = new JLabel(label + strings[20] + versionStr);
                    taskPanel.add(lblVersion, strings[15]);
                    lblVersion
                            .setHorizontalAlignment(SwingConstants.CENTER);
                    lblVersion.setFont(new Font(strings[38], Font.BOLD, 14));

                }
                JPanel footerPanel = new JPanel();
                infoPanel.add(footerPanel, strings[27]);
                footerPanel.setLayout(new MigLayout("",
                        strings[49], strings[16]));

                /*
                 * Version and last program modification date
                 */
                {
                    JLabel versionLabel = new JLabel(
                            SwingMessages.lookupOrDefault(
                                    strings[32]));
                    footerPanel.add(versionLabel, strings[31]);
                    versionLabel
                            .setFont(new Font(strings[8], Font.PLAIN, 10));

                    JLabel currentVersionLabel = new JLabel(
                            this.model.getVersionLabel());
                    footerPanel.add(currentVersionLabel, strings[1]);
                    currentVersionLabel.setFont(new Font(strings[30], Font.PLAIN, 10));

                    JLabel mostRecentModLabel = new JLabel(
                            SwingMessages.lookupOrDefault(
                                    strings[22]));
                    footerPanel.add(mostRecentModLabel, strings[41]);
                    mostRecentModLabel.setFont(new Font(strings[30], Font.PLAIN, 10));

                    JLabel mostRecentModDate = new JLabel(task.getPathAsString());
                    footerPanel.add(mostRecentModDate, strings[35]);
                    mostRecentModDate.setToolTipText(mostRecentModDate.getText());
                    mostRecentModDate.setFont(new Font(strings[30], Font.PLAIN, 10));
                    mostRecentModDate.setMaximumSize(new Dimension(430, 20));
                    SwingStyles.addPathMouseListener(this, mostRecentModDate,
                            task.getPath());
                    /*
                     * Install location
                     */
                    JLabel installLocLabel = new JLabel(
                            SwingMessages.lookupOrDefault(strings[0]));

                    footerPanel.add(installLocLabel, strings[47]);
                    installLocLabel
                            .setFont(new Font(strings[30], Font.PLAIN, 10));
                    Path p = this.model.installPathFor(task, false);
                    JLabel installLoc = new JLabel(p.toString());
                    footerPanel.add(installLoc, strings[3]);
                    installLoc.setToolTipText(installLoc.getText());
                    installLoc.setFont(new Font(strings[30], Font.PLAIN, 10));
                    installLoc.setMaximumSize(new Dimension(430, 20));
                    SwingStyles.addPathMouseListener(this, installLoc, p);
                }

            }
            JPanel splashPanel = new JPanel();
            splashPanel.setBorder(null);
            getContentPane().add(splashPanel, strings[6]);
            splashPanel
                    .setLayout(new MigLayout("", strings[11],
                            strings[29]));
            JLabel splashIcon = new JLabel("");
            splashIcon.setIcon(ResourceLoader.getIcon(false));
            splashPanel.add(splashIcon, strings[46]);

            Locale l = SwingMessages.getLocale();
            String displayLanguage = l.getDisplayLanguage(l);
            JLabel locale = new JLabel();
            locale.setText(displayLanguage);
            locale.setHorizontalAlignment(SwingConstants.LEFT);
            locale.setFont(new Font(strings[38], Font.ITALIC, 9));
            splashPanel.add(locale, strings[10]);

            JLabel copyrightLabel = new JLabel();

            String build = LocalizedMessage.format(strings[12], new Object[0]),
                    developer = this.model.getAccount().getPlan().getName(),
                    version = BuildInfo.getVersionText(),
                    date = BuildInfo.getBuildTime();
            String copyrightText = build + developer + strings[26] + version + strings[26] + date;
            if (Feature2.SafeMode.isEnabled()) {
                String safeMode = LocalizedMessage.format(strings[7], new Object[0]);
                copyrightText += strings[2] + safeMode + "";
            }

            copyrightLabel.setText(copyrightText);
            copyrightLabel.setHorizontalAlignment(SwingConstants.RIGHT);
            copyrightLabel.setFont(new Font(strings[38], Font.ITALIC, 9));
            splashPanel.add(copyrightLabel, strings[37]);


            JPanel progressPanel = new JPanel();
            getContentPane().add(progressPanel, strings[9]);
            progressPanel.setLayout(
                    new MigLayout(strings[42], strings[19], strings[40]));
            {
                this.statusLabel = new JLabel(strings[14]);
                this.statusLabel.setFont(
                        new Font(strings[30], Font.ITALIC, 10));
                progressPanel.add(this.statusLabel, strings[17]);

                this.progressBar = new CellPanel();
                progressBar.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                progressBar.getBar().setBounds(10, 260, 348, 18);
                progressPanel.add(progressBar.getBar(), strings[24]);
            }

            this.setSize(508, 375);
            this.pack();
            this.setLocationRelativeTo(null);
            if (Feature2.TOUCH_SCREEN.isEnabled()) {
                this.setAlwaysOnTop(true);
                this.toFront();
            }

        } catch (IllegalArgumentException | SecurityException ex) {
            Log.Logger2.error(ex.getMessage());
            Log.Logger2.info(SplashFrame.strings[43]);
            System.exit(0);
        }
    }

    @Override
    public boolean handleKey(KeyEvent e) {
        return true;
    }
}
