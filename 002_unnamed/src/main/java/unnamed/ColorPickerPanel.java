package unnamed;

import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;
import org.apache.commons.lang3.StringUtils;

import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.embed.swing.JFXPanel;
import javafx.event.ActionEvent;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.Tooltip;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.stage.PopupWindow;
import javafx.stage.Window;

public class ColorPickerPanel extends JFXPanel
{

	private static final long serialVersionUID = 1L;
	private static final int WIDTH = 72;
	private static final int HEIGHT = 26;
	private static final int PADDING = 4;

	private ColorPicker value;
	private boolean openedPopup = false;
	private final ArrayList<ActionListener> actionListeners = new ArrayList<>();

	private static int state;
	private static final String[] strings;

	static
	{
		final String[] decoded = new String[6];
		int count = 0;
		setState(0);
		String packed = "";
		int packedLength = "".length();
		char partLength = '\u000b';
		int pos = -1;
		int key = 40;
		boolean lastPart = false;

		// decodes the packed string table, the second packed string with another key
		while (true)
		{
			pos++;
			final char[] chars = packed.substring(pos, pos + partLength).toCharArray();
			int index = 0;

			do
			{
				final int mask;

				switch (index % 7)
				{
					case 0:
						mask = 5;
						break;
					case 1:
						mask = 3;
						break;
					case 2:
						mask = 56;
						break;
					case 3:
						mask = 110;
						break;
					case 4:
						mask = 44;
						break;
					case 5:
						mask = 109;
						break;
					default:
						mask = 23;
						break;
				}

				chars[index] = (char) (chars[index] ^ (key ^ mask));
				index++;
			}
			while (index < chars.length);

			decoded[count++] = new String(chars).intern();

			if ((pos += partLength) < packedLength)
			{
				partLength = packed.charAt(pos);
				continue;
			}

			if (lastPart)
				break;

			packed = "";
			packedLength = "".length();
			partLength = '\u0011';
			pos = -1;
			key = 4;
			lastPart = true;
		}

		strings = decoded;
	}

	public ColorPickerPanel()
	{
		buildUi();
	}

	@Override
	public void setEnabled(final boolean b)
	{
		super.setEnabled(b);
		this.value.setDisable(!b);

		if (!this.value.isDisable())
			this.value.setMinSize(WIDTH - PADDING, HEIGHT - PADDING);
		else
			this.value.setMinSize(-1, -1);
	}

	@Override
	public void setToolTipText(final String text)
	{
		super.setToolTipText(text);

		Tooltip tooltip = null;

		if (!StringUtils.isEmpty(text))
			tooltip = new Tooltip(text);

		this.value.setTooltip(tooltip);
	}

	private void buildUi()
	{
		final Group group = new Group();
		final Scene scene = new Scene(group);
		scene.getStylesheets().add(strings[3]);

		this.value = new ColorPicker(Color.BURLYWOOD);
		this.value.setMinSize(WIDTH - PADDING, HEIGHT - PADDING);
		this.value.setOpacity(1);
		refreshStyle();
		this.value.showingProperty().addListener(this::onShowingChanged);
		this.value.layout();

		setEnabled(isEnabled());
		setVisible(isEnabled());
		setToolTipText(getToolTipText());

		group.getChildren().add(this.value);
		this.value.setOnAction(this::fireAction);

		Platform.runLater(() -> setScene(scene));
	}

	private void onShowingChanged(final ObservableValue<? extends Boolean> observable, final Boolean oldValue, final Boolean newValue)
	{
		if (Boolean.TRUE.equals(newValue))
		{
			PopupWindow window = findPopupWindow();

			if (window == null)
				return;

			final Scene scene = window.getScene();
			final Node parent = scene.getRoot().getChildrenUnmodifiable().get(0);

			// saturates the swatch colors the first time the popup is shown
			parent.lookupAll(strings[0]).stream().forEach(node -> {
				final int key = getKey();
				final Color color = (Color) ((Rectangle) node).getFill();

				if (!openedPopup)
				{
					((Rectangle) node).setFill(color.saturate());

					if (key != 0)
						return;
				}

				((Rectangle) node).setFill(color);
			});

			openedPopup = true;
		}
	}

	private void refreshStyle()
	{
		final Color color = this.value.getValue();
		final String style = strings[1] + toRgbaString(color) + "";
		this.value.setStyle(style);
		this.value.layout();
	}

	private void fireAction(final ActionEvent event)
	{
		final int key = getKey();
		final java.awt.event.ActionEvent e = new java.awt.event.ActionEvent(this, 0, strings[2]);
		final Iterator<ActionListener> iterator = this.actionListeners.iterator();

		// with a zero key the first listener is taken before hasNext is checked
		boolean checkNext = key != 0;

		while (!checkNext || iterator.hasNext())
		{
			iterator.next().actionPerformed(e);
			checkNext = true;
		}

		refreshStyle();
	}

	public static String toRgbString(final Color color)
	{
		return String.format(strings[5], (int) (color.getRed() * 255), (int) (color.getGreen() * 255), (int) (color.getBlue() * 255));
	}

	public static String toRgbaString(final Color color)
	{
		return String.format(strings[4], (int) (color.getRed() * 255), (int) (color.getGreen() * 255), (int) (color.getBlue() * 255),
				(int) (color.getOpacity() * 255));
	}

	public void addActionListener(final ActionListener listener)
	{
		this.actionListeners.add(listener);
	}

	public void removeActionListener(final ActionListener listener)
	{
		this.actionListeners.remove(listener);
	}

	public java.awt.Color getAwtColor()
	{
		final Color fxColor = this.value.getValue();
		final float r = (float) fxColor.getRed();
		final float g = (float) fxColor.getGreen();
		final float b = (float) fxColor.getBlue();
		final float a = (float) fxColor.getOpacity();
		final java.awt.Color awtColor = new java.awt.Color(r, g, b, a);

		return awtColor;
	}

	public void setAwtColor(final java.awt.Color swingColor)
	{
		if (swingColor == null)
			return;

		final double r = swingColor.getRed() / 255.0;
		final double g = swingColor.getGreen() / 255.0;
		final double b = swingColor.getBlue() / 255.0;
		final double a = swingColor.getAlpha() / 255.0;
		final Color fxColor = new Color(r, g, b, a);

		Platform.runLater(() ->
		{
			this.value.setValue(fxColor);
			refreshStyle();
		});
	}

	private PopupWindow findPopupWindow()
	{
		final int currentState = getState();
		final Iterator<Window> iterator = Window.getWindows().iterator();

		// with a nonzero state the first window is taken before hasNext is checked
		boolean checkNext = currentState == 0;

		while (!checkNext || iterator.hasNext())
		{
			final Window w = iterator.next();

			if (w instanceof PopupWindow)
				return ((PopupWindow) w);

			checkNext = true;
		}

		return null;
	}

	public static void setState(int state)
	{
		ColorPickerPanel.state = state;
	}

	public static int getState()
	{
		return state;
	}

	public static int getKey()
	{
		if (getState() == 0)
			return 37;

		return 0;
	}
}
