/*
 * Edits a unit-bearing measurement in a spinner whose text field steps the digit under the caret.
 * The value is read through the reset supplier and written through the set consumer. setValue, and
 * the arrow, wheel and undo handlers, go through setCurrentValue, which hands a changed value to
 * the consumer, stores it in the inner model and redraws the text. Typed text flows the other way,
 * from the editor's stateChanged through interpretValue back into setValue. The flags
 * m_hasTFFocus, m_loop and m_isInterpreting are shared by the spinner, the model and the editor,
 * and keep those two flows from feeding each other.
 */
package properties;

import app.appstate.RvAppState;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.JComponent;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import rv3D.NotNull;

import util.components.RvUtilComponent;
import util.components.TextFeatures;
import util.gen.RvUtil;
import util.images.RvUtilImage;
import util.logging.Rvlog;
import util.units.IRvUnit;
import util.units.Measurable;
import util.units.RvMeasurement;
import util.units.RvUtilUnits;
import util.units.Unitless;

import view.gen.IEventConsumer;

public class RvMeasureSpinner extends JSpinner
{
	/**
	 * Holds the measurement itself rather than a plain number. The step for next and previous
	 * values comes from the digit under the caret, not from a fixed step size.
	 */
	class SpinnerMeasureModel extends SpinnerNumberModel
	{
		/**
		 * m_currentValue is what the spinner shows. m_valueWhenFocused is the last value set while
		 * the text field lacked focus, and Escape or Ctrl+Z restores it.
		 */
		private RvMeasurement<IRvUnit>	m_valueWhenFocused, m_currentValue;

		@Override
		public RvMeasurement<IRvUnit> getValue()
		{
			// A missing value reads as zero in the measurable's current unit, so stepping from an
			// empty spinner still yields a unit-bearing value.
			if (m_currentValue != null)
				return m_currentValue;
			else
				return new RvMeasurement<IRvUnit>(m_eMable.getCurrent(), 0.0d);
		}

		@SuppressWarnings("unchecked")
		@Override
		public void setValue(Object elt)
		{
			RvMeasurement<IRvUnit> measurement = null;
			// Anything that is not a measurement, including null, clears the current value.
			if (elt instanceof RvMeasurement<?>)
				measurement = (RvMeasurement<IRvUnit>) elt;

			// Values set while the user is editing leave the undo baseline alone, so undo returns
			// to the value held before focus was gained.
			if (!m_hasTFFocus)
				m_valueWhenFocused = measurement;

			m_currentValue = measurement;
			fireStateChanged();
		}

		public RvMeasurement<IRvUnit> getValueWhenFocused()
		{
			return m_valueWhenFocused;
		}

		@Override
		public RvMeasurement<IRvUnit> getNextValue()
		{
			return getIncrementedValue(1.);
		}

		@Override
		public RvMeasurement<IRvUnit> getPreviousValue()
		{
			return getIncrementedValue(-1.);
		}

		private RvMeasurement<IRvUnit> getIncrementedValue(double clicks)
		{
			// Example: 12.5 mm with the caret on the tenths digit and clicks -1 gives 12.5 - 0.1 =
			// 12.4 mm, and the unit is kept.
			RvMeasurement<IRvUnit> v = getValue();
			return new RvMeasurement<>(v.getUnit(), v.doubleValue() + getCurrentMagFactor() * clicks);
		}
	}

	/**
	 * True while the editor text field has focus; only the focus listener sets and clears it.
	 */
	private boolean							m_hasTFFocus;
	private Measurable						m_eMable;
	private Supplier<RvMeasurement<IRvUnit>>	m_reset;
	private Consumer<RvMeasurement<IRvUnit>>	m_set;
	/**
	 * Set while the spinner changes the value itself (stepping or interpreting typed text), so
	 * that stateChanged and refresh ignore the text that this change rewrites.
	 */
	private boolean							m_loop;
	/**
	 * Set while typed text is being parsed. It stops updateText from overwriting that text and
	 * stops setCurrentValue from moving the selection while the user types.
	 */
	boolean									m_isInterpreting	= false;
	/**
	 * Kept in a final field so that the same instance is passed to observe and to unObserve.
	 */
	protected final Observer				m_observerForUnits;

	/**
	 * reset supplies the current value from the source and set receives values entered here;
	 * refreshSelf loads the first value without sending it back.
	 */
	public RvMeasureSpinner(@NotNull Measurable eMable, TextFeatures ftText, Supplier<RvMeasurement<IRvUnit>> reset, Consumer<RvMeasurement<IRvUnit>> set)
	{
		m_reset = reset;
		m_set = set;
		m_eMable = eMable;
		m_observerForUnits = this::onUnitsChanged;
		// Installing the model also replaces the editor, through createEditor, with a
		// MeasureEditor.
		setModel(new SpinnerMeasureModel());
		setEnabled(ftText.m_editable != IProperty.EditableState.READ_ONLY);
		MeasureEditor tf = getEditor();
		ftText.applyFeaturesTo(tf);
		refreshSelf();
		// Observation of the measurable's units follows the component hierarchy, so a spinner
		// removed from its window stops receiving unit updates.
		addAncestorListener(new AncestorListener()
		{
			@Override
			public void ancestorRemoved(AncestorEvent event)
			{
				RvUtilUnits.unObserve(m_observerForUnits, m_eMable);
			}

			@Override
			public void ancestorMoved(AncestorEvent event)
			{}

			@Override
			public void ancestorAdded(AncestorEvent event)
			{
				RvUtilUnits.observe(m_observerForUnits, m_eMable);
			}
		});
	}

	public void refreshSelf()
	{
		// Passes false, so reloading from the source never writes the same value back to it.
		setCurrentValue(m_reset.get(), false);
	}

	private void onUnitsChanged(Observable o, Object arg)
	{
		// A unit change reloads the value from the source and redraws it.
		refreshSelf();
	}

	@Override
	protected JComponent createEditor(SpinnerModel model)
	{
		return new MeasureEditor(this);
	}

	/**
	 * Returns the text field used by this spinner's editor: the DefaultEditor's text field, or the MeasureEditor
	 * itself.
	 *
	 * @return the JTextField in this spinner's editor, or null if the editor is of another kind
	 * @see #setEditor
	 */
	public JTextField getTextField()
	{
		JComponent editor = getEditor();
		if (editor instanceof JSpinner.DefaultEditor)
			return ((JSpinner.DefaultEditor) editor).getTextField();
		else if (editor instanceof MeasureEditor)
			return (MeasureEditor) editor;
		else
			return null;
	}

	/**
	 * Sets the value of this spinner if it is a measurement, dispatching it to the consumer when it differs from the
	 * current value. Other values are logged as errors and ignored.
	 *
	 * @param valueFromGUI
	 *            the new value for this spinner
	 * @see #getValue
	 * @see #addChangeListener
	 */
	@Override
	public void setValue(Object valueFromGUI)
	{
		if (valueFromGUI instanceof RvMeasurement<?>)
		{
			@SuppressWarnings("unchecked") RvMeasurement<IRvUnit> m = (RvMeasurement<IRvUnit>) valueFromGUI;
			setCurrentValue(m, true);
		}
		else
			Rvlog.logger.error("Unable to set Spinner value to '{}'", valueFromGUI);
	}

	public RvMeasurement<IRvUnit> getCurrentValue()
	{
		// Returns the model's raw value, which is null when nothing is set, unlike the model's
		// getValue, which substitutes zero.
		final SpinnerModel modelSuper = getModel();
		if (modelSuper instanceof SpinnerMeasureModel)
		{
			final SpinnerMeasureModel model = (SpinnerMeasureModel) modelSuper;
			return model.m_currentValue;
		}
		return null;
	}

	public void setCurrentValue(RvMeasurement<IRvUnit> newValue, boolean dispatch)
	{
		// Only a non-null value that differs from the current one reaches the consumer, so setting
		// the same value again causes no write.
		if (dispatch)
			if (newValue != null && !newValue.equals(getCurrentValue()))
				m_set.accept(newValue);

		super.setValue(newValue);
		if (isVisible())
		{
			// The caret's magnitude is read before updateText rewrites the text, so the same digit
			// can be selected again and repeated steps keep acting on one digit. During a parse
			// the selection stays where the user put it.
			int caretMagnitude = getEditor().getCurrentSelectionMag();
			getEditor().updateText();

			if (m_hasTFFocus && !m_isInterpreting)
				getEditor().selectDigitFromOrder(caretMagnitude, 1);
		}
	}

	/**
	 * Returns how much the next keypress increments or decrements the value depending on position of cursor. e.g. if
	 * the cursor points to the first digit after the point the increment is .1, and if it points to the third digit
	 * after the point the increment is .001
	 *
	 * @return the power of ten matching the digit under the cursor
	 */
	private double getCurrentMagFactor()
	{
		// Example: order -2 gives 1/100 = 0.01, order 0 gives 1 and order 1 gives 10.
		int iOrder = getEditor().getCurrentSelectionMag();
		double dBase;
		if (iOrder < 0)
			dBase = 1. / RvUtil.pow10(-iOrder);
		else
			dBase = RvUtil.pow10(iOrder);
		return dBase;
	}

	void increment(double clicks)
	{
		// clicks may be fractional: the wheel and the keys pass 0.1 with Ctrl and 10 with Shift,
		// scaling the step of the digit under the caret. m_loop stays set for the whole update,
		// and finally clears it even if the consumer throws.
		try
		{
			m_loop = true;
			SpinnerMeasureModel myModel = myModel();
			if (myModel != null)
				setValue(myModel.getIncrementedValue(clicks));
		}
		finally
		{
			m_loop = false;
		}
	}

	private SpinnerMeasureModel myModel()
	{
		final SpinnerModel model = getModel();
		if (model instanceof SpinnerMeasureModel)
			return (SpinnerMeasureModel) model;
		else
			return null;
	}

	@Override
	public MeasureEditor getEditor()
	{
		// Relies on createEditor having built a MeasureEditor.
		return (MeasureEditor) super.getEditor();
	}

	/**
	 * Serves as both the spinner's editor and its text field. It renders the value, parses typed
	 * text back, and handles focus, wheel and arrow keys.
	 */
	class MeasureEditor extends JTextField implements ChangeListener
	{
		private final JSpinner	m_spinner;
		/**
		 * Tracks whether the listeners are attached, so repeated enable calls never add them
		 * twice.
		 */
		boolean					m_bHasListeners	= false;

		public MeasureEditor(JSpinner spinner)
		{
			m_spinner = spinner;
			setOpaque(true);
			updateText();
			RvUtilComponent.addChangeListener(this, this);
		}

		// ///////////////////////////////////////////////////////
		// ENABLING/DISABLING
		// ///////////////////////////////////////////////////////
		@Override
		public void setEnabled(boolean enabled)
		{
			// Returns early only when both the enabled state and the listener state already match
			// the request.
			if (enabled == m_bHasListeners && enabled == isEnabled())
				return;
			super.setEnabled(enabled);
			if (enabled)
			{
				m_spinner.addChangeListener(this);
				addFocusListener(m_tfFocusListener);

				addMouseWheelListener(m_lsMouseWheel);
				addKeyListener(m_lsKeyboard);
			}
			else
			{
				m_spinner.removeChangeListener(this);
				removeFocusListener(m_tfFocusListener);
				removeMouseWheelListener(m_lsMouseWheel);
				removeKeyListener(m_lsKeyboard);
			}
			m_bHasListeners = enabled;
		}

		// ///////////////////////////////////////////////////////
		// TEXTFIELD RESET AND SETTINGS
		// ///////////////////////////////////////////////////////

		@Override
		public void stateChanged(ChangeEvent e)
		{
			// Only events raised by this field are parsed. Change events from the spinner, which
			// this field also listens to, are ignored here.
			boolean isEditorEvent = e.getSource() == this;

			// Nothing is parsed while the spinner writes its own value, while a parse is already
			// running, or while the field lacks focus, so text set by the program is not read back
			// as user input.
			if (m_loop || m_isInterpreting || !m_hasTFFocus || !isEditorEvent)
				return;
			try
			{
				// Both flags stay set until setValue returns, which keeps the updateText it
				// triggers from replacing what the user is typing.
				m_isInterpreting = m_loop = true;
				RvMeasurement<IRvUnit> measurement = interpretValue();
				setValue(measurement);
			}
			finally
			{
				m_loop = m_isInterpreting = false;
			}

		}

		private RvMeasurement<IRvUnit> interpretValue()
		{
			return RvMeasurement.toMeasurement(getText(), m_eMable);
		}

		private void updateText()
		{
			RvMeasurement<IRvUnit> uservalue = getCurrentValue();
			RvMeasurement<IRvUnit> realvalue = null;
			// m_reset is still null when this runs for the editor that the JSpinner constructor
			// builds before the fields are assigned.
			if (m_reset != null)
				realvalue = m_reset.get();

			// While focused, the order is one more than the caret's magnitude and at least 1, e.g.
			// 3 with the caret on the hundreds digit. Unfocused, it is 1.
			int iOrder = m_hasTFFocus ? Math.max(getEditor().getCurrentSelectionMag() + 1, 1) : 1;

			final String displayedText;
			if (uservalue == null)
				displayedText = getText();
			else
			{
				int minDecimals = determineNumberDecimals(uservalue, realvalue);
				displayedText = uservalue.prettyPrint(minDecimals, iOrder);
			}

			// The text is rewritten only when it differs and never during a parse, which avoids
			// needless document events and keeps the caret in place while typing.
			if (!displayedText.equals(this.getText()) && !m_isInterpreting)
				setText(displayedText);

			Color bgdColor = determineBackgroundColor(uservalue, realvalue);
			if (bgdColor != null)
				setBackground(bgdColor);
		}

		private int determineNumberDecimals(RvMeasurement<IRvUnit> uservalue, RvMeasurement<IRvUnit> realvalue)
		{
			// Integer and integer-percentage units get no decimals. Otherwise the count is the
			// measurable's decimals, raised while focused to the decimals already typed: with 2
			// configured and the text 1.2345, it is 4, so extra typed digits are not cut off.
			boolean bDecimals = (realvalue == null || //
					realvalue.getUnit() != Unitless.INTEGER && //
							realvalue.getUnit() != Unitless.PERCENTAGE_INT);

			if (!bDecimals)
				return 0;

			int numDecimals = (uservalue != null) ? m_eMable.getNumDecimals() : 0;
			return Math.max(numDecimals, m_hasTFFocus ? getEditor().getCurrentTextDecimals() : 0);
		}

		private Color determineBackgroundColor(RvMeasurement<IRvUnit> uservalue, RvMeasurement<IRvUnit> realvalue)
		{
			Color clr = RvUtilComponent.getUITextBackgroundColor();

			// Unfocused fields, and fields with no source value, get the plain background. While
			// focused, green marks a value matching the source and red one that does not; a null
			// value or a different unit is red.
			if (!m_hasTFFocus || realvalue == null)
				return clr;
			else if (uservalue != null && uservalue.getUnit() == realvalue.getUnit())
			{
				// For integer percentages, equal integer parts are green, and so is any value from
				// 0 to 100; 150 against 100 is red.
				if (realvalue.getUnit() == Unitless.PERCENTAGE_INT)
					//100 and 100.4 -> green
				{
					if (uservalue.getQuantity().intValue() == realvalue.getQuantity().intValue())
						return RvUtilComponent.highlight(clr, RvUtilImage.CHANNEL.GREEN);
					else if (uservalue.getQuantity().intValue() >= 0 && uservalue.getQuantity().intValue() <= 100)
						return RvUtilComponent.highlight(clr, RvUtilImage.CHANNEL.GREEN);
					else
						return RvUtilComponent.highlight(clr, RvUtilImage.CHANNEL.RED);
				}
				else if (!uservalue.equals(realvalue, getCurrentMagFactor() / 2.))
					return RvUtilComponent.highlight(clr, RvUtilImage.CHANNEL.RED);
				else
					return RvUtilComponent.highlight(clr, RvUtilImage.CHANNEL.GREEN);
			}
			else
				return RvUtilComponent.highlight(clr, RvUtilImage.CHANNEL.RED);
		}

		// ///////////////////////////////////////////////////////////////////////////
		// FOCUS, WHEEL AND KEYBOARD LISTENING
		// ///////////////////////////////////////////////////////////////////////////
		private FocusListener m_tfFocusListener = new FocusListener()
		{
			@Override
			public void focusLost(FocusEvent e)
			{
				// Focus is cleared before the reload below, so the reloaded source value also
				// becomes the new undo baseline.
				m_hasTFFocus = false;

				// While focused, the wheel listener also sits on the window, so turning the wheel
				// anywhere in the window steps the value.
				Component window = SwingUtilities.getWindowAncestor(e.getComponent());
				if (window != null)
					window.removeMouseWheelListener(m_lsMouseWheel);

				RvAppState.maybeCurrent()
						.ifPresent(as -> as.removeConsumer(ec));

				// Shows the source's value in place of whatever was typed; it is sent on only if
				// it differs from the spinner's value.
				setValue(m_reset.get());
			}

			@Override
			public void focusGained(FocusEvent e)
			{
				m_hasTFFocus = true;

				Component window = SwingUtilities.getWindowAncestor(e.getComponent());
				if (window != null)
					window.addMouseWheelListener(m_lsMouseWheel);

				// The pushed consumer claims keyboard events in the app state while the field has
				// focus; focusLost removes it again.
				RvAppState.maybeCurrent()
						.ifPresent(as -> as.pushConsumer(ec));
			}
		};

		/**
		 * Claims key events while the field is focused and does not let focus be taken away.
		 */
		private IEventConsumer ec = new IEventConsumer.KeyboardOnly()
		{
			@Override
			public boolean consumeKeyEvent(KeyEvent e)
			{
				return m_hasTFFocus;
			}

			@Override
			public boolean allowStealFocus()
			{
				return false;
			}

		};

		private MouseWheelListener m_lsMouseWheel = new MouseWheelListener()
		{
			@Override
			public void mouseWheelMoved(MouseWheelEvent e)
			{
				if (!m_hasTFFocus)
					return;

				// The rotation is negated, so turning the wheel away from the user (negative
				// rotation) raises the value. Ctrl divides the step by ten and Shift multiplies
				// it: one notch away with Ctrl on the tenths digit adds 0.01.
				double increment = e.getWheelRotation();
				if (e.isControlDown())
					increment /= 10.;
				if (e.isShiftDown())
					increment *= 10.;

				increment(-increment);
				e.consume();
			}
		};
		private KeyListener m_lsKeyboard = new KeyListener()
		{

			@Override
			public void keyTyped(KeyEvent e)
			{
				handleKeys(e);
			}

			@Override
			public void keyPressed(KeyEvent e)
			{
				handleKeys(e);
			}

			@Override
			public void keyReleased(KeyEvent e)
			{
				handleKeys(e);
			}

			// Each key can arrive as pressed, typed and released, so each action is tied to one
			// phase: arrows step on press but are consumed in every phase they show up in, while
			// undo and focus moves act on release.
			private void handleKeys(KeyEvent e)
			{
				int keyCode = e.getKeyCode();

				final boolean isUp = keyCode == KeyEvent.VK_UP;
				final boolean isDown = keyCode == KeyEvent.VK_DOWN;
				final boolean doConsume = isDown || isUp;
				double increment = isDown ? -1 : 1;

				if (e.isControlDown())
					increment /= 10.;
				if (e.isShiftDown())
					increment *= 10.;

				int eventId = e.getID();
				final boolean doUpdate = eventId == KeyEvent.KEY_PRESSED;
				final boolean isEscape = keyCode == KeyEvent.VK_ESCAPE;
				final boolean isCtrlZ = keyCode == KeyEvent.VK_Z && e.isControlDown();
				// Escape or Ctrl+Z restores the value held before focus was gained and sends it to
				// the source.
				final boolean isUndo = (isEscape || isCtrlZ) && eventId == KeyEvent.KEY_RELEASED;

				final boolean doValidate = keyCode == KeyEvent.VK_ENTER || keyCode == KeyEvent.VK_TAB;
				final boolean doTransferFocus = eventId == KeyEvent.KEY_RELEASED && doValidate;
				final boolean transferFocusBack = keyCode == KeyEvent.VK_TAB && e.isShiftDown();

				// Escape then hands focus to the parent, which runs focusLost and reloads the
				// source value.
				final boolean doLoseFocus = eventId == KeyEvent.KEY_RELEASED && isEscape;

				if (doConsume)
				{
					e.consume();
					if (doUpdate)
						RvMeasureSpinner.this.increment(increment);
				}

				if (isUndo)
					setValue(myModel().getValueWhenFocused());

				// Enter and Tab move focus on release, and Shift+Tab moves it backwards; the
				// resulting focus loss reloads the source value.
				if (doTransferFocus)
				{
					if (transferFocusBack)
						transferFocusBackward();
					else
						transferFocus();
				}

				if (doLoseFocus)
					getParent().requestFocusInWindow();
			}
		};

		public void selectDigitsOnly()
		{
			// Selects the leading run of digits, '.', ',' and '-' (e.g. "-12.5" in "-12.5 mm"),
			// leaving the caret at the start.
			String currentText = getText();
			int i;
			for (i = 0; i < currentText.length(); ++i)
			{
				char c = currentText.charAt(i);
				if (!Character.isDigit(c) && c != '.' && c != ',' && c != '-')
					break;
			}
			setCaretPosition(i);
			moveCaretPosition(0);
		}

		/**
		 * Selects the digit of the given order of magnitude relative to the decimal separator.
		 *
		 * @param iOrder
		 *            order of magnitude of the digit to select, negative for digits after the separator
		 * @param iLen
		 *            length that should be selected
		 */
		public void selectDigitFromOrder(int iOrder, int iLen)
		{
			String currentText = getText();
			int pivot = getPivot(currentText);
			int position = pivot;

			// For "123.45": order 0 selects '3', order 1 selects '2' and order -1 selects '4'.
			// Left of the separator, each digit passed lowers the order until it drops below zero;
			// right of it, each digit raises the order until it reaches zero.
			if (iOrder >= 0)
				for (; iOrder >= 0 && position >= 1; --position)
				{
					char c = currentText.charAt(position - 1);
					if (Character.isDigit(c))
						--iOrder;
				}
			else
				for (; iOrder < 0 && position < currentText.length() - 1; ++position)
				{
					char c = currentText.charAt(position + 1);
					if (Character.isDigit(c))
						++iOrder;
				}

			// Keeps the selection inside the text when the order runs past the last digit.
			if (position + iLen >= currentText.length())
				position = currentText.length() - iLen;

			setCaretPosition(position + iLen);
			moveCaretPosition(position);

		}

		public int getCurrentTextDecimals()
		{
			// Counts the unbroken digits after the separator: 3 for "12.340 mm", and 0 when there
			// is no separator.
			String currentText = getText();
			int idx = getPivot(currentText) + 1;
			int start = idx;

			for (; idx < currentText.length(); ++idx)
				if (!Character.isDigit(currentText.charAt(idx)))
					break;

			return idx - start;
		}

		public int getCurrentSelectionMag()
		{
			// Works the reverse of selectDigitFromOrder, from the selection start. For "123.45",
			// start 0 gives 2, start 2 gives 0, and both start 3 (on the separator) and start 4
			// give -1. For "42", start 0 gives 1 and the caret at the end gives -1.
			String currentText = getText();
			int pivot = getPivot(currentText);
			int selStart = getSelectionStart();

			int selectedMagnitude = 0;
			int position = pivot;

			if (selStart <= pivot)
			{
				selectedMagnitude = -1;
				while (position > 0 && position > selStart)
				{
					--position;
					if (Character.isDigit(currentText.charAt(position)))
						++selectedMagnitude;
				}
			}
			else
				while (position < currentText.length() - 1 && position < selStart)
				{
					++position;
					if (Character.isDigit(currentText.charAt(position)))
						--selectedMagnitude;
				}

			return selectedMagnitude;
		}
	}

	/**
	 * Returns the first index of the decimal separator. If none exists it returns the length of the text which is
	 * where it is assumed to be.
	 *
	 * @param sText
	 *            the text to search
	 * @return the index of the decimal separator
	 */
	private static int getPivot(String sText)
	{
		// The separator follows the locale used for units, not the default locale.
		Locale locale = RvUtilUnits.getLocaleUnits();
		DecimalFormatSymbols dfs = DecimalFormatSymbols.getInstance(locale);
		int iPivot = sText.indexOf(dfs.getDecimalSeparator());

		return iPivot == -1 ? sText.length() : iPivot;
	}

	public void refresh()
	{
		// Reloads from the source only when no change made by the spinner is running and the user
		// is not editing, so an outside refresh never overwrites what is being typed. The text is
		// redrawn whenever the spinner is visible.
		if (!m_loop && !m_hasTFFocus)
			refreshSelf();
		if (isVisible())
			getEditor().updateText();
	}

	public void selectDigitsOnly()
	{
		getEditor().selectDigitsOnly();
	}
}
