package unnamed;

import java.util.ArrayList;
import java.util.List;

/** The values given to a rule statement, in the order they were written. */
public class ParameterList {
	private final List<MetaValue> list = new ArrayList<>();

	public ParameterList() {}

	public ParameterList(List<MetaValue> values) { list.addAll(values); }

	public List<MetaValue> getList() { return list; }
	public void add(MetaValue value) { list.add(value); }
}
