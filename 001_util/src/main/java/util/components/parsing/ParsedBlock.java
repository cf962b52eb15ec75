package util.components.parsing;

import java.util.List;

import rv3D.NotNull;

import util.gen.RvUtil;

/**
 * An enum type for the rules recognized by this interpreter. */
@NotNull
public enum ParsedBlock
{
    // CONSTANTS
    // Enum items
    UNDEFINED("", ""),
    /**
     * Shares its closer with LOOP and INSTANTIATE, so the closer alone does not identify the block
     * type.
     */
    CONDITION("if", "end", "else"),
    LOOP("for", "end"),
    INSTANTIATE("new", "end"),
    /**
     * ElementCodeList and ElementCodeMethod use these two words as the call delimiters.
     */
    PARENTHESIS("(", ")"),
    ARRAY("[", "]");
    

    // MEMBERS
    /**
     * The definition for the <b>opening block target-key</b> of a rule. */
    private final String                m_sOpen;

    /**
     * The definition for the <b>closing block target-key</b> of a rule. */
    private final String                m_sClose;

    /**
     * The list of words identifying <b>middle block extensions</b> for a rule. */
    private final List<String>          m_vMiddles;
    
    /**
     * Must equal the closing word of the keyword blocks above.
     */
    public static final String BLOCK_END    =   "end";
    
    // GET / SET
    /***********************************************************************************************
     * Getter
     * @return 
     */
    public String getOpen() { return m_sOpen; }

    /**
     * Throws StringIndexOutOfBoundsException for UNDEFINED, whose open word is empty.
     */
    public char getOpenChar() { return m_sOpen.charAt(0); }
    
    /***********************************************************************************************
     * Getter
     * @return 
     */
    public String getClose() { return m_sClose; }

    /**
     * Throws StringIndexOutOfBoundsException for UNDEFINED, whose close word is empty.
     */
    public char getCloseChar() { return m_sClose.charAt(0); }
    
    /***********************************************************************************************
     * Getter
     * @return 
     */
    public List<String> getMiddles() { return m_vMiddles; }

    /***********************************************************************************************
     * Tells if the open word for this block type is a character token.
     * @return 
     */
    public boolean isCharToken() 
    { 
        // Single-character openers, such as "(" and "[", are taken as tokens; keyword openers have
        // more characters.
        if (m_sOpen.length() == 1) return true;
        return false;
    }

    // CONSTRUCTORS
    ParsedBlock(String sOpen, String sClose, String... vMiddles)          
        { m_sOpen = sOpen; m_sClose = sClose; m_vMiddles = RvUtil.listOf(vMiddles); }

} // ParsedBlock Enum class
