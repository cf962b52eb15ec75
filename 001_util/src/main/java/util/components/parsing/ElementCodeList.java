/*
 * Keeps an ordered list of code elements together with a delimiter character. The delimiter
 * decides the kind: a space marks a token sequence, and any other character marks an array. A
 * cached wildcard flag goes with the list: setList and remove recompute it from each element's
 * isWild, while add and set can only raise it. parseTokensAsMethod reads a token sequence such as
 * name ( a , b ) into an ElementCodeMethod whose parameters are a and b. setList keeps the
 * caller's list by reference, so later changes through either side show up in both.
 */
package util.components.parsing;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import rv3D.NotNull;
import rv3D.Nullable;

import util.gen.RvUtil;
import util.gen.RvUtilParsing;
import util.logging.Rvlog;

public class ElementCodeList
implements IElementCode
{
    // CONSTANTS
    public static final char DELIM_DEF =        ',';
    public static final char DELIM_PATH =       '/';
    /**
     * With this delimiter isArray is false, and toString wraps the joined elements in braces.
     */
    public static final char DELIM_TOKENS =     ' ';
        

    // MEMBERS
    /**
     * Delimiter between elements. */
    protected char                      m_cDelim;

    /**
     * Whether any element holds wildcards. */
    protected boolean                   m_bWild;
    
    /**
     * The elements of this list. */
    @Nullable
    private List<IElementCode>          m_vList;
    
    
    @Override
    public boolean isArray() 
    { 
        // For example, ',' or '/' gives true and ' ' gives false.
        if (m_cDelim != ElementCodeList.DELIM_TOKENS) return true;
        return false; 
    }

    @Override
    public boolean isWord() { return false; }

    @Override
    @Nullable
    public String getWord() { return null; }

    @Override
    @Nullable
    public List<IElementCode> getList() { return m_vList; }

    @Override
    public boolean setWord(@NotNull String sWord) { return false; }
    
    @Override
    public boolean isEmpty() { return m_vList.isEmpty(); }

    @Override
    public boolean isWild() { return m_bWild; }
    
    @Override
    public boolean needsEval() 
    { 
        // Only direct elements are asked, but a nested list answers by running this same check
        // over its own elements.
        for (IElementCode element : m_vList)
            if (element.needsEval()) return true;
        return false;
    }

    public ElementCodeList()
    {
        // Default: an empty list with the comma delimiter.
        this(DELIM_DEF, new String[0]);
    }
    
    public ElementCodeList(List<IElementCode> vList, char cDelim)
    { 
        // setList runs first and computes the wildcard flag from the given elements; the list
        // itself is stored, not copied.
        setList(vList); 
        m_cDelim = cDelim;
    }

    public ElementCodeList(char cDelim, List<String> vStrings)
    {
        // A null string list counts as empty; each string becomes its own word element.
        int iSize = vStrings == null ? 0 : vStrings.size();
        List<IElementCode> vList = new ArrayList<>(iSize);
        for (int i = 0; i < iSize; i++)
            vList.add(new ElementCodeWord(vStrings.get(i)));

        setList(vList); 
        m_cDelim = cDelim;
    }
    
    public ElementCodeList(char cDelim, String...aList)
    { 
        // The varargs go through RvUtil.listCloneOf before being wrapped as words.
        this(cDelim, RvUtil.<String>listCloneOf(aList)); 
    }
    
    public ElementCodeList(ElementCodeList other)
    {
        copyFrom(other);
    }

    public static ElementCodeList createFrom(IElementCode el)
    {
        // A list, including an ElementCodeMethod, comes back as the same instance; a word becomes
        // a one-element comma list holding a new word with the same text; anything else gives
        // null.
        if (el instanceof ElementCodeList) return (ElementCodeList)el;
        if (el instanceof ElementCodeWord)
        {
            ElementCodeWord elWord = (ElementCodeWord)el;
            return new ElementCodeList(ElementCodeList.DELIM_DEF, elWord.getWord());
        }
        return null;
    }
    
    public void copyFrom(ElementCodeList source) 
    { 
        // Copies into a new ArrayList, so adding or removing here doesn't touch source's list,
        // though the element objects are shared.
        m_vList = new ArrayList<>(source.m_vList); 
        m_cDelim = source.m_cDelim; 
        m_bWild = source.m_bWild;
    }
    
    @Override
    public boolean setList(@NotNull List<IElementCode> vElems)
    {
        // A null argument leaves the current list and flag unchanged.
        if (vElems == null) return false;
        m_vList = vElems; 
        setWild();
        return true; 
    }

    
    @Override
    public String toString() 
    {
        // Each element uses its own toString, so words appear in quotes.
        List<String> vList = new ArrayList<>(getList().size());
        for (IElementCode el : getList()) vList.add(el.toString());
        
        // Arrays are joined with their delimiter; token sequences are joined with a space and also
        // wrapped in braces.
        if (isArray())
            return RvUtilParsing.printList(vList, Character.toString(m_cDelim));
        else
            return RvUtilParsing.printList(vList, Character.toString(m_cDelim), "{", "}");
    }

    @Override
    public boolean equals(Object other)
    {
        // Compares elements and delimiter only; the wildcard flag is ignored.
        if (!(other instanceof ElementCodeList)) return false;
        ElementCodeList el = (ElementCodeList)other;
        if (Objects.equals(this.m_vList, el.m_vList) &&
            Objects.equals(this.m_cDelim, el.m_cDelim)) return true;
        return false;
    }

    @Override
    public int hashCode() 
    {
        // Built from the same two fields that equals compares, so equal lists give equal hashes.
        return Objects.hash(m_vList, m_cDelim);
    }

    public char getDelim() { return m_cDelim; }
    
    public void setDelim(char cDelim) { m_cDelim = cDelim; }

    public void clear()
    {
        // Empties the stored list in place, so a list handed in through setList is emptied too.
        m_vList.clear();
        m_cDelim = DELIM_DEF;
        m_bWild = false;
    }
    
    /***********************************************************************************************
     * Tries to convert this object's words into a valid calling of an {@link ElementCodeMethod}.
     * @return 
     */
    @Override
    @Nullable
    public ElementCodeMethod parseTokensAsMethod()
    {
        // Any runtime failure, such as get(0) on an empty list, is logged at debug level and gives
        // null.
        try {
            // The first token's word names the method; if that token is itself a list, its word is
            // null and the lookup fails.
            String sWord = m_vList.get(0).getWord();
            IMethodParse eMethod = ElementCodeMethod.findMethod(sWord);
            if (eMethod == null) 
            {
                Rvlog.logger.error(String.format("Unrecognized method name: %s", sWord));
                return null;
            }
            ElementCodeMethod elMethod = new ElementCodeMethod(eMethod); 
            // A lone method name yields a method with no parameters.
            if (m_vList.size() == 1) return elMethod;
            
            // Check for word '(' immediately after method call
            if (!ParsedBlock.PARENTHESIS.getOpen().equals(m_vList.get(1).getWord())) 
            {
                Rvlog.logger.error(String.format("Malformed method tokens: %s", m_vList.toString()));
                // When the second token isn't "(", the error is logged but the method is still
                // returned, without parameters.
                return elMethod; 
            }
            // For tokens max ( a , b ) c, the loop starts after "(", skips both commas and stops
            // at the first ")", so only a and b become parameters and c is dropped.
            for (int i = 2; i < m_vList.size(); i++)
            {
                // Skip commas, stop at word parentheses end
                if (",".equals(m_vList.get(i).getWord())) continue;    
                if (ParsedBlock.PARENTHESIS.getClose().equals(m_vList.get(i).getWord())) break;

                // Add only valid parameters (method itself must ensure parameters fit its needs)
                elMethod.add(m_vList.get(i));
            }
            
            return elMethod;
        }
        catch (Exception e) {
            Rvlog.logger.debug(Rvlog.toString(e));
            return null;    // index under/overflow 
        }
    }
    
    @Override
    public boolean setWild() 
    {
        // Reads only direct elements' flags; a nested list supplies its own cached flag.
        for (IElementCode el : m_vList) 
            if (el.isWild()) {m_bWild = true; return true;}
        m_bWild = false; return m_bWild;
    }

    public static boolean isWild(String sWord)
    {
        // Only an exact match counts here, so "a*" is not wild by this test, while
        // ElementCodeWord.setWild would mark it wild.
        if ("*".equals(sWord) || "?".equals(sWord)) return true;
        return false;
    }

    @Override
    public void setWild(boolean bWild)
    {
        m_bWild = bWild;
    }

    /**
     * Can only raise the flag, and only for a word that is exactly "*" or "?"; a list element
     * gives a null word and doesn't raise it.
     */
    public void add(@NotNull IElementCode el) { m_vList.add(el);  if (!m_bWild && isWild(el.getWord())) m_bWild = true;}

    
    /**
     * Replacing the only wild element leaves the flag raised; only remove or setWild() lowers it.
     */
    public IElementCode set(int i, IElementCode word) { IElementCode sRes = m_vList.set(i, word);  if (!m_bWild && isWild(word.getWord())) m_bWild = true; return sRes;}

    public IElementCode get(int i) { return m_vList.get(i); }
    
    /**
     * Recomputes the flag after removal, so dropping the last wild element clears it.
     */
    public IElementCode remove(int i) { IElementCode sRes = m_vList.remove(i); setWild(); return sRes;}

    public IElementCode last() { return RvUtil.last(m_vList); }

    public int size() { return m_vList.size(); }

    @Override
    public List<String> getListAsStrings() 
    { 
        List<String> vStrings = new ArrayList<>(this.size());
        // Takes each element's word, so nested lists add null entries.
        for (int i = 0; i< this.size(); i++)
            vStrings.add(m_vList.get(i).getWord());
        return vStrings;
    }

} // ElementCodeList class
