package app.de;

import app.IPayload;

import java.util.Date;
import java.util.function.BiConsumer;
import java.util.stream.Stream;

import properties.IProperty;
import properties.IRvPropertyProvider;
import properties.TypeField;

import rv3D.Nullable;

import util.HyperPath;
import util.RvNonTranslation;
import util.components.IRvPopupProvider;
import util.components.RvPopupContent;
import util.components.parsing.RvRuleManager;
import util.config.RvCustomProperty;
import util.gen.RvUtilDate;
import util.logging.Rvlog;
import util.orga.RvMetadataSet;

/**
 * RvDEBase (DataExplorer Base).
 * This class defines the features common to every object shown in the DataExplorer trees: identity, name, type,
 * comments, creator and dates, lock state and metadata. Its BaseProperty set is read and written through these.
 */
public abstract class RvDEBase implements IPayload, IRvPopupProvider {

	public enum BaseProperty implements IProperty {
		@IProperty.Scriptable(aliases = "NAME", providerClass = RvDEBase.class)
		NAME(TypeField.STRING),
		@IProperty.Scriptable(aliases = "ID", providerClass = RvDEBase.class)
		ID(TypeField.INTEGER),
		@IProperty.Scriptable(aliases = "TYPE", providerClass = RvDEBase.class)
		TYPE_MS(TypeField.STRING),
		CREATOR(TypeField.STRING),
		DATE_CREATED(TypeField.STRING),
		MOD_BY(TypeField.STRING),
		DATE_MOD(TypeField.STRING),
		VERSION_SOFT(TypeField.STRING),
		@IProperty.Scriptable(aliases = "COMMENT", providerClass = RvDEBase.class)
		COMMENT(TypeField.STRING_MULTILINE),
		SHOWCOMMENT(TypeField.BOOLEAN),
		LOCKED(TypeField.BOOLEAN);

		private TypeField m_typeField;

		private BaseProperty(TypeField typeField) {
			m_typeField = typeField;
		}

		@Override
		public TypeField getTypeField() {
			return m_typeField;
		}
	}

	/** Metadata key of the software version that wrote the object. */
	public static final String KEY_VERSION_SOFT = "VERSION_SOFT";

	private static final String DATE_FORMAT = "dd.MM.yy  HH:mm:ss";

	// Variables

	private boolean m_bDirty = false;
	@Nullable
	private Date m_dateModified;
	@Nullable
	private String m_modifiedOrigin;
	@Nullable
	private IProperty.EditableState m_editable;

	// Constructors.

	protected RvDEBase() {}

	protected void overwriteFrom(RvDEBase source) {
		m_bDirty = source.m_bDirty;
		m_dateModified = source.m_dateModified;
		m_modifiedOrigin = source.m_modifiedOrigin;
		m_editable = source.m_editable;
	}

	// Identity

	public abstract long id();
	public abstract String name();
	protected abstract boolean setName(String sName, boolean bInformWorld);
	public String getName() {
		return name();
	}

	public abstract String type();
	public abstract String printType();

	@Override
	public String contextDependentType() {
		return type();
	}

	// Comments, creator, lock

	public abstract String getComments();
	public abstract boolean setComments(String sComments, boolean bInformWorld);
	public abstract boolean isCommentShown();
	public abstract boolean setShowComment(boolean bShow, boolean bInformWorld);
	public abstract String getCreatorName();

	/** @return false when the creator cannot be changed for this kind of object */
	public boolean setCreatorName(String sName) {
		return false;
	}

	public abstract boolean isLocked();

	/** @return the editability imposed by setEditable, else READ_ONLY when locked and ENABLED otherwise */
	public IProperty.EditableState getEditable() {
		if (m_editable != null)
			return m_editable;
		return isLocked() ? IProperty.EditableState.READ_ONLY : IProperty.EditableState.ENABLED;
	}

	/** Imposes the editability of this object; null goes back to the one given by the lock. */
	public void setEditable(@Nullable IProperty.EditableState editable) {
		m_editable = editable;
	}

	public abstract void setDrawnAll(boolean val, boolean bFireEvent);

	// Dates

	/** @return the creation date, null when unknown */
	public Date getDateCreated() {
		return null;
	}

	protected boolean setDateCreated(Date date) {
		return false;
	}

	/** Sets the creation date given as text; text that is no date is refused. */
	protected boolean setDateCreated(String sDate) {
		Date date = RvUtilDate.toDate(sDate);
		return date != null && setDateCreated(date);
	}

	public String dateCreationString(String format) {
		return RvUtilDate.getDateTimeString(getDateCreated(), format);
	}

	public Date dateCreation() {
		return getDateCreated();
	}

	public void setDateCreation(Date date) {
		setDateCreated(date);
	}

	/** @return the last modification date, the creation date when never modified */
	public Date dateLastModified() {
		return m_dateModified != null ? m_dateModified : getDateCreated();
	}

	public Date getDateModified() {
		return m_dateModified;
	}

	public boolean setDateModified(Date date) {
		return setDateModified(date, true);
	}

	protected boolean setDateModified(Date date, boolean bInformWorld) {
		m_dateModified = date;
		return true;
	}

	/** Sets the modification date given as text; text that is no date is refused. */
	public boolean setDateModified(String sDate) {
		Date date = RvUtilDate.toDate(sDate);
		return date != null && setDateModified(date);
	}

	public String getDateModifiedAsString() {
		return getDateModifiedAsString(DATE_FORMAT);
	}

	public String getDateModifiedAsString(String format) {
		return RvUtilDate.getDateTimeString(dateLastModified(), format);
	}

	public String getDateCreatedAsString() {
		return getDateCreatedAsString(DATE_FORMAT);
	}

	public String getDateCreatedAsString(String format) {
		return RvUtilDate.getDateTimeString(getDateCreated(), format);
	}

	/** @return who made the last modification, null when unknown */
	public String getModifiedOrigin() {
		return m_modifiedOrigin;
	}

	public boolean setModifiedOrigin(String modifiedOrigin) {
		m_modifiedOrigin = modifiedOrigin;
		return true;
	}

	// Dirty state

	public boolean isDirty() {
		return m_bDirty;
	}

	/** Marks this object as modified. @return the dirty state */
	public boolean setDirty() {
		return setDirty(true);
	}

	public boolean setDirty(boolean bDirty) {
		m_bDirty = bDirty;
		return m_bDirty;
	}

	// Metadata and hyperlink

	protected abstract RvMetadataSet getMetadataSet();
	public abstract void addMetadata(String sKey, Object value, boolean bFireEvent);
	public abstract void removeMetadata(String key, boolean bFireEvent);
	protected abstract HyperPath getHyperlink();

	/** Opens the hyperlink of this object with the program of the system. @return true upon success */
	public boolean openHyperPath() {
		return HyperPath.open(getHyperlink());
	}

	/** @return the metadata stored under the key, null when absent */
	@Nullable
	public Object getMetadata(String sKey) {
		RvMetadataSet set = getMetadataSet();
		return set != null ? set.getMetadata(sKey) : null;
	}

	/** @return the metadata stored under the key as text, "" when absent */
	public String getStringMetadata(String sKey) {
		RvMetadataSet set = getMetadataSet();
		return set != null ? set.getStringMetadata(sKey) : "";
	}

	/** @return the metadata stored under the key as text, valueIfNull when absent */
	public String getStringMetadata(String sKey, String valueIfNull) {
		RvMetadataSet set = getMetadataSet();
		return set != null ? set.getStringMetadata(sKey, valueIfNull) : valueIfNull;
	}

	/** Applies the consumer to each metadata key and value. */
	public void forEachMetadata(BiConsumer<Object, Object> consumer) {
		RvMetadataSet set = getMetadataSet();
		if (set != null)
			set.forEach(consumer);
	}

	/**
	 * Reads the fields of this object from the lines of its text form.
	 * @return the line where reading stopped, null when nothing was read
	 */
	public String readFromStringDum(String[] lines) {
		return null;
	}

	// Popup content

	@Override
	public boolean addPopupContent(RvPopupContent popupContent) {
		return addCustomEntries(popupContent, this);
	}

	/**
	 * Adds one entry per custom property of the rules that is not hidden in bubbles and has a value for the provider.
	 * @return true if an entry was added
	 */
	protected boolean addCustomEntries(RvPopupContent popupContent, IRvPropertyProvider prov) {
		boolean bAdded = false;
		for (RvCustomProperty prop : (Iterable<RvCustomProperty>) RvCustomProperty.streamAttributes()::iterator) {
			if (prop.getBubble() == RvRuleManager.PropertyVisibility.HIDE)
				continue;
			String sValue = prov.getValueAsString(prop);
			if (sValue == null || sValue.isEmpty())
				continue;
			popupContent.addContent(prov, new RvNonTranslation(prop.getCaption() + " : " + sValue));
			bAdded = true;
		}
		return bAdded;
	}

	// Properties

	@Override
	public Stream<IProperty> getAllPropertiesStream() {
		return Stream.of(BaseProperty.values());
	}

	@Override
	public Object getValue(IProperty prop) {
		BaseProperty propBase = prop.as(BaseProperty.class);
		if (propBase == null)
			return IPayload.super.getValue(prop);
		switch (propBase) {
			case NAME:			return name();
			case ID:			return id();
			case TYPE_MS:		return type();
			case CREATOR:		return getCreatorName();
			case DATE_CREATED:	return getDateCreated();
			case MOD_BY:		return getModifiedOrigin();
			case DATE_MOD:		return dateLastModified();
			case VERSION_SOFT:	return getMetadata(KEY_VERSION_SOFT);
			case COMMENT:		return getComments();
			case SHOWCOMMENT:	return isCommentShown();
			case LOCKED:		return isLocked();
			default: {
				Rvlog.logger.error("Unhandled " + getClass().getSimpleName() + ".getValue(" + prop + ")");
				return null;
			}
		}
	}

	@Override
	public boolean setValue(IProperty prop, Object newValue, boolean bInformWorld) {
		if (prop == null)
			return false;
		if (prop instanceof RvCustomProperty)
			return IPayload.super.setValue(prop, newValue, bInformWorld);
		return setValueDirect(prop, newValue, bInformWorld);
	}

	/**
	 * Sets the value of a property of this object. Read-only properties refuse the value.
	 * @return true if the value was accepted
	 */
	public boolean setValueDirect(IProperty prop, Object newValue, boolean bInformWorld) {
		BaseProperty propBase = prop.as(BaseProperty.class);
		if (propBase == null)
			return IPayload.super.setValue(prop, newValue, bInformWorld);
		Object oldValue = getValue(prop);
		boolean bDone;
		switch (propBase) {
			case NAME:			bDone = newValue instanceof String && setName((String) newValue, bInformWorld); break;
			case CREATOR:		bDone = newValue instanceof String && setCreatorName((String) newValue); break;
			case COMMENT:		bDone = newValue instanceof String && setComments((String) newValue, bInformWorld); break;
			case SHOWCOMMENT:	bDone = newValue instanceof Boolean && setShowComment((Boolean) newValue, bInformWorld); break;
			case DATE_CREATED:	bDone = newValue instanceof Date && setDateCreated((Date) newValue); break;
			default:			return false;
		}
		if (bDone)
			dispatchPropertyChange(prop, oldValue);
		return bDone;
	}

	@Override
	public String getValueAsString(IProperty prop) {
		BaseProperty propBase = prop.as(BaseProperty.class);
		if (propBase == null)
			return IPayload.super.getValueAsString(prop);
		switch (propBase) {
			case DATE_CREATED:	return getDateCreatedAsString();
			case DATE_MOD:		return getDateModifiedAsString();
			default: {
				Object value = getValue(prop);
				return value == null ? "" : value.toString();
			}
		}
	}

	@Override
	public IProperty.EditableState isPropertyEditable(IProperty prop, Object context) {
		BaseProperty propBase = prop.as(BaseProperty.class);
		if (propBase == null)
			return IPayload.super.isPropertyEditable(prop, context);
		switch (propBase) {
			case NAME:
			case COMMENT:
			case SHOWCOMMENT:	return getEditable();
			default:			return IProperty.EditableState.READ_ONLY;
		}
	}
}
