package util.components.parsing;

import rv3D.NotNull;

/**
 * Keywords for parsing. */
@NotNull
public enum ParsedKeyword
{
    // Enum values
    UNDEFINED(0),
    /**
     * Numbers give the argument count each keyword takes after it.
     */
    ALIAS(2),                   // define variable alias names
    IMPORT(1),                  // import other source code
    VERSION(1),                 // indicates version of source code
    CONTINUE(0),                // essentially equal to a "continue;" statement in other programming languages
    BREAK(0),                   // essentially equal to a "break;" statement in other programming languages
    RETURN(0),                  // essentially equal to "return;" statements in other programming languages 
    EXIT(0);                    // similar to "System.exit(0);" commands in other programming languages. Exits running program
  
    // MEMBERS
    /**
     * The number of arguments used by each keyword. */
    private final int m_iNumArgs;
    
    /**
     * The key used to identify each keyword. */
    private final String m_sKey;

    public int getNumArgs() { return m_iNumArgs; }
    
    public String getKey() { return m_sKey; }
    
    ParsedKeyword(int iNumArgs)
    {
        m_iNumArgs = iNumArgs;
        // Keys are lower-case enum names, so find is case-sensitive and matches lower-case words
        // only.
        m_sKey = name().toLowerCase();
    }
    
    /***********************************************************************************************
     * Tries to find the keyword based on its key.
     * @param   sKey
     * @return  Undefined if not found
     */
    @NotNull
    public static ParsedKeyword find(@NotNull String sKey)
    {
        if (sKey != null)
        {
            for (ParsedKeyword e : values()) 
            { 
                if (e.getKey().equals(sKey)) {return e;} 
            }
        }
        // A null or unknown key yields UNDEFINED, never null.
        return UNDEFINED;    
    }    

} // ParsedKeyword Enum class
