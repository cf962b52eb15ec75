package unnamed;

import java.awt.EventQueue;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;
import javax.swing.event.EventListenerList;

import net.miginfocom.swing.MigLayout;

public class BaseDialog extends JFrame implements KeyHandler, MouseListener, DialogListener {
	
    public static void main(String[] args) {
        EventQueue.invokeLater(new BaseDialogLauncher());
    }
    
    public MainFrame2 getPageView() {
        return this.context;
    }
    
    public ControllerBase getSession() {
        return this.session;
    }
    
    public ApplicationState getSettings() {
        return this.settings;
    }
    
    protected boolean hasFlag(final byte argFlag) {
        return (this.flags & argFlag) != 0x0;
    }
    
    public void addDialogListener(final DialogListener argListener) {
        this.listenerList.add(DialogListener.class, argListener);
    }
    
    public void removeDialogListener(final DialogListener argListener) {
        this.listenerList.remove(DialogListener.class, argListener);
    }
    
    public DialogListener[] getDialogListeners() {
        return this.listenerList.getListeners(DialogListener.class);
    }
    
    public BaseDialog(final String title, final MainFrame2 context, final byte flags) {
        this.session = null;
        this.settings = null;
        this.topPanel = new JPanel();
        this.middlePanel = new JPanel();
        this.bottomPanel = new JPanel();
        this.flags = 0x0;
        this.listenerList = new EventListenerList();
        this.context = context;
        this.session = this.context.getController();
        this.settings = this.session.getSettings();
        this.setTitle(title);
        this.setAlwaysOnTop(true);
        this.setBounds(100, 100, 450, 300);
        this.flags = flags;
        this.installFocusListener();
    }
    
    public void initPanels() {
        this.contentPanel = new JPanel();
        this.scrollPane = new JScrollPane(this.contentPanel);
        this.setContentPane(this.scrollPane);
        this.contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
        this.contentPanel.setLayout(new MigLayout("", BaseDialog.labels[21], BaseDialog.labels[15]));
        if (this.hasFlag((byte)1)) {
            this.initTopPanel();
        }
        if (this.hasFlag((byte)2)) {
            this.initMiddlePanel();
        }
        if (this.hasFlag((byte)4)) {
            this.initBottomPanel();
        }
        this.validate();
        this.repaint(50L);
    }
    
    protected void initTopPanel() {
        this.topPanel.setLayout(new MigLayout("", BaseDialog.labels[9], BaseDialog.labels[10]));
        this.contentPanel.add(this.topPanel, BaseDialog.labels[7]);
        this.afterTopPanel();
    }
    
    protected void afterTopPanel() {
    }
    
    protected void initMiddlePanel() {
        this.middlePanel.setLayout(new MigLayout("", BaseDialog.labels[9], BaseDialog.labels[0]));
        this.contentPanel.add(this.middlePanel, BaseDialog.labels[12]);
        this.afterMiddlePanel();
    }
    
    protected void afterMiddlePanel() {
    }
    
    protected void initBottomPanel() {
        this.bottomPanel.setLayout(new MigLayout("", BaseDialog.labels[22], BaseDialog.labels[6]));
        this.contentPanel.add(this.bottomPanel, BaseDialog.labels[5]);
        this.initButtons();
        this.addOptionButton();
    }
    
    protected void initButtons() {
        this.createOkButton();
        this.createCancelButton();
    }
    
    private void createOkButton() {
        (this.okButton = new JButton(BaseDialog.labels[3])).addActionListener(e -> {
            this.onOk();
            this.setVisible(false);
        });
        this.bottomPanel.add(this.okButton, BaseDialog.labels[16]);
    }
    
    protected void onOk() {
    }
    
    protected void createCancelButton() {
        (this.cancelButton = new JButton(BaseDialog.labels[13])).addActionListener(e -> {
            this.onCancel();
            this.setVisible(false);
        });
        this.bottomPanel.add(this.cancelButton, BaseDialog.labels[1]);
    }
    
    protected void onCancel() {
    }
    
    private void addOptionButton() {
        final String sharedLabel = BaseDialog.labels[17];
        final LocalizedMessage message = new LocalizedMessage(null, this.buildTitle());
        final JButton optionButton = ButtonFactory.create(null, sharedLabel, sharedLabel, sharedLabel, sharedLabel, BaseDialog.labels[2], null, new NoOpBaseDialogAction(this, ""), message, 32);
        optionButton.setSelected(false);
        this.bottomPanel.add(optionButton, BaseDialog.labels[11]);
    }
    
    public String buildTitle() {
        final String subTitle = BaseDialog.labels[14];
        String result = BaseDialog.labels[18] + BaseDialog.labels[4];
        if (subTitle != null) {
            result = result + BaseDialog.labels[20] + subTitle + BaseDialog.labels[8];
        }
        return result + BaseDialog.labels[19];
    }
    
    private void installFocusListener() {
        this.addWindowFocusListener(new KeyFocusHandler(this));
    }
    
    @Override
    public boolean handleKey(final KeyEvent e) {
        switch (e.getKeyCode()) {
            case 17: {
                return true;
            }
            default: {
                return true;
            }
        }
    }
    
    @Override
    public void mouseClicked(final MouseEvent e) {
    }
    
    @Override
    public void mouseEntered(final MouseEvent e) {
    }
    
    @Override
    public void mouseExited(final MouseEvent e) {
    }
    
    @Override
    public void mousePressed(final MouseEvent e) {
    }
    
    @Override
    public void mouseReleased(final MouseEvent e) {
    }
    
    @Override
    public void onTaskStarted(final EventData eventData) {
    }
    
    @Override
    public void onTaskStopped(final EventData eventData) {
    }
    
    @Override
    public void onTaskProgress(final EventData eventData) {
    }
    
    @Override
    public void onTaskPaused(final EventData eventData) {
    }
    
    @Override
    public void onTaskResumed(final EventData eventData) {
    }
    
    @Override
    public void onTaskFailed(final EventData eventData) {
    }
    
    @Override
    public void onTaskCancelled(final EventData eventData) {
    }
    
    @Override
    public void onTaskCompleted(final EventData eventData) {
    }
    
    @Override
    public void onTaskQueued(final EventData eventData) {
    }
    
    @Override
    public void onTaskRetried(final EventData eventData) {
    }
    
    @Override
    public void onTaskSkipped(final EventData eventData) {
    }
    
    @Override
    public void onTaskTimeout(final EventData eventData) {
    }
    
    @Override
    public void onTaskFinished(final EventData eventData) {
        // without a string source the first listener is notified before the bounds check
        final String[] source = ScheduleDialog.getStringSource();
        DialogListener[] dialogListeners;
        for (int length = (dialogListeners = this.getDialogListeners()).length, i = 0; (i == 0 && source == null) | i < length; ++i) {
            final DialogListener listener = dialogListeners[i];
            listener.onTaskFinished(eventData);
        }
    }
    
    @Override
    public void onTaskStep(final EventData eventData) {
    }
    
    @Override
    public void onTaskAborted(final EventData eventData) {
        final String[] source = ScheduleDialog.getStringSource();
        DialogListener[] dialogListeners;
        for (int length = (dialogListeners = this.getDialogListeners()).length, i = 0; (i == 0 && source == null) | i < length; ++i) {
            final DialogListener listener = dialogListeners[i];
            listener.onTaskAborted(eventData);
        }
    }
    
    @Override
    public void onTaskUpdated(final EventData eventData) {
        final String[] source = ScheduleDialog.getStringSource();
        if (this.getDialogListeners() != null && this.getDialogListeners().length > 0) {
            DialogListener[] dialogListeners;
            for (int length = (dialogListeners = this.getDialogListeners()).length, i = 0; (i == 0 && source == null) | i < length; ++i) {
                final DialogListener listener = dialogListeners[i];
                listener.onTaskUpdated(eventData);
            }
        }
    }
    
    @Override
    public void onTaskIdle(final EventData eventData) {
    }
    
    @Override
    public void onTaskChanged(final EventData eventData) {
        final String[] source = ScheduleDialog.getStringSource();
        if (this.getDialogListeners() != null && this.getDialogListeners().length > 0) {
            DialogListener[] dialogListeners;
            for (int length = (dialogListeners = this.getDialogListeners()).length, i = 0; (i == 0 && source == null) | i < length; ++i) {
                final DialogListener listener = dialogListeners[i];
                listener.onTaskChanged(eventData);
            }
        }
    }
    
    @Override
    public void onTaskReset(final EventData eventData) {
    }
    
    @Override
    public void onTaskSaved(final EventData eventData) {
    }
    
    @Override
    public void onTaskLoaded(final EventData eventData) {
    }
    
    @Override
    public void onTaskClosed(final EventData eventData) {
    }
    
    @Override
    public void onTaskOpened(final EventData eventData) {
    }
	
    protected JPanel contentPanel;
    protected MainFrame2 context;
    protected ControllerBase session;
    protected ApplicationState settings;
    protected JPanel topPanel;
    protected JPanel middlePanel;
    protected JPanel bottomPanel;
    protected static final byte FLAG_TOP = 1;
    protected static final byte FLAG_MIDDLE = 2;
    protected static final byte FLAG_BOTTOM = 4;
    protected byte flags;
    protected JButton okButton;
    protected JButton cancelButton;
    private final EventListenerList listenerList;
    private JScrollPane scrollPane;
    private static final String[] labels;

    // decodes the label table
    static {
        final String[] decoded = new String[23];
        int count = 0;
        String encoded = "";
        int encodedLength = "".length();
        char chunkLength = '\u000f';
        int position = -1;
        outer: while (true) {
            int seed = 33;
            position++;
            String chunk = encoded.substring(position, position + chunkLength);
            int section = -1;
            while (true) {
                final int currentSection = section;
                final char[] chars = chunk.toCharArray();
                final int charCount = chars.length;
                int index = 0;
                final int currentSeed = seed;
                boolean checkDone = charCount > 1;
                while (true) {
                    if (checkDone) {
                        if (charCount <= index) {
                            final String value = new String(chars).intern();
                            switch (currentSection) {
                                case 0:
                                    decoded[count++] = value;
                                    if ((position += chunkLength) < encodedLength) {
                                        chunkLength = encoded.charAt(position);
                                        break;
                                    }
                                    labels = decoded;
                                    break outer;
                                default:
                                    decoded[count++] = value;
                                    if ((position += chunkLength) < encodedLength) {
                                        chunkLength = encoded.charAt(position);
                                        continue outer;
                                    }
                                    encoded = "";
                                    encodedLength = "".length();
                                    chunkLength = '\u0006';
                                    position = -1;
                                    break;
                            }
                            seed = 36;
                            position++;
                            chunk = encoded.substring(position, position + chunkLength);
                            section = 0;
                            break;
                        }
                        checkDone = false;
                        continue;
                    }
                    int xorSeed = currentSeed;
                    int target = index;
                    while (true) {
                        final int key;
                        switch (index % 7) {
                            case 0:
                                key = 68;
                                break;
                            case 1:
                                key = 119;
                                break;
                            case 2:
                                key = 40;
                                break;
                            case 3:
                                key = 105;
                                break;
                            case 4:
                                key = 89;
                                break;
                            case 5:
                                key = 125;
                                break;
                            default:
                                key = 5;
                                break;
                        }
                        chars[target] = (char) (chars[target] ^ (xorSeed ^ key));
                        index++;
                        if (currentSeed != 0) {
                            checkDone = true;
                            break;
                        }
                        xorSeed = currentSeed;
                        target = currentSeed;
                    }
                }
            }
        }
    }
}
