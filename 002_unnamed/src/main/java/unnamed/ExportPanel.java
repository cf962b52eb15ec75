package unnamed;

import rv3D.NotNull;
import rv3D.Nullable;

import java.awt.Dimension;
import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javafx.stage.FileChooser;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.TitledBorder;

import net.miginfocom.swing.MigLayout;

public class ExportPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    protected JButton resetButton;

    @NotNull
    protected Path selectedPath;

    @NotNull
    protected final RuleSetManager settings;

    private JPanel chooserPanel;

    private JTextArea infoArea;

	private static final String[] strings;

    static {
        String[] decoded = new String[13];
        int count = decodeInto( decoded, 0, "", '\u0007', 113 );
        decodeInto( decoded, count, "", '\f', 36 );
        strings = decoded;
    }

    // decodes the length-prefixed chunks of a string blob into target, returns the new count
    private static int decodeInto( String[] target, int count, String blob, int firstLength, int key ) {
        int length = firstLength;
        int pos = -1;
        while (true) {
            pos++;
            target[count++] = decodeChunk( blob.substring( pos, pos + length ), key );
            pos += length;
            if (pos >= blob.length()) {
                return count;
            }
            length = blob.charAt( pos );
        }
    }

    private static String decodeChunk( String chunk, int key ) {
        int[] masks = { 37, 57, 46, 73, 105, 13, 63 };
        char[] chars = chunk.toCharArray();
        int i = 0;
        do {
            chars[i] = (char) (chars[i] ^ (key ^ masks[i % 7]));
            i++;
        } while (i < chars.length);
        return new String( chars ).intern();
    }

    public ExportPanel( @NotNull RuleSetManager settings0 ) {
        this.settings = Objects.requireNonNull(settings0);
        buildUi();
    }

    public final JPanel buildUi() {

        getPath();

            ComponentSpec builder = new ComponentSpec(
                strings[7], strings[5], strings[6] );
            setLayout( builder.build() );

            // [] enabled
            JCheckBox enabler = new JCheckBox( (Icon) null, this.settings.isEnabled() );
            enabler.setText( LocalizedMessage.format( strings[10] ) );
            enabler.setToolTipText( LocalizedMessage.format( strings[8] ) );
            enabler.addActionListener( event -> {
                setEnabledState( enabler.isSelected() );
            } );
            add( enabler );

            this.chooserPanel = new JPanel();
            this.chooserPanel.setBorder( new TitledBorder( null, "", TitledBorder.LEADING,
                TitledBorder.TOP, null, null ) );
            this.chooserPanel.setLayout( new MigLayout( strings[4], strings[11], strings[3] ) );
            add( this.chooserPanel );

            // file path text field & file load button
            List<FileChooser.ExtensionFilter> extensionFilters = new ArrayList<>();
            extensionFilters.add( new FileChooser.ExtensionFilter( strings[1], strings[0] ) );
            FileFilters.register( extensionFilters );

            FileChooserPanel chooser = new FileChooserPanel(
                this.selectedPath,
                new LocalizedMessage( strings[12] ),
                extensionFilters,
                this::onPathChosen );
            this.chooserPanel.add( chooser );

            this.resetButton = new JButton( LocalizedMessage.format( strings[9] ) );
            this.resetButton.setToolTipText( strings[2] );
            this.resetButton.addActionListener( (event) -> loadSettings() );
            this.chooserPanel.add( this.resetButton );

            this.infoArea = new JTextArea( "" );
            JScrollPane scroller = new JScrollPane();
            scroller.setViewportView( this.infoArea );
            scroller.setPreferredSize( new Dimension( 300, 200 ) );
            this.chooserPanel.add( scroller );

            setEnabledState( this.settings.isEnabled() );

        return this;
    }

    private void setEnabledState( boolean isEnabled ) {
        this.settings.setEnabled( isEnabled );
        this.infoArea.setText( this.settings.getMessages().text() );
        SwingStyles.setEnabledRecursive( this.chooserPanel, isEnabled );
    }

    // null indicates cancel
    private boolean onPathChosen( @Nullable Path path ) {
        return setPath( path );
    }

    private boolean setPath( @Nullable Path path ) {
        if (path == null) {
            return false;
        }
        this.selectedPath = path;

        return true;
    }

    private void loadSettings() {
        this.settings.load( this.selectedPath.toFile() );
        this.infoArea.setText( this.settings.getMessages().text() );
    }

    @NotNull
    public Path getPath() {

        File file = this.settings.getRuleFile();
        this.selectedPath = file != null ? file.toPath() : Paths.get( "" );

        return this.selectedPath;
    }

}
