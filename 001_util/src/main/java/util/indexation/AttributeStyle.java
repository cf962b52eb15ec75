package util.indexation;

/** Defines the different types of compression & format of an attribute. */
public enum AttributeStyle
{
    UNDEFINED(0),
     GENERIC   (1),
    UNSIGNED      (2),
    SIGNED     (3),
    FLOATING     (4),
    UNSIGNED_SCALED   (5),
    STRING (6),

    XYZ_FLOAT_MOTOR(20),
    XYZ_MM_SIGNED  (21),
    XYZ_MM_MOTOR(22),
    XYZ_CENTERED_SIGNED(23),
    XYZ_CENTERED_MOTOR (24),
    XYZ_CENTERED_SIGNED_FLEX(25),
    XYZ_CENTERED_MOTOR_FLEX(26),
    ;

    public short getID() {
        return m_iID;
    }
    private short m_iID;
    AttributeStyle(int iID)
    {
        // IDs are stored as shorts and must stay unique, otherwise find returns the first declared
        // match.
        m_iID = (short) iID;
    }

    /** Returns the AttributeStyle having the passed ID, or null if none matches. */
    public static AttributeStyle find(short iID)
    {
        // A null result means the ID is unknown, so callers must check for it before use.
        for(AttributeStyle val : values())
            if(val.getID() == iID)
                return val;
        return null;
    }

}
