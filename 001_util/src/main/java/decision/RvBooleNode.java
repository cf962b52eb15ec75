package decision;

/**
 * Node of a condition tree: a condition, linked to the next node (operand) by a logical operator.
 * For a chain a OR b OR c, the node of a holds b as operand, which holds c.
 */
public class RvBooleNode
{
	public enum LogicalOperator
	{
		L_AND, L_OR
	}

	private final RvBooleCondition m_condition;
	private RvBooleNode m_operand;
	private LogicalOperator m_operator;

	public RvBooleNode(RvBooleCondition condition)
	{
		m_condition = condition;
	}

	public void setOperand(RvBooleNode operand, LogicalOperator operator)
	{
		m_operand = operand;
		m_operator = operator;
	}

	/**
	 * @return true if the object verifies this node's condition combined with the operand's
	 */
	public boolean verifiesCondition(Object obj)
	{
		boolean bRes = m_condition == null || m_condition.verifiesCondition(obj);
		if (m_operand == null)
			return bRes;
		if (m_operator == LogicalOperator.L_OR)
			return bRes || m_operand.verifiesCondition(obj);
		return bRes && m_operand.verifiesCondition(obj);
	}
}
