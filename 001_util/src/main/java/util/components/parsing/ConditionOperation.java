/*
 * Holds one binary condition: two operands, an operator from ParserRules.OperatorType and a
 * negation flag. The operands are set by code in this package through the protected fields, since
 * no setters exist. getEvalClone copies the condition and replaces the copy's operands with what
 * ParserRules.eval returns for a property provider, so the runtime original keeps its unevaluated
 * operands. isValid needs a defined operator and both operands. toString renders "op1 [not ]op
 * op2", and inspectResult logs that text at debug level.
 */
package util.components.parsing;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import properties.IRvPropertyProvider;

import rv3D.NotNull;
import rv3D.Nullable;

import util.logging.Rvlog;

class ConditionOperation
implements IElementCode
{
    // MEMBERS
    @Nullable
    protected IElementCode              m_op1;
    
    @Nullable
    protected IElementCode              m_op2;
    
    @NotNull
    protected ParserRules.OperatorType  m_eOperator;

    /**
     * Within this class the flag is read only by toString and the copy constructor; setting it
     * never changes an operand or the operator.
     */
    protected boolean                   m_bNot;


    @Override
    public boolean isWord() { return false; }

    @Override
    public boolean isArray() { return false; }

    @Override
    public String getWord() { return m_eOperator.getKey(); }

    @Override
    public List<IElementCode> getList()
    {
        // Order is operand 1, operator, operand 2, with the operator wrapped in a new
        // ElementCodeWord of its key; null operands go in as null entries, and the negation flag
        // is not included.
        List<IElementCode> vList = new ArrayList<>(3);
        vList.add(m_op1);
        vList.add(new ElementCodeWord(m_eOperator.getKey()));
        vList.add(m_op2);
        return vList;
    }

    @Override
    public List<String> getListAsStrings()
    {
        List<String> vList = new ArrayList<>(3);
        vList.add(m_op1.toString());
        vList.add(m_eOperator.getKey());
        vList.add(m_op2.toString());
        return vList;
    }

    @Override
    public boolean setWord(String sKeyOp)
    {
        // An unknown key gives UNDEFINED, and the current operator is then kept unchanged while
        // false is returned.
        ParserRules.OperatorType eOp = ParserRules.OperatorType.find(sKeyOp);
        if (eOp == ParserRules.OperatorType.UNDEFINED) return false; // invalid operator
        m_eOperator = eOp;
        return true;
    }

    /**
     * A condition cannot be rebuilt from a list, so this always rejects.
     */
    @Override
    public boolean setList(List<IElementCode> vElems) { return false; }

    @Override
    public boolean isEmpty()
    {
        // Empty only when all three parts are unset; the negation flag plays no part.
        if (m_op1 == null && m_op2 == null && m_eOperator == ParserRules.OperatorType.UNDEFINED ) return true;
        return false;
    }

    @Override
    public boolean isWild() { return false; }

    @Override
    public void setWild(boolean b) { }
    
    @Override
    public boolean setWild() { return false; }

    @Override
    @Nullable
    public ElementCodeMethod parseTokensAsMethod() { return null; }
    
    /***********************************************************************************************
     * Returns the first operand as a string.
     * @return 
     */
    public String inspectOp1() { return Objects.toString(m_op1); }

    /***********************************************************************************************
     * Returns a copy of the given condition with both operands evaluated.
     * @param condRunTime
     * @param prov
     * @return {@code null} if no provider is given
     */
    @Nullable
    public static ConditionOperation getEvalClone(ConditionOperation condRunTime, IRvPropertyProvider prov)
    {
        if (prov == null) return null;   // Cannot check (no map)
        // The copy shares the operand references, but eval only reassigns the copy's fields, so
        // condRunTime can be evaluated again later against another provider.
        ConditionOperation condEval = new ConditionOperation(condRunTime);
        condEval.eval(prov);
        return condEval;
    }

    public ParserRules.BlockResult eval(IRvPropertyProvider prov)
    {
        // Overwrites the operands in place, which loses the original expressions; callers that
        // must keep them go through getEvalClone. The result is always SUCCESS.
        m_op1 = ParserRules.eval(m_op1, prov); 
        m_op2 = ParserRules.eval(m_op2, prov); 
        return ParserRules.BlockResult.SUCCESS;
    }

    /***********************************************************************************************
     * Returns the second operand as a string.
     * @return 
     */
    public String inspectOp2() { return Objects.toString(m_op2); }

    /**
     * Always false; operand evaluation is reached through eval or getEvalClone instead.
     */
    @Override
    public boolean needsEval() { return false; }
    
    public boolean isValid() 
    { 
        // For example, with a defined operator but op2 still null, this returns false.
        if (m_eOperator == ParserRules.OperatorType.UNDEFINED || m_op1 == null || m_op2 == null) return false;
        return true;
    }
    
    public void inspectResult(Boolean bResult, int iLine)
    {
        // bResult must be non-null because toString is called on it; iLine only tags the message.
        Rvlog.logger.debug(String.format("[%d] Condition: %s: %s", iLine, this.toString(), bResult.toString()));
    }

    @Override
    public String toString() 
        { return String.format("%s %s%s %s", inspectOp1(), m_bNot ? "not " : "", 
                m_eOperator.getKey(), inspectOp2()); }

    public ConditionOperation(ParserRules.OperatorType eOperator, boolean bNot)
    {
        // A null operator is stored as UNDEFINED, so getWord and toString can call getKey without
        // a null check.
        m_eOperator = eOperator == null ? ParserRules.OperatorType.UNDEFINED : eOperator;
        m_bNot = bNot;
    }
    
    public ConditionOperation(ParserRules.OperatorType eOperator)
    {
        this(eOperator, false);
    }
    
    public ConditionOperation(ConditionOperation other)
    {
        // Shallow copy: both objects point to the same operand elements until one of them is
        // evaluated or swapped.
        this.m_eOperator    = other.m_eOperator;
        this.m_bNot         = other.m_bNot;
        this.m_op1          = other.m_op1;
        this.m_op2          = other.m_op2;
    }
  
    public void swap()
    {
        // Only the operands trade places; the operator and the negation flag stay as they were.
        IElementCode temp = this.m_op1;
        this.m_op1 = this.m_op2;
        this.m_op2 = temp;
    }

} // ConditionOperation class
