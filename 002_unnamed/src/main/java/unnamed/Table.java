/*
 * Describes a stored table from an XML element and reads its data as chunks of rows. The
 * constructor takes the data size and row count from attributes and builds one SampleSpec column,
 * with its name, from each element child of a layout element. These columns fix the order that
 * readers must follow in readInto and fillChunk. Chunks come from a ChunkIterator over the
 * session's source with the configured page size. fillChunk stores each chunk's filled row count
 * in index, which SampleIterator uses as its row limit.
 */
package unnamed;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Table implements Iterable<RecordChunk> {

    final SampleSpec[] columns;

    final protected List<String> names;
    public final Tuple template;
    int recordSize;
    long rowCount;
    long dataSize;
    final Util session;

    private static final String[] STRINGS;

    static {
        String[] decoded = new String[11];
        int count = decodeStrings("", 16, 17, decoded, 0);
        decodeStrings("", 50, 113, decoded, count);
        STRINGS = decoded;
    }

    // Each packed string holds encoded segments, each one followed by the length of the next.
    private static int decodeStrings(String packed, int segmentLength, int key, String[] out, int count) {
        int length = packed.length();
        int pos = 0;
        while (true) {
            char[] chars = packed.substring(pos, pos + segmentLength).toCharArray();
            int k = 0;
            do {
                int mask;
                switch (k % 7) {
                    case 0:
                        mask = 99;
                        break;
                    case 1:
                        mask = 98;
                        break;
                    case 2:
                        mask = 108;
                        break;
                    case 3:
                        mask = 58;
                        break;
                    case 4:
                        mask = 60;
                        break;
                    case 5:
                        mask = 37;
                        break;
                    default:
                        mask = 90;
                        break;
                }
                chars[k] = (char) (chars[k] ^ (key ^ mask));
                k++;
            } while (k < chars.length);
            out[count++] = new String(chars).intern();
            pos += segmentLength;
            if (pos >= length) {
                return count;
            }
            segmentLength = packed.charAt(pos);
            pos++;
        }
    }

    public long getRowCount () {
        return rowCount;
    }

    public Table (Util session, Element element) throws IOException {

        this.session = session;
        
        dataSize = Long.parseLong(element.getAttribute (STRINGS[7]));
        rowCount = Long.parseLong(element.getAttribute (STRINGS[10]));
        
        Element layout = (Element) element
            .getElementsByTagName (STRINGS[5])
            .item (0)
            ;       
        NodeList children = layout.getChildNodes();        
        if (children == null)
        {
            throw new IOException(STRINGS[8]);
        }

        List<Node> elements = new ArrayList<> (children.getLength());

        // Only element children become columns. Text and comment nodes between them are dropped,
        // so column k is the k-th element child.
        for(int nChild = 0; nChild < children.getLength(); ++nChild)
        {
            Node m = children.item(nChild);
            if(m.getNodeType() == Node.ELEMENT_NODE)
            {
                elements.add(m);
            }
        }

        int colCount = elements.size();
        
        names = new ArrayList<String>(colCount);
        columns = new SampleSpec[colCount];

        for(int o = 0; o < colCount; ++o)
        {
            Node node = elements.get(o);
            SampleSpec column = new SampleSpec((Element)node);
            columns[o] = column;

            String name = columns[o].nodeName;
            names.add (name);
        }

        {
            template = new Tuple (this);
        }
        // The size is 2 plus the length of the names joined by the separator, plus 7 per column.
        // For example, three columns named x, y and z with a separator of length s give 2 + (3 +
        // 2s) + 21.
        recordSize = 2 + String.join (STRINGS[6], names).length() + getColumnCount() * 7;
    }

    @Override
    public Iterator<RecordChunk> iterator () {
        // Uses the default chunk size from Util.
        return chunkIterator (Util.defaultChunk);
    }

    /**
     * Allocates a fresh Tuple for each call; readInto can reuse an existing one.
     */
    public Tuple read (ColumnReader[] xs) throws IOException {
        Tuple row = new Tuple (this);
        return readInto (row, xs);
    }

    /**
     * Reader k supplies the value for column k, so xs must follow the column order. The length and
     * validity checks are asserts and run only when assertions are enabled.
     */
    public Tuple readInto (Tuple s, ColumnReader[] xs) throws IOException {

        assert xs.length == columns.length : STRINGS[9];
        for (int k = 0; k < xs.length; ++k) {
            ColumnReader x = xs[k];
            assert 
                x.isValid() 
                : STRINGS[0] + names.get (k) + STRINGS[1] + x.getWidth() + STRINGS[2];
            Number y = x.getValue();
            s.values[k] = y;
        }
        return s;
    }

    public RecordChunk readChunk (int n, ColumnReader[] xs) throws IOException {
        RecordChunk matrix = new RecordChunk (
            this,
            n
        );
        fillChunk (matrix, xs);
        return matrix;
    }

    /**
     * Each reader fills its column's array from position 0, asking for at most q values, where q
     * starts at s.columns. The first column decides how many rows the chunk holds, and every later
     * column must supply at least that many. The final q is stored in s.index and returned.
     */
    int fillChunk (RecordChunk s, ColumnReader[] xs) throws IOException {

        assert xs.length == columns.length : STRINGS[4];
        int q = s.columns;
        for (int k = 0; k < columns.length; ++k) {
            int a = xs[k].fill (
                s.values[k],
                0, q
            );

            // For example, if q is 100 and column 0 yields 40, q drops to 40 for the other
            // columns. If column 2 then yields only 30, an IOException is thrown because the
            // columns disagree.
            if (a < q) {
                if (k == 0) {
                    q = a;
                } else {
                    throw new IOException(STRINGS[3]);
                }
            }
        }
        s.index = q;
        return q;
    }

    public int getColumnCount () {
        return columns.length;
    }

    public boolean hasColumn(String name) {
        // Matches the name exactly, using String.equals, against the names in column order.
        return names.indexOf(name) != -1;
    }

    /**
     * Builds a ChunkIterator over the session's source using the configured page size and starts
     * it with chunk size n.
     */
    public Iterator<RecordChunk> chunkIterator (int n) {
        try {
            return new ChunkIterator (
                session.source(),
                this,
                session.settings.pageSize
            ).iterate(n);
        } catch (IOException exception) {

            String formatted = Log.format(exception);
            Log.Logger2.error(formatted);
            // If opening the source fails, the error is logged and iteration falls back to an
            // ItemIterator over this table instead of throwing.
            return new ItemIterator(this);
        }
    }

}
