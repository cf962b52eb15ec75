package lorranix;

import algo.IRvRegion;

import app.deitem.RvDEItem;

import event.RvContextMenuEvent;

import java.util.List;
import java.util.function.Function;

import rv3D.NotNull;
import rv3D.Reflect;

import util.components.popup.IRvMenuItem;
import util.components.treeTable.IRvTreeTableComponent;

import view.pov.IRvMenuProvider;

/**
 * A node of the browser data structure for item trees (components and data).
 * 
 */
public class RvItemStructureNode extends RvRegionStructureNode implements
		IRvMenuProvider, IRvTreeTableComponent {

	public RvItemStructureNode(RvRegionStructure structure) {
		super(structure);
	}

	public RvItemStructureNode(RvDemoRegionStructure structure, IRvRegion region) {
		this(structure);
		m_region = region;
	}

	@Override
	public void setData(Object data) {
		// Data of any other type is ignored and the current region is kept; null clears it.
		if (data == null || data instanceof IRvRegion) {
			this.m_region = (IRvRegion) data;
		}
	}

	/**
	 * Get any object matching this reflect set/get method from the wrapped
	 * {@link RvDEItem}.
	 * 
	 * @return object matching this reflect set/get method.
	 */
	@Override
	@Reflect
	public Object getAttribute(String methodAndArg) {
		RvDEItem item = getItem();
		if (item == null) {
			return null;
		}
		return item.getAttribute(methodAndArg);
	}
	
	@NotNull
	protected static Function<RvContextMenuEvent, List<IRvMenuItem>> s_contextCB = IRvMenuProvider.defaultCallback();
	
	public static void setCallBack(@NotNull Function<RvContextMenuEvent, List<IRvMenuItem>> callback) {
		s_contextCB = callback;
	}
	
	/** 
	 * See {@link IRvMenuProvider#getCallBack()}.
	 */
	@Override
	@NotNull
	public Function<RvContextMenuEvent, List<IRvMenuItem>> getCallBack() {
		return s_contextCB;
	}

	
	/**
	 * Get any string matching this reflect set/get method from the wrapped
	 * {@link RvDEItem}.
	 * 
	 * @return string matching this reflect set/get method.
	 */
	@Override
	@Reflect
	public Object getAttributeString(String methodAndArg) {
		RvDEItem item = getItem();
		if (item == null) {
			return null;
		}
		return item.getAttributeString(methodAndArg);
	}

	@Reflect
	public String name() {
		// Regions that are not DE items, such as volumes, show as Unknown.
		return m_region instanceof RvDEItem ? ((RvDEItem) m_region).getName()
				: "Unknown";
	}

	/**
	 * Get {@link RvDEItem} object wrapped by this structure, null if this is a
	 * Volume or other.
	 * 
	 * @return {@link RvDEItem} object wrapped by this structure, null if this
	 *         is a volume or other.
	 */
	public RvDEItem getItem() {
		if (!(m_region instanceof RvDEItem)) {
			return null;
		}

		return (RvDEItem) m_region;
	}

	@Reflect
	public String getType() {
		RvDEItem item = getItem();
		// Empty type for non-item regions, so the type-keyed icon lookup finds no entry.
		return (item == null ? "" : item.contextDependentType());
	}

}
