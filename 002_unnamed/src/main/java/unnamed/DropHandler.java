/*
 * Accepts drag-and-drop onto a media list dialog and turns a dropped text URI, URI-list entries or
 * accepted files into MediaSource items in the dialog's current playlist. drop picks a path from
 * the data flavors the Transferable supports, checked in the order plain string, URI list, file
 * list. importTransferable handles the file list, and every path goes through addDroppedItem,
 * which adds the item, selects it and refreshes the dialog. A flag array read from ControlFlags at
 * the start of drop decides whether a handled flavor ends the drop or lets later flavors run as
 * well. Exceptions inside drop are logged, not rethrown.
 */
package unnamed;

import rv3D.NotNull;

import java.awt.HeadlessException;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.Iterator;
import java.util.List;

class DropHandler extends DropTarget {
    /**
     * Dialog whose current playlist, list widget and refreshList receive every dropped item; set
     * once in the constructor.
     */
    final MediaListDialog owner;

    // ------------------------------------------------------
    // Construtor simples
    // ------------------------------------------------------
    DropHandler(MediaListDialog owner) throws HeadlessException {
        // The no-argument DropTarget constructor leaves this target with no component and no
        // listener.
        super();
        this.owner = owner;
    }

    // ------------------------------------------------------
    // Método principal de drop
    // Aceita drag-and-drop de strings, arquivos e URIs
    // Adiciona itens diretamente na playlist do MediaListDialog
    // ------------------------------------------------------
    @Override
    public synchronized void drop(DropTargetDropEvent event) {
        // Read once per drop: when non-null, each flavor branch that handles data returns, so only
        // the first matching flavor is used; when null, every matching flavor runs in turn.
        ControlFlag[] flags = ControlFlags.current();

        try {
            // The drop is accepted as a copy before any flavor is checked, so drops that end up
            // adding nothing are still accepted.
            event.acceptDrop(DnDConstants.ACTION_COPY);
            Transferable transferable = event.getTransferable();
            if(transferable == null) {
                return;
            }

            // --- Drop de texto (URI simples) ---
            if(transferable.isDataFlavorSupported(DataFlavor.stringFlavor)) {
                String text = (String)transferable.getTransferData(DataFlavor.stringFlavor);
                // Explorer parses the dropped text as a URI; a null from getUri(false) ends the
                // drop with nothing added.
                Explorer explorer = new Explorer(text, URI.class);
                if(explorer.getUri(false) == null) {
                    return;
                }

                this.addDroppedItem(new MediaSource(explorer.getUri(false), ""));
                if(flags != null) {
                    return;
                }
            }

            // --- Drop de lista de URIs ---
            if(transferable.isDataFlavorSupported(new DataFlavor(strings[0]))) {
                String uriList = (String)transferable.getTransferData(new DataFlavor(strings[2]));
                // Each piece between strings[1] matches becomes one candidate URI; blank or
                // whitespace-only pieces are skipped below.
                String[] parts = uriList.split(strings[1]);
                int index = 0;
                // Sem flags, o primeiro item é processado antes da verificação de limite
                boolean skipCheck = flags == null;
                while(skipCheck || index < parts.length) {
                    skipCheck = false;
                    String part = parts[index];
                    if(!part.trim().isEmpty()) {
                        // URI.create throws IllegalArgumentException for a malformed entry; the
                        // catch in drop logs it, and later entries in the same list are not added.
                        this.addDroppedItem(new MediaSource(URI.create(part), ""));
                    }
                    index++;
                }
                if(flags != null) {
                    return;
                }
            }

            // --- Drop de arquivo(s) ---
            if(!transferable.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                return;
            }
            // Reached only when the file-list flavor is supported.
            this.importTransferable(transferable);
        } catch (Exception error) {
            // I/O errors, unsupported flavors and bad URIs all end the drop with a debug log
            // entry; items added before the failure stay in the playlist.
            Log.Logger2.debug(Log.describe(error));
        }
    }

    // ------------------------------------------------------
    // Método auxiliar que processa Transferable de arquivos
    // ------------------------------------------------------
    private void importTransferable(Transferable transferable) throws UnsupportedFlavorException, IOException {
        ControlFlag[] flags = ControlFlags.current();
        // The list is raw, so its elements are checked with instanceof and anything that is not a
        // File is ignored.
        List files = (List)transferable.getTransferData(DataFlavor.javaFileListFlavor);
        Iterator iterator = files.iterator();
        // Sem flags, o primeiro elemento é lido sem consultar hasNext()
        boolean skipCheck = flags == null;

        while(skipCheck || iterator.hasNext()) {
            skipCheck = false;
            Object item = iterator.next();
            if(item instanceof File) {
                File file = (File)item;
                // Only files accepted by the playlist's FILE_FILTER are added; the rest are
                // skipped without any message.
                if(MediaPlaylist.FILE_FILTER.accept(file)) {
                    this.addDroppedItem(new MediaSource(new Explorer(file)));
                }
            }
        }
    }

    // ------------------------------------------------------
    // Lógica central de adição de mídia na playlist
    // Atualiza seleção e lista de mídias do dialog
    // ------------------------------------------------------
    private void addDroppedItem(@NotNull MediaSource source) {
        // addItem returns the index where the source was placed, which becomes the list selection
        // before the change is announced and the list is redrawn.
        int index = this.owner.current.addItem(source, true);
        this.owner.list.setSelectedIndex(index);
        this.owner.current.notifyChanged();
        this.owner.refreshList();
    }

    /**
     * Three strings filled by the static block: index 0 is the flavor tested for URI lists, index
     * 2 the flavor then read, and index 1 the split pattern.
     */
    private static final String[] strings;

    // ------------------------------------------------------
    // Decodifica as strings cifradas (XOR com máscara rotativa)
    // ------------------------------------------------------
    static {
        String[] decoded = new String[3];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        char chunkLength = '$';
        int offset = -1;

        while(true) {
            offset++;
            // Each chunk starts one character after a length character, and that length gives the
            // chunk's size; after a chunk, the character at the new offset gives the next chunk's
            // length.
            char[] chars = packed.substring(offset, offset + chunkLength).toCharArray();
            int pos = 0;
            do {
                int mask;
                switch(pos % 7) {
                    case 0:
                        mask = 20;
                        break;
                    case 1:
                        mask = 83;
                        break;
                    case 2:
                        mask = 26;
                        break;
                    case 3:
                        mask = 111;
                        break;
                    case 4:
                        mask = 12;
                        break;
                    case 5:
                        mask = 20;
                        break;
                    default:
                        mask = 26;
                        break;
                }
                // Each character is XORed with 51 combined with a mask that cycles through seven
                // values by position, and the result is interned into the next slot.
                chars[pos] = (char)(chars[pos] ^ (51 ^ mask));
                pos++;
            } while(pos < chars.length);

            decoded[count++] = new String(chars).intern();
            if((offset += chunkLength) < packedLength) {
                chunkLength = packed.charAt(offset);
                continue;
            }
            break;
        }

        strings = decoded;
    }
}
