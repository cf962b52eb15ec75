package util.components;

import java.awt.Cursor;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.lang.reflect.InvocationTargetException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;
import javax.swing.text.JTextComponent;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import properties.IProperty.EditableState;

import rv3D.Nullable;

import util.RvTranslation;
import util.gen.RvUtil;
import util.logging.Rvlog;

/** <p>
 * Container for styling text components.</p>
 */
public class TextFeatures {

//region Fields and Modifiers
    //region Methods-Modifiers
    @Nullable
    public RvTranslation    m_trCaption;        // Text caption
    public RvTranslation    m_trTooltip;        // Text tooltip

    // Mouse cursor for component.
    public Cursor        m_cursor;

    /** <p>Text component class to instantiate.</p> */
    public Class<?> m_clsComponent;

    /** <p>Action associated with the text component.</p> */
    protected Action m_action = ACTION_NONE;

    public TextFeatures caption(RvTranslation trCaption) {
        m_trCaption = trCaption; return this;
    }

    public TextFeatures tooltip(RvTranslation trTooltip) {
        m_trTooltip = trTooltip; return this;
    }

    public TextFeatures cursor(Cursor cursor) {
        m_cursor = cursor; return this;
    }

    public TextFeatures action(Action action) {
        m_action = action; return this;
    }

    public Action getAction() {
        return m_action;
    }

    /** <p>Request for the component to have a border or not.</p> */
    public Boolean m_bBorder = true;

    public TextFeatures border(boolean bBorder) {
        m_bBorder = bBorder; return this;
    }
    //endregion

    //region Modifiers-Text
    public EditableState m_editable = EditableState.ENABLED;
    public Integer m_iAlignX;
    public Boolean m_bBold;
    public Integer m_iFontSize;
    public String  m_sFontName;

    public TextFeatures editable(EditableState editable) {
        m_editable = editable; return this;
    }

    /** <p>Horizontal alignment. Supported values in {@link javax.swing.JTextField}: LEFT, CENTER or RIGHT.</p> */
    public TextFeatures alignX(Integer alignX) {
        m_iAlignX = alignX; return this;
    }

    public TextFeatures bold(Boolean bBold) {
        m_bBold = bBold; return this;
    }

    public TextFeatures fontSize(Integer iSize) {
        m_iFontSize = iSize; return this;
    }

    public TextFeatures fontName(String sName) {
        m_sFontName = sName; return this;
    }
    //endregion
//endregion

//region Constants
    /** <p>Logs an error when no action was specified.</p> */
    public static Action ACTION_DEFAULT = new AbstractAction("") {
        private static final long serialVersionUID = 1L;
        @Override
        public void actionPerformed(ActionEvent e) {
            Rvlog.logger.error("No button action specified.");
        }
    };

    /** <p>Literally does nothing when executed.</p> */
    public static Runnable RUN_NONE = new Runnable() {
        @Override
        public void run() {  }
    };

    /** <p>Abstract action for non-editable sub-panels, like stepper.</p> */
    public static Action ACTION_NONE = new AbstractAction("") {
        private static final long serialVersionUID = 1L;
        @Override
        public void actionPerformed(ActionEvent e) { }
    };
//endregion

//region Constructors-Destructor
    /**
    * <p>Simple constructor.</p>
     */
    public TextFeatures() {
        m_clsComponent = JTextArea.class;
    }

    /**
     * <p>Minimal constructor.</p>
     * @param trCaption descriptive name (optional).
     * @param trTooltip description when hovering over it (better specified).
     * @param bEditable false for read-only text.
     * @param component text component type.
     */
    public TextFeatures(RvTranslation trCaption, RvTranslation trTooltip, EditableState bEditable, Class<?> component) {
        setBasic(trCaption, trTooltip, bEditable, component);
    }

    /**
     * <p>Constructor for standard texts.</p>
     * @param trCaption descriptive name (optional).
     * @param trTooltip description when hovering over it (better specified).
     * @param bEditable false for read-only text.
     * @param component text component type.
     * @param iAlignX {@link JTextField#setHorizontalAlignment(int)}
     * @param bBold true for bold style.
     */
    public TextFeatures(RvTranslation trCaption, RvTranslation trTooltip, EditableState bEditable,
                        Class<?> component, Integer iAlignX, Boolean bBold) {
        setBasic(trCaption, trTooltip, bEditable, component);
        if (iAlignX != null) m_iAlignX = iAlignX;
        if (bBold != null) m_bBold = bBold;
    }

    /**
     * <p>Constructor for rich-text.</p>
     * @param clsComponent text component type.
     * @param trCaption descriptive name (optional).
     * @param trTooltip description when hovering over it (better specified).
     * @param bEditable false for read-only text.
     * @param iAlignX {@link JTextField#setHorizontalAlignment(int)}.
     * @param bBold true for bold style.
     * @param iFontSize font face size.
     * @param sFontName font face name.
     */
    public TextFeatures(RvTranslation trCaption, RvTranslation trTooltip, EditableState bEditable,
                        Class<JTextArea> clsComponent, Integer iAlignX, boolean bBold,
                        Integer iFontSize, String sFontName) {
        // The class parameter is limited to JTextArea, whereas the other constructors accept any
        // class.
        this(trCaption, trTooltip, bEditable, clsComponent, iAlignX, bBold);
        if (iFontSize != null) m_iFontSize = iFontSize;
        if (sFontName != null) m_sFontName = sFontName;
    }
//endregion

    /**
     * <p>Tooltip translation key derived from the caption.</p>
     * @return tooltip translation key, if available; null if no caption or non-existing key.
     */
    @Nullable
    public RvTranslation getTooltipKey() {
        return RvTranslation.getTooltipKey(m_trCaption);
    }

    /**
     * <p>Basic setter for minimal features.</p>
     * @param trCaption descriptive name or null to keep existing one.
     * @param trTooltip description when hovering over it (better specified).
     * @param bEditable false for read-only text.
     * @param component text component type.
     */
    public void setBasic(RvTranslation trCaption, RvTranslation trTooltip,
                         EditableState bEditable, Class<?> component) {
        // A null or empty caption keeps the current one; the tooltip then falls back to the key
        // derived from the caption.
        if (!RvUtil.isNullOrEmpty(trCaption)) m_trCaption = trCaption;
        if (!RvUtil.isNullOrEmpty(trTooltip))
            m_trTooltip = trTooltip;
        else if (!RvUtil.isNullOrEmpty(m_trCaption)) {
            RvTranslation tr = getTooltipKey();
            // A derived key that does not exist is treated as missing, so the tooltip stays
            // unchanged and only a debug message is logged.
            if (!RvUtil.isNullOrEmpty(tr, true))
                m_trTooltip = tr;
            else {
                // Only warn for those lacking their tooltip.
                Rvlog.logger.debug("Missing tooltip for: " + trCaption);
            }
        }
        if (bEditable != null) m_editable = bEditable;
        if (component != null) m_clsComponent = component;
    }

    /**
     * <p>Creates a plain text component with the specified class.</p>
     * @param clsComponent subclass of JTextComponent like JTextField.
     * @return generic JTextComponent.
     */
    public static JTextComponent createTextPlain(Class<?> clsComponent) {
        // A null class falls back to a single-line field instead of failing.
        if (clsComponent == null) {
            Rvlog.logger.error("No component class specified. Assuming JTextField.");
            clsComponent = JTextField.class;
        }
        JTextComponent button;
        try {
            // The class must be a JTextComponent with a public no-argument constructor. A
            // reflection failure yields a visible "Invalid Class" field, but a class of the wrong
            // type fails the cast with ClassCastException, which is not caught.
            button = (JTextComponent)
                            clsComponent.getDeclaredConstructor().newInstance();
        } catch (InstantiationException | IllegalAccessException | IllegalArgumentException
                 | InvocationTargetException | NoSuchMethodException | SecurityException e) {
            // Attempt to instantiate; on error, create an error field.
            e.printStackTrace();
            // Fallback:
            button = new JTextField("Invalid Class");
        }
        return button;
    }

    /**
     * <p>Creates a JTextComponent with this object's definitive features.</p>
     * @return a text component with the specified features.
     */
    public JTextComponent createText() {
        JTextComponent button = createTextPlain(m_clsComponent);
        return button == null ? null : applyFeaturesTo(button);
    }

    /**
     * <p>Returns simple features from a generic JTextComponent.</p>
     * @param text un-styled text component.
     * @return new features object.
     */
    public static TextFeatures getFeaturesFrom(JTextComponent text) {
        // The current text becomes the caption, so applying these features to a new component
        // copies the text as well.
        RvTranslation trCaption = new RvTranslation(null, text.getText());
        RvTranslation trTooltip = new RvTranslation(null, text.getToolTipText());
        // Non-editable maps to READ_ONLY whatever the enabled flag is; only editable components
        // distinguish ENABLED from DISABLED.
        EditableState editable =
                text.isEditable() ? (text.isEnabled() ? EditableState.ENABLED : EditableState.DISABLED)
                        : EditableState.READ_ONLY;
        TextFeatures ftText = new TextFeatures(trCaption, trTooltip, editable, text.getClass());
        ftText.m_cursor = text.getCursor();
        return ftText;
    }

    /**
     * <p>Returns simple features from a one-line plain-text component.</p>
     * @param text un-styled text component.
     * @return new features object.
     */
    public static TextFeatures getFeaturesFrom(JTextField text) {
        TextFeatures ftText = getFeaturesFrom((JTextComponent) text);
        ftText.m_iAlignX = text.getHorizontalAlignment();
        return ftText;
    }

    /**
     * <p>Applies the styles to an actual text component.</p>
     * @param text component to apply the features to.
     * @return the same object styled.
     */
    public JTextComponent applyFeaturesTo(JTextComponent text) {
        if (m_iAlignX != null) {
            // A text pane aligns text through paragraph attributes, not through a horizontal
            // alignment property. Other component types ignore the alignment.
            if (text instanceof JTextPane) {
                final JTextPane txPane = (JTextPane) text;
                SimpleAttributeSet attribs = new SimpleAttributeSet();
                int iAlign = m_iAlignX == SwingConstants.LEFT ? StyleConstants.ALIGN_LEFT
                        : m_iAlignX == SwingConstants.CENTER ? StyleConstants.ALIGN_CENTER
                        : m_iAlignX == SwingConstants.RIGHT ? StyleConstants.ALIGN_RIGHT
                        : m_iAlignX;
                StyleConstants.setAlignment(attribs, iAlign);
                txPane.setParagraphAttributes(attribs, true);
            } else if (text instanceof JTextField) {
                ((JTextField) text).setHorizontalAlignment(m_iAlignX);
            }
        }
        Font font = text.getFont();
        int iStyle;
        // Null leaves the current style as it is. True adds BOLD and false removes only BOLD, so
        // italic is kept.
        if (m_bBold != null)
            iStyle = m_bBold ? font.getStyle() | Font.BOLD : font.getStyle() & ~Font.BOLD;
        else
            iStyle = font.getStyle();
        int iFontSize = m_iFontSize != null ? m_iFontSize : font.getSize();
        String sFontName = m_sFontName != null ? m_sFontName : font.getName();
        // Size and name not set here are taken from the component's current font, so only
        // requested attributes change.
        text.setFont(new Font(sFontName, iStyle, iFontSize));

        if (m_editable != null) {
            // Only READ_ONLY clears editability. DISABLED stays editable but is disabled through
            // setEnabled.
            if (m_editable == EditableState.READ_ONLY)
                text.setEditable(false);
            else
                text.setEditable(true);
            text.setEnabled(m_editable != EditableState.DISABLED);
        }

        if (!RvUtil.isNullOrEmpty(m_trCaption))
            text.setText(m_trCaption.toString());
        if (!RvUtil.isNullOrEmpty(m_trTooltip))
            text.setToolTipText(m_trTooltip.toString());
        // Removing the border also removes margins and makes the component opaque so its
        // background still fills the area. This unboxes m_bBorder, so a null value throws.
        if (!m_bBorder) {
            text.setMargin(new java.awt.Insets(0, 0, 0, 0));
            text.setBorder(null);
            text.setOpaque(true);
        }

        return text;
    }
}
