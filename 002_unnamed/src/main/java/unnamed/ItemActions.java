package unnamed;

import java.awt.Dimension;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.ScrollPaneConstants;

import org.apache.logging.log4j.Logger;
import org.jdesktop.swingx.JXTreeTable;

public class ItemActions {
    private static final String[] strings;

    static {
        // decodes the string table, stored as two encrypted parts of length-prefixed chunks
        String[] decoded = new String[30];
        int count = 0;
        String data = "";
        int dataLength = data.length();
        int chunkLength = '4';
        int offset = -1;
        int key = 77;
        boolean lastPart = false;
        while (true) {
            offset++;
            char[] chars = data.substring(offset, offset + chunkLength).toCharArray();
            int index = 0;
            do {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 39;
                        break;
                    case 1:
                        mask = 99;
                        break;
                    case 2:
                        mask = 51;
                        break;
                    case 3:
                        mask = 110;
                        break;
                    case 4:
                        mask = 118;
                        break;
                    case 5:
                        mask = 38;
                        break;
                    default:
                        mask = 126;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
                index++;
            } while (index < chars.length);
            decoded[count++] = new String(chars).intern();
            if ((offset += chunkLength) < dataLength) {
                chunkLength = data.charAt(offset);
                continue;
            }
            if (lastPart) {
                break;
            }
            lastPart = true;
            data = "";
            dataLength = data.length();
            chunkLength = '$';
            offset = -1;
            key = 9;
        }
        strings = decoded;
    }

	public static void showAssignmentDialog(MainFrame2 mainFrame, Clip clip){
		boolean flag = ClipRef.isAlternateFlow();

        Controller controller = mainFrame.getController();
        if(clip.isCollection()){
            new JOptionPane();
            JOptionPane.showMessageDialog(mainFrame, strings[29], strings
                            [19],
                    JOptionPane.INFORMATION_MESSAGE);
            return;
        }

        ResultTreeModel treeModel = new ResultTreeModel(new CheckableTreeNode(new ItemData(), false, false));

        CheckableTreeNode rootNode = treeModel.getRootNode();


        ScheduleRow lastInstrument = null;

        for(int i = 0; i < controller.getTasks().size(); i++) {
            ChartTask task = controller.getTasks().get(i);
            /**添加任务结点**/
            if(task.isActive()){
                CheckableTreeNode taskNode = new CheckableTreeNode(task, false, false);

                // with the flag set, the first child is read before the bound is checked
                boolean checkBound = !flag;
                int j = 0;
                while (true) {
                    if (checkBound) {
                        if( j >= task.getItems().size() ){
                            rootNode.getChildren().add(taskNode);
                            break;
                        }
                        checkBound = false;
                    } else {
                        ScheduleRow element = task.getItems().get(j);
                        if(element.isActive()){
                            boolean selected  = element.getClips().contains(clip);
                            if(selected){
                                lastInstrument = element;
                            }
                            CheckableTreeNode elementNode = new CheckableTreeNode(element, selected, true);
                            taskNode.getChildren().add(elementNode);
                        }
                        j++;
                        checkBound = true;
                    }

                }

            }

        }


        ScheduleRow finalInstrument = lastInstrument;
        JFrame parent = null;
        String title = strings[18];

        if(ApplicationState.getInstance() != null)
            parent = ApplicationState.getInstance().getFrame();

        TreeTableDialog dialog = new TreeTableDialog(parent,
                                             treeModel,
                                             title);


        JXTreeTable tree = dialog.getTreeTable();
        tree.addMouseListener(new TreeTableMouseHandler(tree, clip, controller, finalInstrument, dialog));

        dialog.setAlwaysOnTop(true);
        dialog.setVisible(true);
    }

	public static void openEntryFrame(MainFrame2 mainFrame, Clip clip) {

        Controller controller = mainFrame.getController();
        if(clip.isCollection()){
            new JOptionPane();
            JOptionPane.showMessageDialog(mainFrame, strings[0], strings
                            [19],
                    JOptionPane.INFORMATION_MESSAGE);
            return;
        }

        new EntryFrame(controller, clip);

	}

    public static void loadVersion(MainFrame2 mainFrame, ClipVersion clipVersion){
        boolean flag = ClipRef.isEarlyReturn();
        Controller controller = mainFrame.getController();
        SceneDocument version = clipVersion.getDocument();
        if(version instanceof ProjectItem){
            controller.getDocument().prepare((ConfigEvent) version);
            if(controller.getDocument().getActiveView() == null) return;
            controller.getDocument().openItemIn((ProjectItem)version, controller.getDocument().getActiveView(), null);
            if(flag) return ;
        }

        if(version instanceof ProjectDocument && controller.getDocument().getActiveView() != null){
            controller.getDocument().openItemIn((ProjectDocument)version, controller.getDocument().getActiveView(), null);
        }


    }

    public static void openCameraEditDialog(MainFrame2 mainFrame, Clip clip){
        boolean flag = ClipRef.isEarlyReturn();
        if(!clip.isCollection()) {

            CameraEditDialog dialog = new CameraEditDialog(strings[2], mainFrame, clip);
            mainFrame.getController().registerDialog(dialog);
            dialog.setVisible(true);
            dialog.pack();

            if(flag) return;
        } new JOptionPane();
        JOptionPane.showMessageDialog(mainFrame, strings[25],
                strings[19],
                JOptionPane.INFORMATION_MESSAGE);
    }

    public static void openDetailDialog(MainFrame2 mainFrame, ClipVersion version){
        boolean flag = ClipRef.isEarlyReturn();
        Controller controller = mainFrame.getController();
        Clip clip = version.getClip();
        if(!clip.isCollection()) {

            DetailDialog dialog = new DetailDialog(strings[16], mainFrame, version);
            mainFrame.getController().registerDialog(dialog);
            controller.registerDialog(dialog);
            dialog.setVisible(true);
            dialog.pack();

            if(flag) return;
        } new JOptionPane();
        JOptionPane.showMessageDialog(mainFrame, strings[28],
                strings[19],
                JOptionPane.INFORMATION_MESSAGE);
    }

    public static void removeVersion(MainFrame2 mainFrame, ClipVersion version){
        Controller controller = mainFrame.getController();
        Clip Parent = version.getClip();
        if(Parent.isCollection()) {
            new JOptionPane();
            JOptionPane.showMessageDialog(mainFrame, strings
                            [17], strings
                            [19],
                    JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        int answer = JOptionPane.showConfirmDialog(mainFrame, strings
                [3], strings
                [26], JOptionPane.YES_NO_OPTION);
        if(answer == JOptionPane.YES_OPTION){
            controller.removeVersion(version);
        }
    }

    public static void deleteVersion(MainFrame2 mainFrame, ClipVersion version){
        Controller controller = mainFrame.getController();
        int answer = JOptionPane.showConfirmDialog(mainFrame, strings
                [4], strings
                [10], JOptionPane.YES_NO_OPTION);
        if(answer == JOptionPane.YES_OPTION){

            controller.deleteVersion(version);
        }
    }

    public static void openModuleSettings(MainFrame2 mainFrame, ClipVersion version){
        Clip clip = version.getClip();

        ModuleSettingsPanel dialog = new ModuleSettingsPanel(strings[15], mainFrame, version);
        dialog.setVisible(true);
        dialog.pack();
    }

    public static void openScheduleDialog(MainFrame2 mainFrame, ClipVersion version){
        ScheduleDialog dialog = new ScheduleDialog(strings[1], mainFrame, version);
        dialog.initialize();
        dialog.setVisible(true);
        dialog.pack();
    }

    public static void openRecordsPanel(MainFrame2 mainFrame, ClipVersion version){
        RecordsPanel dialog = new RecordsPanel(strings[11], mainFrame, version);
        dialog.setVisible(true);
        dialog.pack();
    }

    public static void pasteClip(Controller controller, Clip clip){
        Clip pasted = clip;

        pasted = (Clip) controller.paste((ClipRef) pasted);
        controller.insertClip(pasted, false);

        controller.refreshClip(pasted);
    }

    public static void exportClip(MainFrame2 mainFrame, Clip pasted){
        final FileChooser chooser = new FileChooser();
        ClipRef.isEarlyReturn();
        chooser.setDialogTitle(LocalizedMessage.get(strings[5]));
        chooser.setFileSelectionMode(FileChooser.FILES_ONLY);
        chooser.setAcceptAllFileFilterUsed(false);
        chooser.addChoosableFileFilter(MainFrame2.fourthFileFilter);
        chooser.setFileFilter(MainFrame2.fourthFileFilter);
        chooser.setSelectedFile(new File(pasted.getName()).getAbsoluteFile());
        if(chooser.showDialog(mainFrame, LocalizedMessage
                .get
                        (strings[24])) == FileChooser.APPROVE_OPTION) {
            String path = chooser.getSelectedFile().getAbsolutePath()+strings[9];

            try (FileOutputStream stream = new FileOutputStream(path)) {
                pasted.export(new StreamExporter(stream), strings[27], strings[8], null, false, null);
                System.out.println(strings[21]);
            } catch (Exception e) {
                Logger logger = Log.logger;
                String stack = Log.stackTraceOf(e);
                logger.error(strings[14] + stack);
            }
            chooser.setVisible(true);
        }
    }

    public static void deleteClip(MainFrame2 mainFrame, Clip clip){
        Controller controller = mainFrame.getController();

        if (clip.isCollection()) {
            new JOptionPane();
            JOptionPane.showMessageDialog(mainFrame, strings
                    [23], strings
                    [19],
                    JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        int answer = JOptionPane.showConfirmDialog(mainFrame,
                strings
                        [20], strings
                        [13], JOptionPane.YES_NO_OPTION);

        if(answer != JOptionPane.YES_OPTION) {
            return;
        } else {
            controller.deleteClip(clip);
            return;
        }

    }

    public static void processClip(MainFrame2 mainFrame, Clip clip, boolean b){
        String sampleRef = mainFrame.getAutoSaver().validateSelection( clip ,
                b,
                mainFrame.getController().getRanges(),
                mainFrame
                        .getController().getRangeStart(),

                mainFrame
                        .getController()
                        .getRangeEnd());

        mainFrame.repaint();
        if(!CollectionUtil.isEmpty(sampleRef)){
            new JOptionPane();
            JOptionPane.showMessageDialog(mainFrame, sampleRef, strings[12],
                    JOptionPane.INFORMATION_MESSAGE);
        }
    }

    public static void showInDetailView(MainFrame2 mainFrame, ClipRef e){
        DetailView offset = mainFrame.getDetailView();
        Calendar pedalEvent = offset.getViewDate();
        TimeScale pedalEventNext = offset.getHeaderInfo();
        InteractionState end = (InteractionState) offset.getSelection();

        if(e != null){
            int start = mainFrame.getController().rowTop(e, offset.rootGroup) -PageView.contentTop ;
            int end1 = mainFrame.getHeight() / 2;
            JScrollBar verticalScrollBar = mainFrame.getScrollPane().getVerticalScrollBar();
            verticalScrollBar.setValue(start - end1);
            pedalEvent.setTime(e.getStartTime().getTime());
            pedalEventNext.unit = TimeScales.forUnit(Dates.largestUnit(e.getLength()));
            pedalEvent.setTime(offset.endOfUnit(pedalEvent, pedalEventNext.unit, -(pedalEventNext.cellCount / 2)).getTime());
            int index = (Integer) mainFrame.getTabIndexes().get(strings[6]);
            JTabbedPane tabs = mainFrame.getTabs();
            tabs.setSelectedIndex(index);
            end.selected = e;
        }
    }


    public static void openDetailView(MainFrame2 mainFrame, Clip clip){
        Controller controller = mainFrame.getController();
        DetailView detailView = null;
        controller.loadClip(clip);
        detailView =
                new DetailView(mainFrame, clip);
        JScrollPane scroller = new JScrollPane(detailView);
        scroller.setHorizontalScrollBarPolicy(ScrollPaneConstants
                .HORIZONTAL_SCROLLBAR_NEVER);
        scroller.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS
        );

        detailView.setScrollPane(scroller);
        int height = detailView.getContentHeight();
        Dimension d = new Dimension(mainFrame.getWidth(),
                height);
        scroller.getVerticalScrollBar().setUnitIncrement
                (MainFrame2.scrollIncrement);
        detailView.setPreferredSize(d);
        String name = clip.getName();
        JFrame frame = new JFrame
                (strings[22]
                        +
                name);

        frame.setDefaultCloseOperation
                (JFrame.DISPOSE_ON_CLOSE);

        frame.getContentPane().add
                (scroller, strings[7]);

        frame.setPreferredSize(d);
        frame.pack();
        frame.setVisible(true);
    }

}
