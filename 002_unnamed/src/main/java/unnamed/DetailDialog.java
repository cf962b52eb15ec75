package unnamed;

import java.awt.Dimension;

public class DetailDialog extends BaseDialog
{
    protected ClipVersion record;
    private PointTablePanel detailPanel;
    private static final String[] detailLabels;

    // decodes the label table
    static {
        final String[] decoded = new String[24];
        int count = 0;
        String encoded = "";
        int encodedLength = "".length();
        char chunkLength = 'A';
        int position = -1;
        outer: while (true) {
            int seed = 65;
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
                                    detailLabels = decoded;
                                    break outer;
                                default:
                                    decoded[count++] = value;
                                    if ((position += chunkLength) < encodedLength) {
                                        chunkLength = encoded.charAt(position);
                                        continue outer;
                                    }
                                    encoded = "";
                                    encodedLength = "".length();
                                    chunkLength = '\u0007';
                                    position = -1;
                                    break;
                            }
                            seed = 67;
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
                                key = 7;
                                break;
                            case 1:
                                key = 31;
                                break;
                            case 2:
                                key = 70;
                                break;
                            case 3:
                                key = 100;
                                break;
                            case 4:
                                key = 23;
                                break;
                            case 5:
                                key = 97;
                                break;
                            default:
                                key = 79;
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
    
    public DetailDialog(final String title, final MainFrame2 context, final ClipVersion record) {
        super(title, context, (byte)6);
        this.record = null;
        this.detailPanel = null;
        this.setPreferredSize(new Dimension(1000, 400));
        this.record = record;
        this.initPanels();
    }
    
    @Override
    protected void afterMiddlePanel() {
        this.detailPanel = new PointTablePanel(this, this.record);
        this.addDialogListener(this.detailPanel);
        this.settings.register(this.detailPanel);
        this.middlePanel.add(this.detailPanel, DetailDialog.detailLabels[3]);
    }
    
    /** Shows the dialog at its preferred size over its owner. */
    public void display() {
        this.pack();
        this.setLocationRelativeTo(this.getOwner());
        this.setVisible(true);
    }

    @Override
    protected void onOk() {
        this.detailPanel.commit();
        this.detailPanel.close();
        this.setVisible(false);
    }
    
    @Override
    protected void onCancel() {
        this.detailPanel.close();
        this.setVisible(false);
    }
    
    @Override
    public String buildTitle() {
        final String subTitle = DetailDialog.detailLabels[1];
        String result = DetailDialog.detailLabels[16] + DetailDialog.detailLabels[4];
        if (subTitle != null) {
            result = result + DetailDialog.detailLabels[19] + subTitle + DetailDialog.detailLabels[18];
        }
        return result + DetailDialog.detailLabels[6] + DetailDialog.detailLabels[13] + DetailDialog.detailLabels[10] + DetailDialog.detailLabels[7] + DetailDialog.detailLabels[11] + DetailDialog.detailLabels[2] + DetailDialog.detailLabels[14] + DetailDialog.detailLabels[22] + DetailDialog.detailLabels[23] + DetailDialog.detailLabels[20] + DetailDialog.detailLabels[9] + DetailDialog.detailLabels[22] + DetailDialog.detailLabels[15] + DetailDialog.detailLabels[0] + DetailDialog.detailLabels[17] + DetailDialog.detailLabels[22] + DetailDialog.detailLabels[5] + DetailDialog.detailLabels[8] + DetailDialog.detailLabels[22] + DetailDialog.detailLabels[12] + DetailDialog.detailLabels[21];
    }
}
