package util.config;

import app.de.RvDEBase;
import app.de.RvDENode;

import io.rvm.RvLoaderAtt;

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import properties.IProperty;
import properties.IRvPropertyProvider;
import properties.ISettable;
import properties.TypeField;

import rv3D.NotNull;
import rv3D.Nullable;

import util.HyperPath;
import util.RvNonTranslation;
import util.RvTranslation;
import util.components.parsing.RvRuleManager;
import util.gen.RvUtil;
import util.logging.Rvlog;

/**
 * Custom properties, also known as attributes or metadata. They are stored as metadata on the
 * model items.
 */
public class RvCustomProperty implements ISettable<IRvPropertyProvider, Object>
{
	public static final String ALL_OBJECTS_CUSTOM_PROPS = "ALL";
	public static final String TYPE_KEY = "TYPE";

	@NotNull
	protected final String m_sKey;
	@NotNull
	protected TypeField m_eType = TypeField.STRING;

	/** What we call them in the GUI */
	@Nullable
	private RvNonTranslation m_caption;

	@Nullable
	private RvNonTranslation m_tooltip;

	@NotNull
	protected RvRuleManager.PropertyVisibility m_eBubble = RvRuleManager.PropertyVisibility.HIDE;

	@NotNull
	protected RvRuleManager.PropertyVisibility m_eTable = RvRuleManager.PropertyVisibility.HIDE;

	/** Can this be edited by the user? Defaults to read-only. */
	@NotNull
	protected IProperty.EditableState m_bEditable = IProperty.EditableState.READ_ONLY;

	public String getKey()
	{
		return m_sKey;
	}

	@Override
	public String name()
	{
		return m_sKey;
	}

	@Override
	public TypeField getTypeField()
	{
		return m_eType;
	}

	public RvNonTranslation getCaption()
	{
		return m_caption;
	}

	@Override
	public RvTranslation getTranslation()
	{
		return getCaption();
	}

	public RvNonTranslation getTooltip()
	{
		return m_tooltip;
	}

	public RvRuleManager.PropertyVisibility getBubble()
	{
		return m_eBubble;
	}

	/** @return Visibility of this property in the table view */
	public RvRuleManager.PropertyVisibility isInTable()
	{
		return m_eTable;
	}

	@Override
	public IProperty.EditableState getEditable(IRvPropertyProvider provider)
	{
		// A locked DEBase is always read-only, whatever the configured editability; any other
		// provider, including null, gets the configured state.
		if (provider instanceof RvDEBase && ((RvDEBase)provider).isLocked())
			return IProperty.EditableState.READ_ONLY;
		else
			return m_bEditable;
	}

	/**
	 * @param sKey Key to look for
	 * @return Loaded custom property
	 */
	@Nullable
	public static RvCustomProperty find(String sKey)
	{
		// Matching goes through equalsKey and the first hit in the current rule manager's order
		// wins; no match gives null.
		return streamAttributes().filter(prop -> prop.equalsKey(sKey)).findFirst().orElse(null);
	}

	public static Stream<RvCustomProperty> streamAttributes()
	{
		return RvRuleManager.getCurrent().streamAttributes();
	}

	public RvCustomProperty(@NotNull String sKey)
	{
		m_sKey = Objects.requireNonNull(sKey);
	}

	/** Case-insensitive equality of key */
	@Override
	public boolean equals(Object obj)
	{
		if (obj instanceof RvCustomProperty)
		{
			RvCustomProperty other = (RvCustomProperty)obj;
			return getKey().equalsIgnoreCase(other.getKey());
		}
		return false;
	}

	/** Case-insensitive hashcode based on key */
	@Override
	public int hashCode()
	{
		// Upper-casing keeps hashCode consistent with the case-insensitive equals, so keys "Name"
		// and "NAME" land in the same hash bucket.
		return getKey().toUpperCase().hashCode();
	}

	/**
	 * @param prov The DEBase in the model to get the attribute from
	 * @return The column data to display the custom property value in the table view or properties documentTree
	 */
	@Override
	public Object getValue(IRvPropertyProvider prov)
	{
		if (prov instanceof RvDEBase)
		{
			RvDEBase base = (RvDEBase)prov;
			Object value = base.getMetadata(getKey());

			// Only String metadata is returned as-is; absent or non-String metadata shows as an
			// empty string, so callers of a DEBase never see null here.
			if (value instanceof String)
			{
				String valStr = (String)value;
				return valStr;
			}
			return "";
		}

		// Non-DEBase providers fall through to a null result after logging.
		Rvlog.logger.warn("Unhandled {}.getValue({}) ", prov.getClass().getSimpleName(), getKey());
		return null;
	}

	/**
	 * @param prov The DEBase in the model to get the attribute from
	 * @param value The new value of the column in the table row, could be the same
	 * @param bFire Whether to fire change notifications
	 */
	@Override
	public boolean setValue(IRvPropertyProvider prov, Object value, boolean bFire)
	{
		if (prov instanceof RvDEBase)
		{
			RvDEBase item = (RvDEBase)prov;
			if (value instanceof String)
				item.addMetadata(getKey(), value, bFire);
			else if (value instanceof HyperPath)
			{
				// An existing entry under this key is removed first, with notification forced on,
				// before the HyperPath is added with the caller's bFire choice.
				item.removeMetadata(getKey(), true);
				item.addMetadata(getKey(), (HyperPath)value, bFire);
			}

			// Returns true for any DEBase, even when the value is neither String nor HyperPath and
			// nothing was stored.
			return true;
		}

		Rvlog.logger.error("Unsure how to set the value " + getKey() + " for non DEBase class " + prov.getClass().getSimpleName());
		return false;
	}

	public void setTooltip(String sValue)
	{
		m_tooltip = new RvNonTranslation(sValue);
	}

	public void setCaption(String sValue)
	{
		m_caption = new RvNonTranslation(sValue);
	}

	public boolean setEditable(String sEditable)
	{
		try
		{
			// Enum valueOf is case-sensitive and requires the exact constant name; an unknown name
			// leaves the previous state and returns false.
			m_bEditable = IProperty.EditableState.valueOf(sEditable);
		}
		catch (IllegalArgumentException e)
		{
			Rvlog.logger.error(sEditable + " is an unknown editability flag.");
			return false;
		}
		return true;
	}

	/** Sets the type from the name of a TypeField */
	public boolean setType(String sTypeField)
	{
		// An unrecognised name yields null here and leaves the current type unchanged.
		TypeField eType = RvUtil.valueOf(TypeField.class, sTypeField);
		if (eType == null)
		{
			Rvlog.logger.error(sTypeField + " is an unknown TypeField.");
			return false;
		}
		m_eType = eType;
		return true;
	}

	public boolean setBubble(String sEnumName)
	{
		try
		{
			m_eBubble = RvRuleManager.PropertyVisibility.valueOf(sEnumName);
		}
		catch (IllegalArgumentException e)
		{
			Rvlog.logger.error(sEnumName + " is an unknown visibility flag.");
			return false;
		}
		return true;
	}

	public boolean setBubble(@Nullable RvRuleManager.PropertyVisibility eVisible)
	{
		// A null visibility is rejected without changing the current setting.
		if (eVisible == null)
			return false;
		m_eBubble = eVisible;
		return true;
	}

	public boolean setInTable(String sEnumName)
	{
		try
		{
			m_eTable = RvRuleManager.PropertyVisibility.valueOf(sEnumName);
		}
		catch (IllegalArgumentException e)
		{
			Rvlog.logger.error(sEnumName + " is an unknown visibility flag.");
			return false;
		}
		return true;
	}

	public static String getTypeFromMetaData(RvDEBase base)
	{
		return getValueFromMetaData(base, TYPE_KEY);
	}

	public static String getValueFromMetaData(RvDEBase base, String sKey)
	{
		Object type = base.getMetadata(sKey);
		// Non-String metadata, including a missing key, is reported as null.
		return (type instanceof String ? (String)type : null);
	}

	public String parseAsString(IRvPropertyProvider prov)
	{
		StringBuilder s = new StringBuilder();
		String value = prov.getValueAsString(this);
		// Empty values produce an empty string, so properties without content are omitted;
		// otherwise the form is caption, then "|=", then the value.
		if (!value.isEmpty())
			s.append(getTranslation()).append("|=").append(value);

		return s.toString();
	}

	@Override
	public String toString()
	{
		StringBuilder s = new StringBuilder();
		s.append("Key=" + getKey());
		s.append("\nType=" + getTypeField());
		s.append("\nCaption=" + getCaption());
		s.append("\nTooltip=" + getTooltip());
		s.append("\nBubble Visibility=" + getBubble().name());
		s.append("\nTable Visibility=" + isInTable().name());
		// Passing null skips the lock check and reports the configured editability.
		s.append("\nEditability=" + getEditable(null).name());
		return s.toString();
	}

	/**
	 * @return Is this node the given type, according to its TYPE metadata?
	 */
	public static boolean isType(RvDENode node, RvLoaderAtt.TypeNode eType)
	{
		return eType.matches(getTypeFromMetaData(node));
	}

	/**
	 * @return Is this node one of the given types, according to its TYPE metadata? True if no types are given.
	 */
	public static boolean isType(RvDENode node, List<RvLoaderAtt.TypeNode> vTypes)
	{
		// With no types to filter on, every node counts as a match.
		if (RvUtil.isNullOrEmpty(vTypes))
			return true;

		// Each type's matches may receive null when the node has no String TYPE metadata.
		for (RvLoaderAtt.TypeNode eType : vTypes)
			if (eType.matches(getTypeFromMetaData(node)))
				return true;

		return false;
	}
}
