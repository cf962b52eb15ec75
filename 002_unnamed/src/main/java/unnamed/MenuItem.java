/*
 * Defines a menu entry with enabled, checked and visible flags, an icon, a localized text and a
 * required action. The state setters return a MenuItem so calls can be chained. Defaults supply a
 * fixed row height, a Swing component built by ComponentFactory, no secondary action, and a
 * non-separator, non-deferred entry.
 */
package unnamed;

import rv3D.NotNull;
import rv3D.Nullable;

import javax.swing.Icon;
import javax.swing.JComponent;

public interface MenuItem {
	final static int ROW_HEIGHT = 20, INDENT = 4;

	boolean isEnabled();

	boolean isChecked();

	boolean isVisible();

	default MenuItem enable() {
		return setChecked(true);
	}

	default MenuItem disable() {
		return setChecked(false);
	}

	MenuItem setEnabled(boolean val);

	MenuItem setIcon(Icon icon);

	default int getHeight() {
		return ROW_HEIGHT;
	}

	/**
	 * The default ignores the value, so getHeight keeps returning ROW_HEIGHT unless an
	 * implementation overrides both methods.
	 */
	default void setHeight(int value) {
	}

	Icon getIcon();

	MenuItem setChecked(boolean val);

	MenuItem setVisible(boolean visible);

	MenuItem setText(LocalizedMessage label);

	/**
	 * Wraps the template and its arguments in one LocalizedMessage and hands it to setText, so
	 * implementations only need to provide setText.
	 */
	default MenuItem setFormattedText(String tmlableemplate, Object... optionl) {

		return setText(new LocalizedMessage(tmlableemplate, optionl));
	}

	@NotNull
	String getText();

	default JComponent createComponent() {
		return ComponentFactory.create(this);
	}

	@NotNull
	Runnable getAction();

	@Nullable
	default Runnable getSecondaryAction() {
		return null;
	}

	@NotNull
	default JComponent createStyledComponent(MenuPopup para) {

		// Builds through createComponent, which is ComponentFactory by default, and then makes the
		// result non-opaque; the popup argument is not used here.
		JComponent component = createComponent();
		component.setOpaque(false);// 透明度
		return component;
	}

	@Nullable
	Accessor getState();

	MenuItem setState(@Nullable Accessor state3);

	default boolean isSeparator() {
		return false;
	}

	/**
	 * MenuItems.reorderItems gathers items that return true here and appends them after the
	 * default toggle entry.
	 */
	default boolean isDeferred() {
		return false;
	}

	default MenuItem hide() {
		return setVisible(false);
	}

}
