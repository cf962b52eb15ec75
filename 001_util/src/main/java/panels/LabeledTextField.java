package panels;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

import util.Rv_DefaultColors;
import util.components.RvUtilComponent;
import util.logging.Rvlog;

/**
 * A label followed by a single-line text field whose text colour tracks its state: default when
 * equal to the initial value, blue when the initial value differs from the origin project value,
 * orange once edited, red for a PATH that does not exist on disk.
 */
public class LabeledTextField extends JPanel
{
	private static final long serialVersionUID = 1L;

	public enum FieldType {TEXT, PATH, LINK};
	private int defaultTextFontSize=14;
	private final Font labelFont=new Font("Arial", Font.PLAIN, 12);
	/**
	 * Built from defaultTextFontSize at field initialisation, so changing that field later does
	 * not resize this font.
	 */
	private final Font fieldFont=new Font("Arial", Font.BOLD, defaultTextFontSize);
	private Color colorDefault=Color.BLACK;
	private Color colorModified=Rv_DefaultColors.Orange;
	private Color colorDifference=Color.BLUE;
	private Color errorcolor=Color.RED;
	
	private int labelHeight=20;
		
	private JLabel label;
    private JTextField textfield;
    private FieldType type;
    private String initialValue="";		// la valeur initiale du champ de texte
    private String originProjectValue="";		// la valeur initiale du champ de texte du projet d'origine

    private int textFontSize=defaultTextFontSize;
    private String methodName="";
    private String tooltip="";

    private boolean readOnly=false;
    private boolean mandatory=false;

    
    /**
     * False when either side is null; setInitialText(null) leaves initialValue null, and the field
     * is then never reported as modified.
     */
    public boolean isModifiedbyUser() {
    	if (initialValue!=null && getText()!=null)
    		return ! initialValue.equals(getText());
    	return false;
    }
    
    /**
     * Compares the initial value with the origin value, not the current text, so user edits do not
     * change the result.
     */
    public boolean isDifferentThanOriginalProject() {
    	if (initialValue!=null && originProjectValue!=null)
    	return !initialValue.equals(originProjectValue);
    	else return false;
    }

    private final EventListenerList m_listeners = new EventListenerList();

    public LabeledTextField(String name, String labelTitle, String content, String tooltip, int labelWidth, Font font,
    						boolean readOnly, boolean mandatory, FieldType type)
    {
    	super();
    	this.label=new JLabel(labelTitle);
    	this.initialValue=content;
    	// Normalised to "" so the equals calls in OnChangeText cannot throw on a null content.
    	if (initialValue==null) {
    		initialValue="";
    	}
    	this.originProjectValue="";		// par defaut la valeur initiale est vide
    	this.type=type;

    	label.setPreferredSize(new Dimension(labelWidth, labelHeight));

    	setMethodName(name);

    	// Falls back to the content as tooltip; when both are null no tooltip is set.
    	if (tooltip==null) tooltip=content;
    	if (tooltip!=null && !tooltip.equals(""))
    		setTooltip(tooltip);

    	setReadOnly(readOnly);
    	setMandatory(mandatory);

    	// Created after setReadOnly, so the enabled state below reads the constructor argument,
    	// not a later call to setReadOnly.
    	textfield=new JTextField(initialValue,10);

		RvUtilComponent.addChangeListener(textfield, this::OnChangeText);

    	if (font==null) font= fieldFont;
		textfield.setFont(font);
		textfield.setForeground(colorDefault);
		// Only applied here; setReadOnly afterwards updates the flag but leaves the field enabled
		// state unchanged.
		textfield.setEnabled(!readOnly);
		textfield.setBorder(BorderFactory.createCompoundBorder(
				textfield.getBorder(), 
				BorderFactory.createEmptyBorder(0, 5, 0, 0)));
				
		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));

		label.setFont(labelFont);
    	this.add(label);
    	this.add(textfield);

    }

    public JLabel getLabel() {	return label; }
    public JTextField getTextfield() {		return textfield; }
    public String getText() {	return textfield.getText();}
    /**
     * initialValue is assigned before setText so the change handler colours the new text as
     * unmodified.
     */
    public void setInitialText(String initialValue) {
    	this.initialValue=initialValue;
    	setText(initialValue);
    }
    
    public void setText(String text) {
    	textfield.setText(text);
    }
    
    public String getOriginProjectValue() {
		return originProjectValue;
	}

	public void setOriginProjectValue(String originProjectValue) {
		this.originProjectValue = originProjectValue;
	}

	public String getLabelText() {return label.getText();}

    public String getMethodName() {return methodName;}
    public void setMethodName(String methodName) { this.methodName = methodName; }
    
    public String getTooltip() {		return tooltip;	}
    public void setTooltip(String tooltip) {
    	
    	this.tooltip=tooltip;
    }
    
    public boolean isReadOnly() {
		return readOnly;
	}
	public void setReadOnly(boolean readOnly) {		this.readOnly = readOnly;	}
	
	public boolean isMandatory() {		return mandatory;	}
	public void setMandatory(boolean mandatory) {		this.mandatory = mandatory;	}


    /* Gestion des evenements sur les champs de texte */
    public void addChangeListener(ChangeListener e) { m_listeners.add(ChangeListener.class, e); }
    public void removeChangeListener(ChangeListener e) { m_listeners.remove(ChangeListener.class, e); }
    
    /**
     * Both value arguments are ignored; listeners receive only this panel as the source.
     */
    private void dispatchChange(String previousValue, String newValue)
	{
		ChangeEvent event = null;
		for (final ChangeListener listener: m_listeners.getListeners(ChangeListener.class))
		{
			// The event is created lazily so no object is allocated when nobody listens, and all
			// listeners share one instance.
			if (event == null)
				event = new ChangeEvent(this);
			listener.stateChanged(event);
		}
	}
  
	/**
	 * Recolours on every text change, checks PATH fields on disk, then notifies listeners; a
	 * failure is logged and the listeners are not notified.
	 */
	private void OnChangeText(ChangeEvent e)
	{
		JTextField tf=(JTextField)e.getSource();
		if (tf!=null)
		{
			String text=tf.getText();
			try
			{
				/* on definit la couleur du text en fonction de la modification ou la difference
				 */
				if (text.equals(initialValue)){
					// la valeur n'a pas change par rapport aux valeurs initiales du champ
					// on verifie si le champ a ete change depuis le projet d'origine
					if (originProjectValue != null && !originProjectValue.equals(initialValue)) {
						// si la valeur actuelle est differente par rapport a la valeur du projet d'origine
						tf.setForeground(colorDifference);
						// The disabled colour is set too because read-only fields are disabled and
						// would otherwise ignore the foreground.
						tf.setDisabledTextColor(colorDifference.brighter());
					} else {
						tf.setForeground(colorDefault);
						tf.setDisabledTextColor(colorDefault.brighter());
					}
				} else {
					// la valeur actuelle n'est pas identique aux difference initiales et sera notee en couleur modification
					tf.setForeground(colorModified);
					// Darker rather than brighter, unlike the other branches, so modified text
					// stays readable when disabled.
					tf.setDisabledTextColor(colorModified.darker());
				}
				//test sur les formats avec des chemins d'acces
				if (type.equals(FieldType.PATH))
				{
					// Paths.get throws InvalidPathException on malformed text, which lands in the
					// catch below and skips dispatchChange.
					Path thePath = Paths.get(text);
					if (!thePath.toFile().exists())
						tf.setForeground(errorcolor);
				}
				// The previous value is always passed as "", whatever the text was before.
				this.dispatchChange("", text);
			}
			catch (Exception exception)
			{
				Rvlog.logger.error("error in labelTextfield on text :"+text);
				exception.printStackTrace();
			}
		}
	}
}
