package unnamed;

import java.util.Objects;

import rv3D.NotNull;
import rv3D.Nullable;

/**
 * A comparison "left [not] operator right" of a rule script; the operands stay null until set and
 * {@link #resolve} gives a copy with both resolved for an item.
 */
public class Comparison {
	@Nullable
	public MetaValue left;
	@Nullable
	public MetaValue right;
	@NotNull
	public Operator operator;
	public final boolean not;

	public Comparison(@Nullable Operator operator, boolean not) {
		this.operator = operator == null ? Operator.UNDEFINED : operator;
		this.not = not;
	}

	public Comparison(@NotNull Comparison other) {
		this(other.operator, other.not);
		this.left = other.left;
		this.right = other.right;
	}

	/** A copy of the comparison with both operands resolved for the item; null without an item. */
	@Nullable
	public static Comparison resolve(@NotNull Comparison runtime, @Nullable Accessor ax) {
		if (ax == null) {
			return null;
		}
		final Comparison resolved = new Comparison(runtime);
		resolved.left = ScriptParser.resolveValue(resolved.left, ax);
		resolved.right = ScriptParser.resolveValue(resolved.right, ax);
		return resolved;
	}

	/** A known operator and both operands. */
	public boolean isValid() {
		return operator != Operator.UNDEFINED && left != null && right != null;
	}

	/** Exchanges the operands only. */
	public void swap() {
		final MetaValue temp = left;
		left = right;
		right = temp;
	}

	public String leftText() {
		return Objects.toString(left);
	}

	public String rightText() {
		return Objects.toString(right);
	}

	public void logResult(boolean result, int line) {
		Log.logger.debug("[{}] {}: {}", line, this, result);
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder(leftText()).append(' ');
		if (not) {
			sb.append(Operator.NOT.getWord()).append(' ');
		}
		return sb.append(operator.getWord()).append(' ').append(rightText()).toString();
	}
}
