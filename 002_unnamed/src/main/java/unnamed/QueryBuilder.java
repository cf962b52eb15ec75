/*
 * Holds the parameters of a query in a mutable object. Each setter stores its argument and returns
 * this, so calls can be chained, and the getters return what was stored. Without setters, items
 * and extraItems are empty lists, depth is 1, limit is 0 and every other field is null. The lists
 * and the map are stored as references rather than copies, so a caller's later changes to them
 * show through the getters.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

public class QueryBuilder {
	public List<Constraint> getItems() {
		return this.items;
	}
	public List<Constraint> getExtraItems() {
		return this.extraItems;
	}
	public ProjectCoordinates getSource() {
		return this.source;
	}
	public Predicate<CloudPoint> getFilter() {
		return this.filter;
	}
	public Task getTarget() {
		return this.target;
	}
	public int getLimit() {
		return this.limit;
	}
	public Function<? super CloudPoint, CloudPoint> getMapper() {
		return this.mapper;
	}
	public Map<TileNode, TileNode> getMapping() {
		return this.mapping;
	}
	public int getDepth() {
		return this.depth;
	}
	
	/**
	 * setItems and setExtraItems replace these default lists rather than adding to them.
	 */
	private List<Constraint> items = new ArrayList<Constraint>();
	private List<Constraint> extraItems = new ArrayList<Constraint>();
	private ProjectCoordinates source;
	private Predicate<CloudPoint> filter;
	private Task target;
	private int limit;
	private Function<? super CloudPoint, CloudPoint> mapper;
	private Map<TileNode, TileNode> mapping;
	/**
	 * Stays 1 unless setDepth is called; setDepth accepts any int without a check.
	 */
	private int depth = 1;
	
	public QueryBuilder() {
		super();
	}
	
	public QueryBuilder setItems(List<Constraint> inputs) {
		this.items = inputs;
		return this;
	}
	public QueryBuilder setExtraItems(List<Constraint> list) {
		this.extraItems  = list;
		return this;
	}
	public QueryBuilder setSource(ProjectCoordinates source) {
		this.source = source;
		return this;
	}
	public QueryBuilder setMapping(Map<TileNode, TileNode> mapping) {
		this.mapping = mapping;
		return this;
	}
	/**
	 * The target and the limit can only be set together through this one call.
	 */
	public QueryBuilder setTarget(Task target, int limit) {
		this.target = target;
		this.limit = limit;
		return this;
	}
	public QueryBuilder setMapper(Function<? super CloudPoint, CloudPoint> mapper) {
		this.mapper = mapper;
		return this;
	}
	public QueryBuilder setDepth(int i) {
		this.depth = i;
		return this;
	}
	public QueryBuilder setFilter(Predicate<CloudPoint> filter) {
		this.filter = filter;
		return this;
	}

}
