package util.components.popup;

import java.awt.event.MouseEvent;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.Icon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JMenuItem;

import rv3D.NotNull;
import rv3D.Nullable;

import util.RvTranslation;
import util.components.RvIconHelper;

/**
 * Item toggle du popup.
 *
 */
public class Toggle extends RvPopupMenuItems.Inactive {

	/** on alerte le monde entier si on le change (double flèche... ) */
	@Nullable private Consumer<Boolean> m_boolGobbler;
	
	/** la valeur est mise à jour automatiquement par le GUI. */
	@Nullable private Supplier<Boolean> m_boolGiver;
	
	/**
	 * Item du menu qui est couplé à une variable du logiciel.
	 * <p>
	 * Sera rendu par défaut par un JMenuItem :
	 * <br>
	 * titre différent selon l'état.
	 * Icon default ou null.
	 * </p>
	 */
	public Toggle(@NotNull RvTranslation textWhenTrue, @NotNull RvTranslation textWhenFalse) {
		// The false-state text is stored as the base title. The true-state text is kept apart and
		// chosen in getTitleTranslated.
		super(textWhenFalse, (Icon)null);
		m_textWhenTrue = textWhenTrue;
	}
	/**
	 * texte traduit sans MessageFormat.
	 */
	private RvTranslation m_textWhenTrue;
	
	/**
	 * {@inheritDoc}
	 * <p>
	 * Du texte spécial est utilisé selon l'état.
	 * <p>
	 */
	@Override
	@NotNull
	public String getTitleTranslated() {
		// Without a state provider, the value is always false, so the false text is shown.
		if (getCurrentValue() == false) {
			// le non et le ok.
			return super.getTitleTranslated();
		}
		
		return m_textWhenTrue.toString();
	}
	
	/**
	 * Enregistre l'action effectuée lors d'un click.
	 * 
	 * @param whatToDo
	 * 		Consumer qui attend la valeur à mettre
	 * @return cet item
	 */
	public Toggle setActionWhenToggled(@Nullable Consumer<Boolean> whatToDo) {
		m_boolGobbler = whatToDo;
		return this;
	}
	/**
	 * Enregistre l'action de recupération de l'état courant.
	 * 
	 * @param whatToDo
	 * 		Supplier qui communique la valeur au rendu
	 * @return cet item
	 */
	public Toggle setStateProvider(@Nullable Supplier<Boolean> whatToDo) {
		m_boolGiver = whatToDo;
		return this;
	}
	
	/**
	 * Création d'un composant
	 */
	@Override
	@NotNull
	public JComponent render() {
		return m_eCheckType.render(this);
	}
	
	/** {@link ToggleType} par défaut */
	@NotNull
	private ToggleType m_eCheckType = Types.ICON;
	
	/**
	 * Choix du type de toggle.
	 * 
	 * @param eType
	 * 			{@link ToggleType}
	 *
	 * @return l'objet courant
	 */
	public Toggle setCheckType(ToggleType eType) {
		// Null is rejected here, so render() always has a type to delegate to.
		m_eCheckType = Objects.requireNonNull(eType);
		return this;
	}
	
	/** Contenu du toggle (värdet) */
	private boolean getCurrentValue() {
		if (m_boolGiver != null) {
			// The supplier must not return null, because unboxing it would throw a
			// NullPointerException.
			return m_boolGiver.get().booleanValue();
		}
		return false;
	}
	
	/** Composant UI qui rend un toggle */
	private final class NoCBMenuItem extends JMenuItem {
		
		/** Rend des icones à gauche */
		private NoCBMenuItem() {
			update();
		}
		
		/** Rafraichissement de l'info du gui */
		private void update() {
			setIcon(Toggle.this.getIcon());
			setText(getTitleTranslated());
			// on indique quand c'est selected
			setSelected(getCurrentValue()); // on peut rajouter un checkBox ou un autre indicateur de sélection au besoin
		}
		
		/** Intercepte l'évènement souris si click unique gauche */
		@Override
		protected void processMouseEvent(MouseEvent e) {
			// A single left press toggles the value right away and refreshes the item. Its release
			// is swallowed so the standard menu item click handling never fires. All other mouse
			// events go through the normal handling.
			if ((e.getID() == MouseEvent.MOUSE_PRESSED) && (e.getClickCount() == 1) && (e.getButton() == MouseEvent.BUTTON1)) {
				// c'est l'inverse de la valeur actuelle
				boolean value = ! getCurrentValue();
				// le consumer attend la nouvelle valeur
				if (m_boolGobbler != null) {
					m_boolGobbler.accept(Boolean.valueOf(value));
				}
				// on met à jour l'item
				update();
			}
			else if (e.getID() == MouseEvent.MOUSE_RELEASED) {
				// c'est fait
			}
			else {
				super.processMouseEvent(e);
			}
		}
	}
	
	/** Composant qui rend un toggle sous la forme d'un checkbox */
	private final class CheckBoxMenuItem extends JCheckBoxMenuItem {
		
		/**  Rend une checkBox */
		private CheckBoxMenuItem() {
			update();
		}
		
		/** Rafraichissement de l'info du gui */
		private void update() {
			setText(getTitleTranslated());
			// on indique quand c'est selected
			setSelected(getCurrentValue()); // le checkBox ou un autre indicateur de sélection au besoin
		}
		
		/** Intercepte l'évènement souris si click unique gauche */
		@Override
		protected void processMouseEvent(MouseEvent e) {
			if ((e.getID() == MouseEvent.MOUSE_PRESSED) && (e.getClickCount() == 1) && (e.getButton() == MouseEvent.BUTTON1)) {
				// c'est l'inverse de la valeur actuelle
				boolean value = ! getCurrentValue();
				// le consumer attend la nouvelle valeur
				if (m_boolGobbler != null) {
					m_boolGobbler.accept(Boolean.valueOf(value));
				}
				// on met à jour l'item
				update();
			}
			else if (e.getID() == MouseEvent.MOUSE_RELEASED) {
				// c'est fait
			}
			else {
				super.processMouseEvent(e);
			}
		}
	}
	
	/** Composant qui rend un toggle sous la forme d'une icone */
	private final class CheckBoxIconMenuItem extends JMenuItem {
		private final Icon m_iconON;
		private final Icon m_iconOFF;
		
		/**
		 * These are shared 10-pixel icons for the checked and unchecked state, loaded when the
		 * class is initialised.
		 */
		private static final Icon ON  = RvIconHelper.setImageIcon("icons/dialogues/", "check_ok_small", 10);
		private static final Icon OFF = RvIconHelper.setImageIcon("icons/dialogues/", "check_cancel_small", 10);
		
		/** Rend des icones 10x10 à gauche */
		private CheckBoxIconMenuItem() {
			this(ON, OFF);
		}
		
		private CheckBoxIconMenuItem(final Icon on, final Icon off) {
			m_iconON = on;
			m_iconOFF = off;
			
			update();
		}
		
		/** Rafraichissement de l'info du gui */
		private void update() {
			setText(getTitleTranslated());
			// on indique quand c'est selected
			setSelected(getCurrentValue());
			// The icon, not the selection mark, shows the state: ON when true and OFF when false.
			setIcon(createIcon(getCurrentValue()));
		}
		
		/** Intercepte l'évènement souris si click unique gauche */
		@Override
		protected void processMouseEvent(MouseEvent e) {
			if ((e.getID() == MouseEvent.MOUSE_PRESSED) && (e.getClickCount() == 1) && (e.getButton() == MouseEvent.BUTTON1)) {
				// c'est l'inverse de la valeur actuelle
				boolean value = ! getCurrentValue();
				// le consumer attend la nouvelle valeur
				if (m_boolGobbler != null) {
					m_boolGobbler.accept(Boolean.valueOf(value));
				}
				// on met à jour l'item
				update();
			}
			else if (e.getID() == MouseEvent.MOUSE_RELEASED) {
				// c'est fait
			}
			else {
				super.processMouseEvent(e);
			}
		}
		
		protected Icon createIcon(boolean checked) {
			return checked ? m_iconON : m_iconOFF ;
		}
	}
	
	public static enum Types implements ToggleType {
		
		NONE,
		ICON,
		DEFAULT;

		@Override
		public JComponent render(Toggle t) {
			JMenuItem item;

			switch (this) {
				case NONE: 
					item = t.new NoCBMenuItem();
					break;
				case ICON: 
					item = t.new CheckBoxIconMenuItem();
					break;
				// DEFAULT, and any other constant, renders as a real check box menu item.
				default: 
					item = t.new CheckBoxMenuItem();
				 break;
			}
			
			return item;
		}
	}
	
	@FunctionalInterface
	public static interface ToggleType {
		public JComponent render(Toggle toggle);
		
		static ToggleType create(final Icon less, final Icon more) {
			// This is a custom icon type; the first icon is used when the value is true and the
			// second when it is false.
			return t -> t.new CheckBoxIconMenuItem(less, more);
		}
	}
	
	public static Toggle createToggle(	final RvTranslation textWhenTrue,
										final RvTranslation textWhenFalse,
										@Nullable final Consumer<Boolean> whatToDoWhenToggled,
										@Nullable final Supplier<Boolean> howToGet)
	{
		// Both callbacks may be null: a null supplier reads as false, and a null consumer makes
		// clicks only refresh the item.
		return new Toggle(textWhenTrue, textWhenFalse)
			.setActionWhenToggled(whatToDoWhenToggled)
			.setStateProvider(howToGet);
	}
}
