/*
 * A Constraint that holds a DEMO_STATUS mode and inverts the point predicate built by the base
 * Constraint. The mode comes from a constructor argument, another rule, or an int ordinal read
 * from a DataInputStream, and writeTo stores it in that same form. modeAt resolves a mode by index
 * from the entries of ArchiveFields.current(). The rule is valid only while the current project's
 * mode matches its own mode and that mode is not NONE.
 */
package app.filter;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.function.Predicate;

import demolition.RvDemoManager.DEMO_STATUS;

import unnamed.Constraint;
import unnamed.CloudPoint;
import unnamed.ProjectInfo2;
import unnamed.Region;

public class AsIsRule extends Constraint
{
    /**
     * Defaults to AS_IS; the stream constructor overwrites this value in readFrom, since field
     * initializers run right after super.
     */
    protected DEMO_STATUS mode = DEMO_STATUS.AS_IS;
    private static final String displayName;

    // Decodes the display name when the class is loaded.
    static
    {
        char[] chars = "".toCharArray();
        int index = 0;
        do
        {
            int mask;
            switch (index % 7)
            {
            case 0:
                mask = 107;
                break;
            case 1:
                mask = 71;
                break;
            case 2:
                mask = 96;
                break;
            case 3:
                mask = 10;
                break;
            case 4:
                mask = 99;
                break;
            case 5:
                mask = 111;
                break;
            default:
                mask = 85;
                break;
            }
            chars[index] = (char)(chars[index] ^ (18 ^ mask));
            index++;
        }
        while (index < chars.length);
        displayName = new String(chars).intern();
    }

    public AsIsRule(AsIsRule p)
    {
        // Takes p's region, config and mode; mode is an enum constant, so both rules refer to the
        // same value.
        this(p.getRegion(), p.getConfig(), p.mode);
    }

    public AsIsRule(Region r, ProjectInfo2 p, DEMO_STATUS modeIn)
    {
        super(r, p);
        this.mode = modeIn;
    }

    public AsIsRule(Region r, ProjectInfo2 p, DataInputStream in) throws IOException
    {
        super(r, p);

        readFrom(in);
    }

    @Override
    public Constraint withRegion(Region r)
    {
        // Only the region changes; config and mode carry over to the new rule.
        return new AsIsRule(r, config, mode);
    }

    public void readFrom (DataInputStream in) throws IOException
    {
        // The stream holds the enum ordinal, so an out-of-range int throws
        // ArrayIndexOutOfBoundsException, and reordering DEMO_STATUS constants changes the meaning
        // of stored data.
        mode = DEMO_STATUS.values()[in.readInt()];
    };

    public void writeTo (DataOutputStream out) throws IOException
    {
        // Writes the ordinal as a four-byte int, the form readFrom expects.
        out.writeInt(getMode().ordinal());
    };

    @Override
    protected String describe (boolean setValues)
    {
        return " ";
    }

    @Override
    public String getName ()
    {
        return displayName;
    }

    public DEMO_STATUS getMode()
    {
        return mode;
    }

    public void setMode(DEMO_STATUS mode)
    {
        this.mode = mode;
    }

    @Override
    public Predicate<CloudPoint> buildPredicate ()
    {
        // Negation makes points accepted by the base predicate rejected, and the reverse.
        return super.buildPredicate().negate();
    }

    @Override
    public String fromString (String valueString)
    {
        // A non-numeric string throws NumberFormatException; an out-of-range index such as "-1"
        // gives NONE through modeAt.
        return modeAt(Integer.parseInt(valueString)).toString();
    }

    public DEMO_STATUS modeAt (int i)
    {
        ArchiveFields q = ArchiveFields.current();
        // Bounds check before lookup: with three entries, i = 3 falls through to NONE.
        if (i >= 0 && i < q.getEntries().size())
            return q.getEntries().get(i).resolve(this);
        return DEMO_STATUS.NONE;
    }

    @Override
    public void update(boolean forceUpdate, boolean preferWholeImage)
    {
    }

    @Override
    public boolean isValid ()
    {
        // Both checks are needed: if the project mode and this mode are both NONE they are equal,
        // yet the rule is still invalid.
        return (ArchiveFields.current().getProject().getMode() == getMode())
                && getMode() != DEMO_STATUS.NONE;
    }

    @Override
    protected boolean copyFrom (Constraint other)
    {
        // Mode is copied only when the base copy succeeds and other is an AsIsRule; otherwise the
        // method returns false and leaves mode unchanged.
        if (!super.copyFrom(other))
            return false;
        else if (other instanceof AsIsRule)
        {
            AsIsRule n = (AsIsRule)other;
            mode = n.mode;
            return true;
        }
        return false;
    }
}
