package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

public class RecordList {
	public int getTotalSize() {
		return this.totalSize;
	}
	
	public boolean isBounded() {
		return (this.slot >= 0);
	}
	public List<RecordAttribute> getEntries() {
		return this.entries;
	}
	
	List<RecordAttribute> entries;
	private int slot = -1;
	private int totalSize = 0;
	
	public RecordList(int pathSlot) {
		this.entries = new ArrayList<RecordAttribute>();
		this.slot = pathSlot;
	}
	
	public RecordList(int pathSlot, RecordList source) {
		this(pathSlot);
		if (source != null) {
			this.addAll(source.getEntries());
		}
	}

	public RecordList(DataInputStream in) throws IOException {
		this.read(in);
	}

	public boolean add(RecordAttribute rec) {
        boolean _canAdd = this.canAdd(rec);
        if (_canAdd) {
            this.entries.add(rec);
            if (this.isBounded()) {
            	this.totalSize += rec.getSize();
            }
        }
        return _canAdd;
    }

	public List<RecordAttribute> findMatching(RecordAttribute record) {
        return this.entries.stream()
                .filter(x -> x.getType() == record.getType())
                .filter(x -> x.getConstraint().overlaps(record.getConstraint()))
                .collect(Collectors.toList());
    }

	public List<RecordAttribute> findSameType(RecordAttribute record) {
        return this.entries.stream()
                .filter(x -> x.getType() == record.getType())
                .collect(Collectors.toList());
    }

	public boolean canAdd(RecordAttribute rec) {
		return this.isBounded() ? this.canAddBounded(rec) : this.canAddUnbounded(rec);
	}


	public boolean canAddBounded(RecordAttribute rec) {
		if (!rec.getConstraint().contains(this.slot)) return false;
		List<RecordAttribute> matches = this.findSameType(rec);
		boolean canAdd = true;
		if (!matches.isEmpty()) {
			boolean same = false;
			canAdd = false;
			if (rec.getType() == RecordType.FLAG) {
				if (rec.getValue() < 0) {
					Logger2.LOGGER.error(rec + messages[2]);
				}
				for (RecordAttribute rec2 : matches) {
					if (rec2.getValue() == rec.getValue()) {
						same = true;
						break;
					}
				}
				canAdd = !same;
				if (same) {
					Logger2.LOGGER.error(rec.getType() + messages[1] + this.slot);
				}
			} else {
				Logger2.LOGGER.error(rec + messages[5] + this.slot);
			}
		}
        return canAdd;
    }
	
	public boolean canAddUnbounded(RecordAttribute rec) {
        List<RecordAttribute> matches = this.findMatching(rec);
        boolean canAdd = matches.isEmpty();
        if (!canAdd) {
        	Logger2.LOGGER.error(rec + messages[7]);
        	for (RecordAttribute rec2 : matches) {
                Logger2.LOGGER.error(rec2);
            }
        }
        return canAdd;
    }

	public void addAll(List<RecordAttribute> other) {
		for (RecordAttribute element : other) {
			if (!element.getConstraint().contains(this.slot)) continue;
			this.add(element);
		}
    }

	public RecordAttribute findByType(RecordType type) {
		RecordAttribute rec;
		for (Iterator<RecordAttribute> iter = this.entries.iterator(); iter.hasNext(); /**/) {
			rec = iter.next();
			if (rec.getType() == type) return rec;
		}
		return null;
	}

	public int countFlags() {
		Iterator<RecordAttribute> iter;
		RecordAttribute r;
		int ctr = 0;
		for (iter = this.entries.iterator(); iter.hasNext(); /**/) {
			r = iter.next();
			if (r.getType() == RecordType.FLAG) ctr++;
		}
		return ctr;
	}

	public int write(DataOutputStream out) throws IOException {
		if (this.isBounded())
			throw new IOException(messages[0]);
		int size = 0;
		out.writeInt(this.entries.size());
		size += 4;
		RecordAttribute rec;
		for (Iterator<RecordAttribute> iter = this.entries.iterator(); iter.hasNext(); /**/) {
			rec = iter.next();
			size += rec.write(out);
		}
		
		return size;
	}

	public void read(DataInputStream in) throws IOException {
		if (this.isBounded())
			throw new IOException(messages[3]);
		RecordAttribute rec;
		int N;
		for (N = in.readInt(), this.entries = new ArrayList<RecordAttribute>(); (N-- > 0); this.entries.add(rec)) 
			rec = new RecordAttribute(in);
	}

	public void dump(PrintWriter out) {
		out.println(this.entries.size() + messages[6]);
		RecordAttribute rec;
		for (Iterator<RecordAttribute> iter = this.entries.iterator(); iter.hasNext(); /**/) {
			rec = iter.next();
			out.println(messages[4] + rec.toString());
		}
	}
	
	private static final String[] messages;
	// Decodes the packed message table, which is stored in two parts with different key bases.
	static {
		String[] decoded = new String[8];
		int count = 0;
		String packed = "";
		int packedLength = packed.length();
		char chunkLength = '\u0019';
		int offset = -1;
		int base = 47;
		boolean secondPart = false;
		while (true) {
			offset++;
			char[] chars = packed.substring(offset, offset + chunkLength).toCharArray();
			for (int pos = 0; pos < chars.length; pos++) {
				int key;
				switch (pos % 7) {
					case 0:
						key = 87;
						break;
					case 1:
						key = 50;
						break;
					case 2:
						key = 16;
						break;
					case 3:
						key = 73;
						break;
					case 4:
						key = 26;
						break;
					case 5:
						key = 29;
						break;
					default:
						key = 12;
						break;
				}
				chars[pos] ^= base ^ key;
			}
			decoded[count++] = new String(chars).intern();
			offset += chunkLength;
			if (offset < packedLength) {
				chunkLength = packed.charAt(offset);
			} else if (secondPart) {
				break;
			} else {
				packed = "";
				packedLength = packed.length();
				chunkLength = '\u000e';
				offset = -1;
				base = 24;
				secondPart = true;
			}
		}
		messages = decoded;
	}
}
