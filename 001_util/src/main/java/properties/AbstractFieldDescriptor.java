package properties;

import java.util.List;
import java.util.Objects;

import rv3D.NotNull;
import rv3D.Nullable;

import util.RvTranslation;

/* sert à générer une property du tableau de propriétés */

public abstract class AbstractFieldDescriptor implements IFieldDescriptor
{
	/*------------------------------------------------------------------*\
	 |*							Constructeurs						*|
	 \*------------------------------------------------------------------*/

	/**
	 * Crée une propriété sans contraintes.
	 * 
	 * @param caption
	 *            Le label de la propriété.
	 * @param prop
	 *            le type de la propriété.
	 * @param provider
	 *            La source de la propriété.
	 */
	public AbstractFieldDescriptor( RvTranslation caption, IProperty prop, IRvPropertyProvider provider )
	{
		// A descriptor built this way has no constraints.
		this( caption, prop, provider, null );
	}

	public AbstractFieldDescriptor( RvTranslation caption, IProperty eProp, @NotNull IRvPropertyProvider provider, RvConstraints migConstraints )
	{
		// A null caption becomes an empty translation, so getCaption never returns null.
		m_caption = caption != null ? caption : new RvTranslation();
		m_property = eProp;
		// The provider is checked at construction, so a missing provider fails here rather than
		// later in getEditable.
		m_provider = Objects.requireNonNull( provider, "Cannot create a descriptor with a null provider!" );
		m_constraints = migConstraints;
	}

	@Override
	public int id()
	{
		// The base class has no type id; subclasses that need one override this.
		return -1;
	}

	@Override
	public IProperty getProperty()
	{
		return m_property;
	}

	@Override
	public IRvPropertyProvider getProvider()
	{
		return m_provider;
	}

	@Override
	public RvConstraints getConstraints()
	{
		return m_constraints;
	}

	/**
	 * Retourne le type de la propriété.
	 * 
	 * @return {@link TypeField}
	 */
	public TypeField getType()
	{
		// This throws when the property given at construction was null, because the property is
		// not checked.
		return m_property.getTypeField();
	}

	/**
	 * Retourne le {@link RvTranslation} de la propriété.
	 * 
	 * @return {@link RvTranslation}.
	 */
	public RvTranslation getCaption()
	{
		return m_caption;
	}

	/**
	 * Retourne la clé {@link RvTranslation} de la description de la propriété.
	 * 
	 * @return {@link RvTranslation}.
	 */
	public RvTranslation getTooltipKey()
	{
		return RvTranslation.getTooltipKey( m_caption );
	}

	/**
	 * Retourne l'état d'éditabilité de la propriété.
	 * 
	 * @return {@link IProperty.EditableState}.
	 */
	public IProperty.EditableState getEditable()
	{
		return getProvider().isPropertyEditable( getProperty(), null );
	}

	/** Le libellé de la propriété */
	protected final RvTranslation m_caption;

	/** Le type de la propriété */
	@NotNull
	protected final IProperty m_property;

	/** La source de la propriété */
	@NotNull
	protected final IRvPropertyProvider m_provider;

	/**
	 * Null means the property has no constraints.
	 */
	@Nullable
	protected final RvConstraints m_constraints;

	/** liste facultative pour combobox */
	protected List<Object> m_listMenu;
}
