package unnamed;

import java.awt.Desktop;
import java.awt.Font;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Paths;

import javax.swing.JEditorPane;
import javax.swing.UIManager;
import javax.swing.event.HyperlinkEvent;
import javax.swing.text.html.HTMLEditorKit;

/**
 * Read-only HTML page of a document panel. A link to a local file opens the file in the
 * panel; other links open in the browser.
 */
public class HtmlView extends JEditorPane implements DocumentView {

	private static final long serialVersionUID = 1L;

	private final HtmlDocumentPanel owner;

	public HtmlView(HtmlDocumentPanel owner) {
		this.owner = owner;
		setEditorKit(new HTMLEditorKit());
		setEditable(false);
		setOpaque(true);
		addHyperlinkListener(this::onLink);
	}

	/** The data set of the owning panel, whose page this view shows. */
	@Override
	public DataSet getDataSet() {
		return owner.getNode();
	}

	@Override
	public void refresh() {
		revalidate();
		repaint();
	}

	private void onLink(HyperlinkEvent event) {
		if (event.getEventType() != HyperlinkEvent.EventType.ACTIVATED || event.getURL() == null) {
			return;
		}
		URL url = event.getURL();
		try {
			if ("file".equalsIgnoreCase(url.getProtocol())) {
				owner.loadFile(Paths.get(url.toURI()));
			} else if (Desktop.isDesktopSupported()) {
				Desktop.getDesktop().browse(url.toURI());
			}
		} catch (IOException | URISyntaxException | IllegalArgumentException e) {
			UIManager.getLookAndFeel().provideErrorFeedback(this);
		}
	}

	/**
	 * Shows the text in the given size, or in the size of the look and feel when the size is
	 * not positive.
	 */
	public void setFontSize(int size) {
		putClientProperty(HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
		Font base = UIManager.getFont("Label.font");
		if (base != null) {
			setFont(size > 0 ? base.deriveFont((float) size) : base);
		}
	}
}
