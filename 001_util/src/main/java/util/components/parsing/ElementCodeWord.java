/*
 * Wraps a single string token. Each call to setWord recomputes the wildcard flag, which is true
 * when the word contains '*' or '?'. Equality and hash use the text alone. parseTokensAsMethod
 * turns a known method key into a method with no parameters.
 */
package util.components.parsing;

import java.util.List;
import java.util.Objects;

import rv3D.NotNull;
import rv3D.Nullable;

import util.gen.RvUtil;

class ElementCodeWord
implements IElementCode
{
    // MEMBERS
    @Nullable
    protected String                    m_sWord;
    
    protected boolean                   m_bWild;

    
    @Override
    public boolean isWord() { return true; }

    @Override
    public boolean isArray() { return false; }

    @Override
    public String getWord() { return m_sWord; }

    @Override
    @Nullable
    public List<IElementCode> getList() { return null; }

    @Override
    public List<String> getListAsStrings() { return null; }

    /**
     * A null word is rejected and the old word is kept; otherwise the wildcard flag is recomputed
     * at once.
     */
    @Override
    public boolean setWord(@NotNull String sWord) { if (sWord == null) return false; m_sWord = sWord; setWild(); return true; }

    @Override
    public boolean setList(@NotNull List<IElementCode> vStrings) { return false; }

    /**
     * The word is non-null here because the constructor requires it and setWord rejects null.
     */
    @Override
    public boolean isEmpty() { return m_sWord.isEmpty(); }

    @Override
    public boolean isWild() { return m_bWild; }

    @Override
    public boolean equals(Object other) 
    {
        if (!(other instanceof ElementCodeWord)) return false;
        ElementCodeWord el = (ElementCodeWord)other;
        // Only words can be equal, and the wildcard flag is ignored.
        return Objects.equals(this.m_sWord, el.m_sWord);
    }

    @Override
    public int hashCode() 
    {
        return Objects.hash(m_sWord);
    }
        
    public ElementCodeWord(@NotNull String sWord)
    {
        // A null argument throws NullPointerException before setWord runs.
        setWord(Objects.requireNonNull(sWord));
    }

    @Override
    public String toString()
    {
        // The word is quoted, so abc prints as "abc".
        return "\"" + m_sWord + "\"";
    }

    @Override
    @Nullable
    public ElementCodeMethod parseTokensAsMethod()
    {
        // An unknown key gives null.
        IMethodParse eMethod = ElementCodeMethod.findMethod(m_sWord);
        if (eMethod == null) 
        {
            return null;    
        }
        
        return new ElementCodeMethod(eMethod);
    }

    @Override
    public void setWild(boolean bWild)
    {
        m_bWild = bWild;
    }

    
    @Override
    public boolean setWild()
    {
        // For example, "a*b" gives true, "abc" false, and an empty word false.
        if (RvUtil.isNullOrEmpty(m_sWord)) m_bWild = false;
        else m_bWild = m_sWord.contains("*") || m_sWord.contains("?");
        return m_bWild;
    }

    @Override
    public boolean needsEval() { return false; }
    

} // ElementCodeWord class
