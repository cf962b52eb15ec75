/*
 * Describes the attributes stored per point record, in one of two modes picked by the depth level
 * given at construction. A non-negative level makes a flat record for that single level, where
 * attribute byte sizes add up into the record size and each type may appear once, except FLAG
 * attributes with distinct flag IDs. A level of -1 makes a ranged record, where attributes carry
 * depth ranges and an attribute is rejected if its range overlaps one of the same type. Only
 * ranged records may be written to or read from a stream, as an attribute count followed by each
 * attribute.
 */
package util.indexation;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import util.logging.Rvlog;

public class RvPointRecordMeta {

    /**
     * Only flat records accumulate a byte size; a ranged record always reports 0.
     */
    public int getRecordByteSize() {
        return m_iByteSize;
    }

    public boolean isFlat() {
        if (m_iDepthLevel >= 0) {
            return true;
        } else {
            return false;
        }
    }

    public List<RvRangedPointRecordAttribute> getAttributes() {
        return this.m_attributes;
    }

    public RvPointRecordMeta(int depthLevel) {
        m_attributes = new ArrayList<>();
        m_iDepthLevel = depthLevel;
    }

    /**
     * Builds a flat record for one level from a ranged one by keeping only attributes whose range
     * contains that level; a null source leaves the record empty.
     */
    public RvPointRecordMeta(int depthLevel, RvPointRecordMeta rangedMeta) {
        this(depthLevel);
        if (rangedMeta != null) {
            this.addAttributes(rangedMeta.getAttributes());
        }
    }

    /**
     * The depth level keeps its default of -1, so the stream-read record is ranged, which read
     * requires.
     */
    public RvPointRecordMeta(DataInputStream buff) throws IOException {
        this.read(buff);
    }

    /**
     * Returns false and leaves the record unchanged when canAdd rejects the attribute.
     */
    public boolean addAttribute(RvRangedPointRecordAttribute newAtt) {
        boolean bCanAdd = canAdd(newAtt);
        if (bCanAdd) {
            this.m_attributes.add(newAtt);
            if (this.isFlat()) {
                m_iByteSize += newAtt.getByteSize();
            }
        }
        return bCanAdd;
    }

    public List<RvRangedPointRecordAttribute> getOverlappingAttributes(RvRangedPointRecordAttribute newAtt) {
        return this.m_attributes.stream()
                .filter(a -> a.getType() == newAtt.getType())
                .filter(a -> a.getRange().overlaps(newAtt.getRange()))
                .collect(Collectors.toList());
    }

    public List<RvRangedPointRecordAttribute> getConflictingTypes(RvRangedPointRecordAttribute newAtt) {
        return this.m_attributes.stream()
                .filter(a -> a.getType() == newAtt.getType())
                .collect(Collectors.toList());
    }

    public boolean canAdd(RvRangedPointRecordAttribute newAtt) {
        return this.isFlat() ? this.canAddToDepthLevel(newAtt) : this.canAddToRecord(newAtt);
    }

    /**
     * The attribute must cover this level; after that, a FLAG is refused only when its flag ID is
     * already present, and a negative flag ID is logged but still accepted if unused.
     */
    public boolean canAddToDepthLevel(RvRangedPointRecordAttribute newAtt) {
        if (!newAtt.getRange().contains(m_iDepthLevel)) {
            return false;
        }
        List<RvRangedPointRecordAttribute> array = getConflictingTypes(newAtt);
        if (array.isEmpty()) {
            return true;
        }
        if (newAtt.getType() == AttributePoint.FLAG) {
            if (newAtt.getFlagID() < 0) {
                Rvlog.logger.error(newAtt + ", has invalid FlagID");
            }
            for (RvRangedPointRecordAttribute existingFlag : array) {
                if (existingFlag.getFlagID() == newAtt.getFlagID()) {
                    Rvlog.logger.error(newAtt.getType() + ", FLAGID already exists in the flat record at depth-level: " + m_iDepthLevel);
                    return false;
                }
            }
            return true;
        } else {
            //It's not flag, so it is already present
            Rvlog.logger.error(newAtt + ", conflicting TYPE already exists in the flat record at depth-level: " + m_iDepthLevel);
            return false;
        }
    }

    /**
     * Rejects the attribute when an existing attribute of the same type has an overlapping depth
     * range, logging each overlapping one.
     */
    public boolean canAddToRecord(RvRangedPointRecordAttribute newAtt) {
        List<RvRangedPointRecordAttribute> array = getOverlappingAttributes(newAtt);
        if (array.isEmpty()) {
            return true;
        } else {
            Rvlog.logger.error(newAtt + " overlaps with existing attribute depth-level range(s):");
            for (RvRangedPointRecordAttribute existingAtt : array) {
                Rvlog.logger.error(existingAtt);
            }
            return false;
        }
    }

    /**
     * Attributes whose range misses this record's depth level are skipped silently, e.g. at level
     * 3 a range covering 0 to 5 is kept and one covering 6 to 10 is dropped.
     */
    public void addAttributes(List<RvRangedPointRecordAttribute> attributes) {
        for (RvRangedPointRecordAttribute newAtt : attributes) {
            if (newAtt.getRange().contains(m_iDepthLevel)) {
                this.addAttribute(newAtt);
            }
        }
    }

    /**
     * Returns null when no attribute of that type exists.
     */
    public RvRangedPointRecordAttribute findFirstAttribute(AttributePoint type) {
        for (RvRangedPointRecordAttribute att : m_attributes) {
            if (att.getType() == type) {
                return att;
            }
        }
        return null;
    }

    public int findNumFlags() {
        int numFlags = 0;
        for (RvRangedPointRecordAttribute att : m_attributes) {
            if (att.getType()== AttributePoint.FLAG) {
                numFlags++;
            }
        }
        return numFlags;
    }

    /**
     * Returns the bytes written: 4 for the count plus what each attribute reports.
     */
    public int write(DataOutputStream out) throws IOException {
        if (this.isFlat()) {
            throw new IOException("Writing a flat metaRange!");
        }
        out.writeInt(this.m_attributes.size());
        int bytesWritten = 4;
        for (RvRangedPointRecordAttribute att : m_attributes) {
            bytesWritten += att.write(out);
        }
        return bytesWritten;
    }

    public void read(DataInputStream in) throws IOException {
        if (this.isFlat()) {
            throw new IOException("Read a flat metaRange!");
        }
        final int numAtt = in.readInt();
        // The list is replaced rather than appended to, so earlier attributes are discarded.
        m_attributes = new ArrayList<>();
        for (int a = 0; a < numAtt; a++) {
            RvRangedPointRecordAttribute att = new RvRangedPointRecordAttribute(in);
            m_attributes.add(att);
        }
    }

    public void printSelf(PrintWriter out) {
        out.println(m_attributes.size() + " attribute(s):");
        for (RvRangedPointRecordAttribute att : m_attributes) {
            out.println("  " + att.toString());
        }
    }

    List<RvRangedPointRecordAttribute> m_attributes;
    private int m_iDepthLevel = -1;
    private int m_iByteSize = 0;
}
