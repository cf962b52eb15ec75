/*
 * Builds a Swing settings panel with three bordered sections. The first holds a colour pair with a
 * two-colour toggle and a swap button. The second is a primary group (size, offset and an enabled
 * flag, plus a preset combo), and the third a secondary group (rate, count and length, plus a
 * preset combo). Colour changes go straight to the colour state obtained from AppPaths. Each
 * numeric control instead funnels through one setter per value, which mirrors the value into
 * colorState and the editable preset, then reselects the combo, pushes to the AppContext or moves
 * the slider depending on the UpdateSource. A single updating flag makes those setters
 * non-reentrant, so the events fired by programmatic slider and combo changes stop after one hop.
 */
package unnamed;

import rv3D.NotNull;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.List;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.colorchooser.ColorSelectionModel;
import javax.swing.colorchooser.DefaultColorSelectionModel;

import net.miginfocom.swing.MigLayout;

public class ToolSettingsPanel extends JPanel{ 
	private static final long serialVersionUID = -6616527905946889856L;
	/**
	 * The context the controls read their starting values from and write changes to; taken from
	 * the WindowController once in the constructor.
	 */
	private AppContext context;

	/**
	 * Panel-local mirror of the current values: every setter writes here first, whatever the
	 * update source, and each preset combo stores its starting selection here.
	 */
	private ColorState colorState=new ColorState();

	/**
	 * These preset objects are edited in place by the setters and are also the first entries of
	 * the combo lists, so the combos hold the very objects being edited.
	 */
	private Preset primaryPreset=new RenderSettings();
	private SecondaryPreset secondaryPreset=new RenderPreset();


	// guards against re-entrant updates between the sliders, combo boxes and the context
	@Deprecated private boolean updating=true;
	
	private JSlider offsetSlider, sizeSlider,countSlider,rateSlider,lengthSlider;

	private JCheckBox enabledBox;
	private JComboBox<Preset> primaryCombo;
	private JComboBox<SecondaryPreset> secondaryCombo;

	/**
	 * MAX_RATE, DEFAULT_COUNT and DEFAULT_LENGTH serve as the upper ends of the rate, count and
	 * length sliders.
	 */
	public static final int DEFAULT_SIZE=50,MAX_RATE=20, DEFAULT_COUNT = 50, DEFAULT_LENGTH=50;
	public static final double DEFAULT_RATIO =.2;

	public static final Color PRIMARY_COLOR =new Color(0,102,255),SECONDARY_COLOR =Color.WHITE;

	/**
	 * Shared by the colour buttons; the initial PRIMARY_COLOR and SECONDARY_COLOR are overwritten
	 * by loadColors with the stored colours before the panel is shown.
	 */
	private final ColorSelectionModel primaryColorModel=new DefaultColorSelectionModel(PRIMARY_COLOR),
		secondaryColorModel=new DefaultColorSelectionModel(SECONDARY_COLOR);

	/**
	 * Model of the two-colour checkbox; when it is off, the secondary colour is ignored and the
	 * primary colour is stored in both slots.
	 */
	private final JToggleButton.ToggleButtonModel twoColorModel=new JToggleButton.ToggleButtonModel();

	/**
	 * Order matters. loadColors runs before the colour panel is built, so its enable runnable sees
	 * the loaded toggle state, and the panels exist before loadSettings drives their controls. The
	 * colour listeners are added last, so loading the stored colours does not write them straight
	 * back.
	 */
	public ToolSettingsPanel(WindowController context){
		this.context=context.getContext();

		setLayout(new ComponentSpec().layout(lookupStrings[19]).columns(lookupStrings[3]).rows(lookupStrings[42]).build());

		loadColors();
		add(createColorPanel());
		add(createPrimaryPanel());
		add(createSecondaryPanel());

		loadSettings();

		primaryColorModel.addChangeListener(e->applyColorSelection());
		secondaryColorModel.addChangeListener(e->applyColorSelection());
		twoColorModel.addChangeListener(e->applyColorSelection());
	}
	/**
	 * With the toggle off the secondary slot receives the primary colour too, e.g. blue and white
	 * with the toggle off are stored as blue and blue.
	 */
	private void applyColorSelection(){
		final var two=twoColorModel.isSelected();
		final var one=primaryColorModel.getSelectedColor();
		storeColors(one, two?secondaryColorModel.getSelectedColor():one);
	}
	/**
	 * The toggle is switched on exactly when the two stored colours differ, so a stored pair of
	 * equal colours opens in one-colour mode.
	 */
	private void loadColors(){
		final var recent=AppPaths.getInstance().getColorState();
		primaryColorModel.setSelectedColor(recent.getPrimaryColor());
		secondaryColorModel.setSelectedColor(recent.getSecondaryColor());
		twoColorModel.setSelected(!primaryColorModel.getSelectedColor()
			.equals(secondaryColorModel.getSelectedColor()));
	}
	private JPanel createColorPanel(){
		final var panel=new JPanel();
		panel.setBorder(new TitledBorder(new EtchedBorder(
			EtchedBorder.RAISED, null, null),LocalizedMessage.format(lookupStrings[57], new Object[0]), TitledBorder.LEADING, TitledBorder.TOP, null, null));
			var button=new JButton(LocalizedMessage.format(lookupStrings[0], new Object[0]));

			panel.setLayout(new ComponentSpec().layout(lookupStrings[58]).columns(lookupStrings[6]).rows(lookupStrings[23]).build());

			var check=new JCheckBox(LocalizedMessage.format(lookupStrings[31], new Object[0]));
			check.setModel(twoColorModel);
			check.setToolTipText(LocalizedMessage.format(lookupStrings[59], new Object[0]));
			panel.add(check);
			
			// Swaps through a temporary; each setSelectedColor fires the model listeners, so the
			// pair is stored twice, the second time with the final swapped colours.
			button.addActionListener(e->{
				final var temp=secondaryColorModel.getSelectedColor();
				secondaryColorModel.setSelectedColor(primaryColorModel.getSelectedColor());
				primaryColorModel.setSelectedColor(temp);
			});
			panel.add(button,lookupStrings[17]);


			var primaryButton
				=createColorButton(primaryColorModel);

			primaryButton.setToolTipText(LocalizedMessage.format(lookupStrings[26], new Object[0]));
		

			final var primaryLabel = new JLabel(LocalizedMessage.format(lookupStrings[18], new Object[0]));

				panel.add(primaryLabel);

			panel.add(primaryButton, lookupStrings[22]);

			final var secondaryLabel
						=new JLabel(LocalizedMessage.format(lookupStrings[24], new Object[0]));


			var secondaryButton = createColorButton(secondaryColorModel);
			panel.add(secondaryLabel);

			secondaryButton.setToolTipText(LocalizedMessage.format(lookupStrings[2], new Object[0]));

				panel.add(secondaryButton, lookupStrings[22]);

		
			
			// Enables the swap button and the secondary label and button only in two-colour mode;
			// it runs once now for the loaded state and again on every toggle change.
			Runnable runnable=()->{
				final var visible=twoColorModel.isSelected();
				secondaryButton.setEnabled(visible);
				
				button.setEnabled(visible);
				secondaryLabel.setEnabled(visible);
			};

			twoColorModel.addChangeListener(e->runnable.run());
			runnable.run();

		
		
		return panel;
	}
	/**
	 * Gets a button bound to the given colour model from ColorButtons and fixes it at 60x25 with
	 * no margin, no focus ring and a hand cursor; despite the parameter name it serves both colour
	 * models.
	 */
	private JButton createColorButton(final @NotNull ColorSelectionModel secondaryColorModel){
		final var $=ColorButtons.bindColorButton(null,
			secondaryColorModel,
			getRootPane(),
			null);


		$.setPreferredSize(new Dimension(60,25));
		$.setVisible(true);
		$.setMargin(new Insets(0,0,0,0));
		$.setFocusPainted(false);
		$.setCursor(new Cursor(Cursor.HAND_CURSOR));
		return $;
	}
	private JPanel createPrimaryPanel(){
		final var panel=new JPanel();
		panel.setBorder(new TitledBorder(new EtchedBorder(
			EtchedBorder.RAISED, null, null), LocalizedMessage.format(lookupStrings[13], new Object[0]), TitledBorder.LEADING, TitledBorder.TOP, null, null));
		var primaryLabel = new JLabel(LocalizedMessage.format(lookupStrings[52], new Object[0]));


		panel.setLayout(new MigLayout("", lookupStrings[48], lookupStrings[60]));

		primaryLabel.setToolTipText(LocalizedMessage.format(lookupStrings[54], new Object[0]));
		primaryLabel.setHorizontalAlignment(SwingConstants.LEFT);
		panel.add(primaryLabel, lookupStrings[4]);

		primaryCombo=new JComboBox<>(new DefaultComboBoxModel<>(new Vector<>(primaryItems)));
		primaryCombo.setToolTipText(LocalizedMessage.format(lookupStrings[7], new Object[0]));

		panel.add(primaryCombo,lookupStrings[1]);

		// The offset is converted to a percentage by truncation, e.g. 0.25 gives 25 and 0.259 also
		// gives 25.
		var preset=new RenderSettings(context.getBrushSize(), (int) (context.getOffset() * 100), context.isEnabledFlag()).resolve();

		// The combo listener is attached only after this first selection, so building the panel
		// does not apply a preset back onto the context.
		colorState.setPrimaryPreset(preset);
		primaryCombo.setSelectedItem(preset);
		primaryCombo.addActionListener(this::onPrimaryChanged);

		final var sizeLabel
			= new JLabel(LocalizedMessage.format(lookupStrings[8], new Object[0]));

		sizeLabel.setToolTipText(LocalizedMessage.format(lookupStrings[14], new Object[0]));
		panel.add(sizeLabel, lookupStrings[30]);

		// Size runs from 2 to 50; every slider move enters setSize as a SpinnerUpdate.
		sizeSlider=new JSlider(JSlider.HORIZONTAL, 2, 50);
		UiLabelSupport.withFormatter(sizeSlider,(value)->String.format(lookupStrings[64],
			value));
		sizeSlider.addChangeListener(e->setSize((double) sizeSlider.getValue(),UpdateSource.SpinnerUpdate));
		sizeSlider.setToolTipText(LocalizedMessage.format(lookupStrings[63], new Object[0]));
		
		panel.add(sizeSlider, lookupStrings[51]);

		final var offsetLabel = new JLabel(LocalizedMessage.format(lookupStrings[11], new Object[0]));

		offsetLabel.setToolTipText(LocalizedMessage.format(lookupStrings[15], new Object[0]));

		offsetLabel.setHorizontalAlignment(SwingConstants.LEFT);

		panel.add(offsetLabel, lookupStrings[25]);

		// Offset is a percentage from -100 to 100, starting at 0; setOffset divides it by 100
		// before passing it to the context.
		offsetSlider=new JSlider(JSlider.HORIZONTAL,-100, 100);
		offsetSlider.setValue(0);
		UiLabelSupport.withFormatter(offsetSlider,(value)->String.format(lookupStrings[56],
			value));
		offsetSlider.addChangeListener(e->setOffset(offsetSlider.getValue(),UpdateSource.SpinnerUpdate));
		offsetSlider.setToolTipText(LocalizedMessage.format(lookupStrings[49], new Object[0]));
		
		panel.add(offsetSlider, lookupStrings[35]);

		// Starts from the context's flag; clicks go through setEnabledFlag as a SpinnerUpdate,
		// like the sliders.
		enabledBox = new JCheckBox(LocalizedMessage.format(lookupStrings[47], new Object[0]), context.isEnabledFlag());
		enabledBox.addActionListener(e->setEnabledFlag(enabledBox.isSelected(),UpdateSource.SpinnerUpdate));

		panel.add(enabledBox, lookupStrings[29]);
		return panel;
	}
	private JPanel createSecondaryPanel(){
		var panel=new JPanel();
			panel.setBorder(new TitledBorder(new EtchedBorder(
					EtchedBorder.RAISED, null, null), LocalizedMessage.format(lookupStrings[21], new Object[0]), TitledBorder.LEADING,
					TitledBorder.TOP, null, null));
			
			panel.setLayout(new MigLayout("", lookupStrings[28], lookupStrings[32]));

			var secondaryLabel=new JLabel(LocalizedMessage.format(lookupStrings[41], new Object[0]));
			secondaryLabel.setToolTipText(LocalizedMessage.format(lookupStrings[36], new Object[0]));
			
			secondaryLabel.setHorizontalAlignment(SwingConstants.LEFT);
			panel.add(secondaryLabel, lookupStrings[5]);

			secondaryCombo
					= new JComboBox<SecondaryPreset>(new DefaultComboBoxModel<>(new Vector<>(secondaryItems)));
			secondaryCombo.setToolTipText(LocalizedMessage.format(lookupStrings[55], new Object[0]));
			
			panel.add(secondaryCombo, lookupStrings[50]);

			// Same pattern as the primary combo: the matching preset is selected before the
			// listener exists, so the initial selection is not pushed back into the context.
			var preset=new RenderPreset(context.getRate(), context.getCount(), (int) context.getPresetLength()).matchPreset();
			colorState.setSecondaryPreset(preset);
			secondaryCombo.setSelectedItem(preset);
			
			secondaryCombo.addActionListener(this::onSecondaryChanged);

			final var rateLabel=new JLabel(LocalizedMessage.format(lookupStrings[45], new Object[0]));

			rateLabel.setToolTipText(LocalizedMessage.format(lookupStrings[53], new Object[0]));
			panel.add(rateLabel, lookupStrings[27]);

			// Rate, count and length sliders all start at 1 and route every change through their
			// setter as a SpinnerUpdate.
			rateSlider=new JSlider(JSlider.HORIZONTAL, 1, MAX_RATE);
			UiLabelSupport.withFormatter(rateSlider,(value)->String.format(lookupStrings[9],
			value));
			rateSlider.addChangeListener(e->setRate(rateSlider.getValue(),UpdateSource.SpinnerUpdate));
			rateSlider.setToolTipText(LocalizedMessage.format(lookupStrings[33], new Object[0]));
			
			panel.add(rateSlider, lookupStrings[61]);

			final var countLabel=new JLabel(LocalizedMessage.format(lookupStrings[16], new Object[0]));
			countLabel.setToolTipText(LocalizedMessage.format(lookupStrings[46], new Object[0]));
			
			countLabel.setHorizontalAlignment(SwingConstants.LEFT);
			panel.add(countLabel, lookupStrings[34]);

			countSlider=new JSlider(JSlider.HORIZONTAL,1, DEFAULT_COUNT);
			UiLabelSupport.withFormatter(countSlider,(value)->String.format(lookupStrings[43],
			value));
			countSlider.addChangeListener(e->setCount(countSlider.getValue(),
					UpdateSource.SpinnerUpdate));
			
			countSlider.setToolTipText(LocalizedMessage.format(lookupStrings[40], new Object[0]));

			
			panel.add(countSlider, lookupStrings[62]);

			final var lengthLabel=new JLabel(LocalizedMessage.format(lookupStrings[44], new Object[0]));
			lengthLabel.setToolTipText(LocalizedMessage.format(lookupStrings[39], new Object[0]));
			panel.add(lengthLabel, lookupStrings[37]);

			lengthSlider=new JSlider(JSlider.HORIZONTAL, 1,DEFAULT_LENGTH);
			UiLabelSupport.withFormatter(lengthSlider,(value)->String.format(lookupStrings[38],
			value));
			lengthSlider.addChangeListener(e->setLength(lengthSlider.getValue(),UpdateSource.SpinnerUpdate));

			lengthSlider.setToolTipText(LocalizedMessage.format(lookupStrings[20], new Object[0]));
			panel.add(lengthSlider, lookupStrings[10]);
	
			return panel;
	
	}
	/**
	 * Applies the item at the selected index as a ComboUpdate, which moves the sliders and updates
	 * the context without reselecting the combo.
	 */
	private void onPrimaryChanged(final ActionEvent e){
		applyPrimaryPreset(this.primaryCombo.getItemAt(primaryCombo.getSelectedIndex()));
	}
	private void onSecondaryChanged(final ActionEvent e){
		applySecondaryPreset(this.secondaryCombo.getItemAt(secondaryCombo.getSelectedIndex()));
	}

	/**
	 * The notifier runs after all three setters. It also runs when the setters return early
	 * because an update is already in progress, as happens when a setter's own setSelectedItem
	 * fires this listener.
	 */
	private void applyPrimaryPreset(Preset preset){
		setOffset(preset.getOffset(),UpdateSource.ComboUpdate);
		setEnabledFlag(preset.isEnabledFlag(),UpdateSource.ComboUpdate);
		setSize((double) preset.getSize(),UpdateSource.ComboUpdate);
		colorState.primaryNotifier().notifyChanged();
	}
	
	/**
	 * Maps the secondary preset's size, iterations and depth onto length, count and rate.
	 */
	private void applySecondaryPreset(SecondaryPreset preset){
		setLength(preset.getSize(),UpdateSource.ComboUpdate);
		setCount(preset.getIterations(),UpdateSource.ComboUpdate);
		setRate(preset.getDepth(),UpdateSource.ComboUpdate);
		colorState.secondaryNotifier().notifyChanged();
	}
	/**
	 * All setters share this pattern. SpinnerUpdate (a control moved) reselects the combo and
	 * updates the context. ComboUpdate (a preset chosen) updates the context and moves the slider.
	 * GUIUpdate (loading) reselects the combo and moves the slider but leaves the context alone.
	 * Clearing updating first makes the events those calls fire return at once.
	 */
	private void setOffset(int offset, UpdateSource state)
	{
		if(updating){
			updating=false;

			// For example, a slider value of -40 gives -0.4f for the context, while colorState and
			// the preset keep the integer -40.
			float value=(float) offset / (float) 100;
			colorState.setOffset(offset);
			primaryPreset.setOffset(offset);
			if(state == UpdateSource.SpinnerUpdate || state == UpdateSource.GUIUpdate){

			primaryCombo.setSelectedItem(primaryPreset.resolve());
			
			}

			if(state == UpdateSource.SpinnerUpdate || state == UpdateSource.ComboUpdate){

			context.setOffset(value,true);

			}
			if(state == UpdateSource.GUIUpdate || state == UpdateSource.ComboUpdate){
				offsetSlider.setValue(offset);
			}

			// Reset only on the normal path; if a call above throws, the flag stays cleared and
			// every setter ignores input until loadSettings sets it again.
			updating=true;
		}

	}

	private void setSize(double value, UpdateSource state)
	{
		if(updating){
			updating=false;
			// The size is truncated toward zero, e.g. 12.9 becomes 12, and that integer is used
			// everywhere below.
			var v2=Double.valueOf(value).intValue();

			primaryPreset.setSize(v2);
			colorState.setSize(v2);

			if(state == UpdateSource.SpinnerUpdate || state == UpdateSource.GUIUpdate){
				primaryCombo.setSelectedItem(primaryPreset.resolve());
			}

			if(state == UpdateSource.SpinnerUpdate || state == UpdateSource.ComboUpdate){
				context.setBrushSize(v2, true);
			}
			if(state == UpdateSource.GUIUpdate || state == UpdateSource.ComboUpdate){
				sizeSlider.setValue(v2);
			}
			updating=true;
		
		}
	}
	/**
	 * The context takes the flag as 1 or 0, while colorState and the preset take the boolean.
	 */
	private void setEnabledFlag(boolean selected, UpdateSource state){
		if(updating){
			updating=false;

			colorState.setEnabledFlag(selected);

			primaryPreset.setEnabledFlag(selected);

			if(state == UpdateSource.SpinnerUpdate || state == UpdateSource.GUIUpdate)
				primaryCombo.setSelectedItem(primaryPreset.resolve());

			if(state == UpdateSource.SpinnerUpdate || state == UpdateSource.ComboUpdate)
				context.setEnabledFlag((selected?1:0), true);

			if(state == UpdateSource.GUIUpdate || state == UpdateSource.ComboUpdate)
				enabledBox.setSelected(selected);

			updating=true;

		}
	}
	/**
	 * The rate is stored as the secondary preset's depth, then follows the same source rules as
	 * setOffset.
	 */
	private void setRate(int value, UpdateSource state){
		if(updating){
			updating=false;

			colorState.setRate(value);

			secondaryPreset.setDepth(value);


			if(state == UpdateSource.SpinnerUpdate || state == UpdateSource.GUIUpdate)
				secondaryCombo.setSelectedItem(secondaryPreset.matchPreset());

			if(state == UpdateSource.SpinnerUpdate || state == UpdateSource.ComboUpdate)
				context.setRate(value, true);

			if(state == UpdateSource.GUIUpdate || state == UpdateSource.ComboUpdate)
				rateSlider.setValue(value);


			updating=true;

		}
	}
	/**
	 * The count is stored as the secondary preset's iterations.
	 */
	private void setCount(int value, UpdateSource state){
		if(updating){
			updating=false;


			colorState.setCount(value);

			secondaryPreset.setIterations(value);

			if(state == UpdateSource.SpinnerUpdate || state == UpdateSource.GUIUpdate)
				secondaryCombo.setSelectedItem(secondaryPreset.matchPreset());

			if(state == UpdateSource.SpinnerUpdate || state == UpdateSource.ComboUpdate)
				context.setCount(value, true);

			if(state == UpdateSource.GUIUpdate || state == UpdateSource.ComboUpdate)
				countSlider.setValue(value);

			updating=true;

		}
	}
	/**
	 * The length is stored as the secondary preset's size.
	 */
	private void setLength(int value, UpdateSource state){
		if(updating){
			updating=false;


			colorState.setLength(value);

			secondaryPreset.setSize(value);

			if(state == UpdateSource.SpinnerUpdate || state == UpdateSource.GUIUpdate)
				secondaryCombo.setSelectedItem(secondaryPreset.matchPreset());

			if(state == UpdateSource.SpinnerUpdate || state == UpdateSource.ComboUpdate)
				context.setLength(value, true);

			if(state == UpdateSource.GUIUpdate || state == UpdateSource.ComboUpdate)
				lengthSlider.setValue(value);

			updating=true;

		}
	}
	/**
	 * Writes both colours into the colour state from AppPaths, the same source loadColors reads
	 * from.
	 */
	private void storeColors(Color top,Color bottom){
		AppPaths.getInstance().getColorState().setColors(top,bottom);
	}
	/**
	 * Field initialisers run before the constructor body, so these lists already hold the editable
	 * preset followed by the three fixed levels when the combos are built.
	 */
	private List<Preset> primaryItems = CollectionUtil.asList(new Preset[]{primaryPreset,PrimaryLevel.SMALL,PrimaryLevel.MEDIUM,PrimaryLevel.POWERFUL}); 
 
	private List<SecondaryPreset> secondaryItems=CollectionUtil.asList(new SecondaryPreset[]{secondaryPreset,PresetSet.SMALL,PresetSet.MEDIUM,
		PresetSet.POWERFUL});
	public static boolean isSupported(String[] drivers){
		return false;
	}
	
	/**
	 * Sets updating first so the setters are not skipped, then applies the context's values as
	 * GUIUpdate, which syncs sliders and combos without writing back to the context.
	 */
	public void loadSettings()
	{
		try
		{
			updating=true;
		
			final var propertyKey=lookupStrings[12];
			
			// The value under this key is handed to the context with false as its second argument;
			// if the lookup or the cast throws, the catch logs it at debug level and none of the
			// later controls are loaded.
			var v=(double) context.getProperties().get(propertyKey);
			context.setStoredValue(v, false);
			setSize((double) context.getBrushSize(),UpdateSource.GUIUpdate);

			setEnabledFlag(context.isEnabledFlag(), UpdateSource.GUIUpdate);
			

			setCount(context.getCount(), UpdateSource.GUIUpdate);


			setRate(context.getRate(), UpdateSource.GUIUpdate);
			
			setLength( (int) context.getLength(), UpdateSource.GUIUpdate);

			// Offset alone goes through the slider. A changed value fires the slider listener, so
			// setOffset runs as a SpinnerUpdate and also writes the offset back to the context. If
			// the percentage equals the slider's current value, e.g. 0 on first load, no event
			// fires and nothing else changes.
			int percentage = (int) (context.getOffset() * 100.0);

			offsetSlider.setValue(percentage);


			
		}
		catch (Exception ex)
		{
			Log.Logger2.debug(Log.getStackTrace(ex));

		}
		finally
		{
			// Restores the flag even after an exception, so a failure midway cannot leave the
			// setters disabled.
			updating=true;
		}
	}

	/**
	 * Text entries used throughout the panel as message keys, layout constraints and format
	 * patterns; each use refers to a fixed index filled by the static initialiser.
	 */
	private static final String[] lookupStrings;

	static{
		// decodes the obfuscated string table, chunk by chunk, with a rotating XOR mask
		String[] strings = new String[65];
		int count = 0;
		String data = "";
		int dataLength = "".length();
		// The length of each chunk is carried as a character: the first is given here, and later
		// ones are read from the data at the position just past the previous chunk.
		char chunkLength = '\t';
		int position = -1;
		decode: while (true) {
			int key = 101;
			position++;
			String chunk = data.substring(position, position + chunkLength);
			int stage = -1;
			while (true) {
				char[] chars = chunk.toCharArray();
				int index = 0;
				do {
					int mask;
					// The mask cycles with period 7 over the character index and is combined with
					// the current key.
					switch (index % 7) {
					case 0:
						mask = 65;
						break;
					case 1:
						mask = 34;
						break;
					case 2:
						mask = 2;
						break;
					case 3:
						mask = 118;
						break;
					case 4:
						mask = 107;
						break;
					case 5:
						mask = 34;
						break;
					default:
						mask = 65;
						break;
					}
					// XOR with the same key ^ mask is its own inverse, so each character is
					// restored in place.
					chars[index] = (char) (chars[index] ^ (key ^ mask));
					index++;
				} while (index < chars.length);
				// Entries are interned, so equal entries share one String instance.
				String decoded = new String(chars).intern();
				// Stage -1 handles the first data string with key 101. When it runs out, the loop
				// switches to a second string with key 109 and stage 0, and the end of that string
				// ends the whole decode.
				switch (stage) {
				case 0:
					strings[count++] = decoded;
					if ((position += chunkLength) < dataLength) {
						chunkLength = data.charAt(position);
						break;
					}
					break decode;
				default:
					strings[count++] = decoded;
					if ((position += chunkLength) < dataLength) {
						chunkLength = data.charAt(position);
						continue decode;
					}
					data = "";
					dataLength = "".length();
					chunkLength = '6';
					position = -1;
					break;
				}
				key = 109;
				position++;
				chunk = data.substring(position, position + chunkLength);
				stage = 0;
			}
		}
		lookupStrings = strings;
	}
}
