/*
 * Carries the data for one selection change: a required event type, optional lists of items and
 * groups to select or unselect, an item to hover and one to unhover, and sets of what is currently
 * selected. Only the type is set at construction, and the others start null until their setters
 * run. Nothing checks that the fields agree with the type or with each other. Listeners receive
 * these objects through RvSelectionListener.
 */
package app.appstate;

import app.deitem.RvDEItem;
import app.deitem.RvDEItemGroup;

import java.util.List;
import java.util.Objects;
import java.util.Set;

import rv3D.NotNull;
import rv3D.Nullable;

public class RvSelectionEvent
{
	public enum SelectionEventType
	{
		SELECTION_CHANGED,
		MULTI_SELECTION,
		MULTI_SELECTION_LIGHT,
		HOVER_CHANGED,
		VIEW_CHANGED,
		/**
		 * UNDEFINED is the field's initial value, but the constructor always overwrites it with
		 * its argument.
		 */
		UNDEFINED,
	};

	@NotNull
	private SelectionEventType m_type = SelectionEventType.UNDEFINED;

	/**
	 * A null list means the field was never set, which differs from an empty list.
	 */
	@Nullable
	private List<RvDEItem> m_itemsToUnselect;

	@Nullable
	private List<RvDEItem> m_itemsToSelect;

	@Nullable
	private RvDEItem m_itemToUnhover;

	@Nullable
	private RvDEItem m_itemToHover;
	
	@Nullable
	private List<RvDEItemGroup> m_groupsToUnselect;

	@Nullable
	private List<RvDEItemGroup> m_groupsToSelect;
	
	/**
	 * These setters store the caller's set by reference without copying, so later changes to that
	 * set show through the getters.
	 */
	@Nullable
	private Set<RvDEItem> m_itemsCurrentlySelected;

	
	@Nullable
	private Set<RvDEItemGroup> m_groupsCurrentlySelected;
	
	public @Nullable
	RvDEItem getItemToUnhover()
	{
		return m_itemToUnhover;
	}

	public @Nullable
	RvDEItem getItemToHover()
	{
		return m_itemToHover;
	}

	public void setItemsToUnselect(final @Nullable List<RvDEItem> items)
	{
		m_itemsToUnselect = items;
	}

	public void setItemsToSelect(final @Nullable List<RvDEItem> items)
	{
		m_itemsToSelect = items;
	}

	public @Nullable
	List<RvDEItem> getItemsToUnselect()
	{
		return m_itemsToUnselect;
	}

	public @Nullable
	List<RvDEItem> getItemsToSelect()
	{
		return m_itemsToSelect;
	}
	
	public void setCurrentlySelectedItems(final @Nullable Set<RvDEItem> items)
	{
		m_itemsCurrentlySelected = items;
	}
	
	public void setCurrentlySelectedGroups(final @Nullable Set<RvDEItemGroup> groups)
	{
		m_groupsCurrentlySelected = groups;
	}

	/**
	 * all selected items
	 */
	public @Nullable 
	Set<RvDEItem> getCurrentlySelectedItems()
	{
		return m_itemsCurrentlySelected;
	}
	
	
	public void setGroupsToUnselect(final @Nullable List<RvDEItemGroup> groups)
	{
		m_groupsToUnselect = groups;
	}

	public void setGroupsToSelect(final @Nullable List<RvDEItemGroup> groups)
	{
		m_groupsToSelect = groups;
	}
	
	public @Nullable
	List<RvDEItemGroup> getGroupsToUnselect()
	{
		return m_groupsToUnselect;
	}

	public @Nullable
	List<RvDEItemGroup> getGroupsToSelect()
	{
		return m_groupsToSelect;
	}
	
	public @Nullable Set<RvDEItemGroup> getCurrentlySelectedGroups()
	{
		return m_groupsCurrentlySelected;
	}
	
	

	public @NotNull
	SelectionEventType type()
	{
		return m_type;
	}

	public RvSelectionEvent(final @NotNull SelectionEventType type)
	{
		super();
		// requireNonNull throws NullPointerException for a null type, so type() never returns
		// null.
		m_type = Objects.requireNonNull(type);
	}

	public void setItemToUnhover(final @NotNull RvDEItem item)
	{
		m_itemToUnhover = item;
	}

	public void setItemToHover(final @NotNull RvDEItem item)
	{
		m_itemToHover = item;
	}
}
