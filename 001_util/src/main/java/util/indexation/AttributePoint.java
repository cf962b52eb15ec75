package util.indexation;

/** Identifies the kind of value a point attribute holds.
 * The {@link RvRangedPointRecordAttribute} is a concrete attribute, and contains this ID as one of its internal information. */
public enum AttributePoint
{
    UNDEFINED  (0),
    IGNORE     (1),

    COORD_X    (10),
    COORD_Y    (11),
    COORD_Z    (12),
    COORDS     (13),

    COLOR_I    (20),
    COLOR_R    (21),
    COLOR_G    (22),
    COLOR_B    (23),
    COLOR_IRGB (24),
    COLOR_RGB  (25),
    COLOR_INTENSITY(26),
    DB_V1       (27),

    SOURCE_ID  (30),
    QUALITY_V1 (31),

    NORMAL     (40),
    FLAG_DIST  (99),
    FLAG       (100),
    ;

    private short m_iID;

    AttributePoint(int iID)
    {
        // IDs must fit in a short; a larger constructor argument would be silently truncated.
        m_iID = (short) iID;
    }

    public short getID()
    {
        return m_iID;
    }

    /** Returns the AttributePoint having the passed ID, or UNDEFINED if none matches. */
    public static AttributePoint find(short iID)
    {
        // The IDs are the persisted form, so changing one makes earlier data resolve to a
        // different kind or to UNDEFINED. The linear scan is fine for this small enum.
        for(AttributePoint val : values())
            if(val.getID() == iID)
                return val;

        return UNDEFINED;
    }
}
