package unnamed;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

/** A tree row's object, also dragged between views: the exported object it stands for. */
public class ObjectTransferable implements Transferable {

	public static final DataFlavor FLAVOR = new DataFlavor(ObjectTransferable.class, "ObjectTransferable");

	private final Exportable source;

	public ObjectTransferable(Exportable source) {
		this.source = source;
	}

	public Exportable getSource() {
		return this.source;
	}

	public Exportable getData() {
		return this.source;
	}

	public boolean hasData() {
		return this.source != null;
	}

	/** The value the source gives for the key (a method name, as {@link Invoker} takes it). */
	public Object readData(String key) {
		return this.source instanceof Invoker ? ((Invoker) this.source).invoke(key) : null;
	}

	@Override
	public DataFlavor[] getTransferDataFlavors() {
		return new DataFlavor[] { FLAVOR };
	}

	@Override
	public boolean isDataFlavorSupported(DataFlavor flavor) {
		return FLAVOR.equals(flavor);
	}

	@Override
	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
		if (!isDataFlavorSupported(flavor)) {
			throw new UnsupportedFlavorException(flavor);
		}
		return this;
	}

	@Override
	public String toString() {
		return String.valueOf(this.source);
	}
}
