/*
 * Represents one method call: the method key from an IMethodParse plus the parameter elements
 * inherited from a comma-delimited list. Instances are built inside this package, mostly through
 * parseTokensAsMethod on words or token lists. findMethod looks a key up in
 * ParserRules.RunTimeMethod first and then in RuleAction.RuleActionType. toString prints the key
 * followed by the parameters inside parentheses.
 */
package util.components.parsing;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import rv3D.NotNull;
import rv3D.Nullable;

import util.gen.RvUtilParsing;
import util.logging.Rvlog;

public class ElementCodeMethod
extends ElementCodeList
{
    // MEMBERS
    /** The enum key identifying the called method. */
    @NotNull
    protected IMethodParse              m_eMethod;

    /**
     * Starts with a new, empty parameter list.
     */
    ElementCodeMethod(@NotNull IMethodParse eMethod)
    {
        this(eMethod, new ArrayList<IElementCode>());
    }

    ElementCodeMethod(@NotNull IMethodParse eMethod, List<IElementCode> vParams)
    { 
        super(vParams, ElementCodeList.DELIM_DEF); 
        // A null method throws NullPointerException; the parent constructor has already stored the
        // parameters by then.
        this.m_eMethod = Objects.requireNonNull(eMethod);
        // Wildcard parameters are only logged as an error; the object is still built.
        if (isWild())
            Rvlog.logger.error("Wild methods are not allowed: " + toString());
    }
    
    /**
     * Empty only when the method key is null and no parameters exist.
     */
    @Override
    public boolean isEmpty() { return (getWord() == null && super.isEmpty()); }

    /***********************************************************************************************
     * Returns the type of method this object represents. 
     * @return 
     */
    public IMethodParse getType()
    {
        return m_eMethod;
    }

    @Override
    @Nullable
    public String getWord()
    {
        return getType() == null ? null : getType().getKey();
    }

    @Override
    public boolean equals(Object other) 
    {
        // The parent checks elements and delimiter first; the method type must also match.
        if (super.equals(other) &&
            Objects.equals(this.getType(), ((ElementCodeMethod)other).getType())) 
            return true;
        return false;
    }
    
    /**
     * Never an array despite the comma delimiter, so isElement is true.
     */
    @Override
    public boolean isArray() { return false; }

    @Override
    public int hashCode() 
    {
        return Objects.hash(super.hashCode(), m_eMethod);
    }

    @Override
    public String toString() 
    {
        List<String> vList = new ArrayList<>(getList().size());
        for (IElementCode el : getList()) vList.add(el.toString());
        // For key k with word parameters a and b, the output is k followed by the quoted words
        // joined by commas inside parentheses.
        return getWord() + RvUtilParsing.printList(vList, Character.toString(m_cDelim), 
                ParsedBlock.PARENTHESIS.getOpen(), ParsedBlock.PARENTHESIS.getClose());
    }

    @Nullable
    public static IMethodParse findMethod(String sKey)
    {
        // Run-time methods win when a key exists in both sets; only a null result here falls
        // through to the rule actions.
        IMethodParse eMethod = ParserRules.RunTimeMethod.find(sKey);
        if (eMethod != null) return eMethod;       // found it?
        return RuleAction.RuleActionType.find(sKey);          // look further
    }

    @Override
    public ElementCodeMethod parseTokensAsMethod()
    {
        // Already a method, so it returns itself, not a copy.
        return this;
    }

} // ElementCodeMethod class
