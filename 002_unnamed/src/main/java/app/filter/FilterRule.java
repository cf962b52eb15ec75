/*
 * A Constraint whose ClippingState filterMode either keeps the base point predicate (ISOLATE) or
 * inverts it (EXCLUDE). Constructors default the mode to ISOLATE, and withRegion and copyFrom
 * carry it over. describe gets the property map that Checks.lookup returns for the region under
 * this rule's name. When reading, it sets filterMode from the matching entry, and when setting
 * values, it writes the mode into a fresh map. It then passes the map to Drawing.build.
 */
package app.filter;

import java.util.Iterator;
import java.util.Map;
import java.util.function.Predicate;

import rv3D.NotNull;
import unnamed.Checks;
import unnamed.Constraint;
import unnamed.Drawing;
import unnamed.CloudPoint;
import unnamed.ProjectItem;
import unnamed.ProjectInfo2;
import unnamed.PropertyMap;
import unnamed.Region;
import demolition.RvClippingManager.ClippingState;

public class FilterRule extends Constraint
{

    /**
     * NONE makes the rule invalid; any mode other than ISOLATE or EXCLUDE makes buildPredicate
     * return null.
     */
    protected ClippingState filterMode;

    private static final String[] STRINGS;

    // Decodes the class's string table when the class is loaded.
    static
    {
        String[] decoded = new String[4];
        int count = 0;
        String data = "";
        int dataLength = data.length();
        char partLength = '\b';
        int pos = -1;
        outer:
        while (true)
        {
            int key = 1;
            pos++;
            String part = data.substring(pos, pos + partLength);
            int stage = -1;
            while (true)
            {
                char[] chars = part.toCharArray();
                int index = 0;
                do
                {
                    int mask;
                    switch (index % 7)
                    {
                    case 0:
                        mask = 2;
                        break;
                    case 1:
                        mask = 52;
                        break;
                    case 2:
                        mask = 65;
                        break;
                    case 3:
                        mask = 93;
                        break;
                    case 4:
                        mask = 14;
                        break;
                    case 5:
                        mask = 26;
                        break;
                    default:
                        mask = 79;
                        break;
                    }
                    chars[index] = (char)(chars[index] ^ (key ^ mask));
                    index++;
                }
                while (index < chars.length);
                decoded[count++] = new String(chars).intern();
                if (stage == 0)
                {
                    if ((pos += partLength) >= dataLength)
                    {
                        STRINGS = decoded;
                        break outer;
                    }
                    partLength = data.charAt(pos);
                }
                else
                {
                    if ((pos += partLength) < dataLength)
                    {
                        partLength = data.charAt(pos);
                        continue outer;
                    }
                    data = "";
                    dataLength = data.length();
                    partLength = '\u0013';
                    pos = -1;
                }
                key = 34;
                pos++;
                part = data.substring(pos, pos + partLength);
                stage = 0;
            }
        }
    }

    public FilterRule(@NotNull ProjectItem pi)
    {
        // The cast throws ClassCastException when pi is not also a Region.
        this((Region) pi, pi.getProjectInfo());
    }

    public FilterRule(@NotNull ProjectItem pi, ClippingState filterMode)
    {
        this((Region) pi, pi.getProjectInfo(), filterMode);
    }

    public FilterRule(@NotNull Region r, @NotNull ProjectInfo2 p)
    {
        // A rule built without an explicit mode isolates.
        this(r, p, ClippingState.ISOLATE);
    }

    public FilterRule(@NotNull Region r, @NotNull ProjectInfo2 p, ClippingState filterMode)
    {
        super(r, p);
        this.filterMode = filterMode;
    }

    @Override
    public boolean isIsolated ()
    {
        // Only ISOLATE counts; EXCLUDE and NONE both report false.
        return filterMode == ClippingState.ISOLATE;
    }

    public void setFilterMode (ClippingState filterMode)
    {
        this.filterMode = filterMode;
    }

    public ClippingState getFilterMode ()
    {
        return filterMode;
    }

    @Override
    public Constraint withRegion(Region r)
    {
        // The new rule keeps config and filterMode and takes the given region.
        return new FilterRule(r, config, this.filterMode);
    }

    @Override
    public Predicate<CloudPoint> buildPredicate ()
    {
        Predicate<CloudPoint> rule = super.buildPredicate();

        // Switching on a null filterMode throws NullPointerException.
        switch (getFilterMode()) {
            case ISOLATE:
                return rule;
            case EXCLUDE:
                return rule.negate();
            default:
        }
        // Reached for modes other than ISOLATE and EXCLUDE, such as NONE.
        return null;
    }

    @Override
    protected String describe (boolean setValues)
    {
        ProjectItem pi;
        // Regions that are not ProjectItems get an empty description, and filterMode is left
        // untouched.
        if (!(getRegion() instanceof ProjectItem))
            return "";
        else
            pi = (ProjectItem)getRegion();

        PropertyMap regionProperties = Checks.lookup(pi, getName());

        // When reading, the mode is reset first, so it stays ISOLATE if no entry matches.
        if (!setValues)
            filterMode = ClippingState.ISOLATE;

        // A null lookup result skips the loop and is passed to Drawing.build unchanged.
        if (regionProperties != null)
        {
            if (setValues)
            {
                // When setting values, the looked-up map is replaced by a new one with two keys,
                // so the loop below only sees those keys.
                regionProperties = new PropertyMap();
                regionProperties.put((Object)STRINGS[1], (Object)"");
                regionProperties.put((Object)STRINGS[3], (Object)"");
            }

            // Reads the filter mode from the matching entry, or writes it there when setting values.
            Iterator iterator = regionProperties.entries().iterator();
            while (iterator.hasNext())
            {
                Map.Entry propertyEntry = (Map.Entry)iterator.next();
                String k = (String)propertyEntry.getKey();
                String v = (String)propertyEntry.getValue();

                // Only the entry key is lowercased, so a match needs STRINGS[0] itself to be lower
                // case.
                if (k.toLowerCase().equals(STRINGS[0]))
                {
                    if (!setValues)
                        filterMode = ClippingState.values()[Integer.parseInt(v)];
                    else
                        propertyEntry.setValue(Integer.toString(filterMode.ordinal()));
                }

            }
        }

        return Drawing.build(regionProperties);
    }

    @Override
    public String getName ()
    {
        return STRINGS[2];
    }

    @Override
    public String fromString (String valueString)
    {
        // valueString is ignored; the result is the name of the current filterMode.
        return filterMode.getName();
    }

    @Override
    public boolean isValid ()
    {
        // Every mode except NONE is accepted.
        return filterMode != ClippingState.NONE;
    }

    public ClippingState getActiveFilterMode ()
    {
        // Returns the same field as getFilterMode.
        return filterMode;
    }

    @Override
    protected boolean copyFrom (Constraint other)
    {
        // filterMode is copied only when the base copy succeeds and other is a FilterRule;
        // otherwise the method returns false.
        if (!super.copyFrom(other))
            return false;
        else if (other instanceof FilterRule)
        {
            FilterRule n = (FilterRule)other;
            filterMode = n.filterMode;
            return true;
        }
        return false;
    }
}
