/*
 * Edits a string-valued property through a Swing text field, a text area or a path browser, chosen
 * by the descriptor's field type. createComponent builds the widget and stores an IRvTextComponent
 * in m_textComponent, which informGUI writes through and getValueFromGUI reads from. Every text
 * change calls informProvider, and GUIToProvider turns the text back into a String, HyperPath or
 * Path according to the type. While the widget has focus, a keyboard consumer is pushed onto the
 * current app state, and it is removed again on focus loss. createComponent must run before
 * informGUI or getValueFromGUI, since both go through m_textComponent.
 */
package properties;

import app.appstate.RvAppState;

import io.IRvTextComponent;
import io.RvPathBrowser;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.net.URI;
import java.nio.file.Path;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.border.EtchedBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.text.JTextComponent;

import util.HyperPath;
import util.components.RvUtilComponent;
import util.components.TextFeatures;
import util.gen.RvUtilFrom;
import util.logging.Rvlog;

import view.gen.IEventConsumer;

public class RvStringPropertyEditor extends RvPropertyEditor<String>
{
    /**
     * Null until createComponent assigns it, either to an anonymous wrapper around the text
     * component or to the RvPathBrowser itself.
     */
    IRvTextComponent m_textComponent;

    boolean            m_hasFocus;
    private FocusListener m_tfFocusListener = new FocusListener()
    {
        @Override
        public void focusLost(FocusEvent e)
        {
            m_hasFocus = false;
            // Removing the consumer here keeps it from staying registered after the user leaves
            // the field.
            RvAppState.maybeCurrent().ifPresent(as -> as.removeConsumer(m_ec));
        }

        @Override
        public void focusGained(FocusEvent e)
        {
            m_hasFocus = true;
            RvAppState.maybeCurrent().ifPresent(as -> as.pushConsumer(m_ec));
        }
    };

    private IEventConsumer m_ec = new IEventConsumer.KeyboardOnly()
    {
        @Override
        public boolean consumeKeyEvent(KeyEvent e)
        {
            // Reports key events as consumed only while the field is focused, so keys typed
            // elsewhere pass through.
            return m_hasFocus;
        }

        @Override
        public boolean allowStealFocus()
        {
            return false;
        }
    };

    public RvStringPropertyEditor(PM_TextFieldDescriptor desc)
    {
        super(desc);
    }

    @Override
    protected void updateComponent(PropertyEvent arg)
    {
        super.updateComponent(arg);
        // After the base update, the current value is read with get() and handed to accept() so
        // the widget shows it.
        accept(get());
    }

    @Override
    public void informGUI(String text)
    {
        m_textComponent.accept(text);
    }

    @Override
    Object GUIToProvider(String fromGUI)
    {
        switch (getType())
        {
            case STRING:
            case STRING_MULTILINE:
            case STRING_LOG:
                return fromGUI;

            case HYPERPATH:
                // HYPERPATH keeps the URI form, while PATH and FOLDER_PATH unwrap the HyperPath to
                // a plain Path.
                return new HyperPath(fromGUI, URI.class, true);

            case PATH:
            case FOLDER_PATH:
                return new HyperPath(fromGUI, Path.class).getPath();

            default:
                Rvlog.logger.warn("RvStringPropertyEditor can't convert a string to " + getType());
                // For any other type, a warning is logged and the raw text is passed on unchanged.
                return fromGUI;
        }
    }

    @Override
    protected String getTypedValueFromProvider()
    {
        // A non-String value, such as a Path, is shown by its toString(), and a null value stays
        // null.
        Object value = getValueDirectFromProvider();
        
        if (value instanceof String)
            return (String)value;
        else if (value != null)
            return value.toString();
        else
            return null;
    }

    @Override
    protected JComponent createComponent()
    {
        switch (getType())
        {
            case STRING:
            case STRING_MULTILINE:
            case STRING_LOG:
            {
                AbstractFieldDescriptor   desc = getDescriptor();
                JTextComponent         cmpText;

                if (desc instanceof PM_TextFieldDescriptor)
                    cmpText = ((PM_TextFieldDescriptor)desc).m_ftText.createText();
                else
                {
                    Rvlog.logger.error(desc.getProperty() + " is not using text features!");
                    // Falls back to a plain field showing "Unknown" so the editor still builds a
                    // component.
                    cmpText = new JTextField("Unknown");
                }
                
                if (getEditable() == IProperty.EditableState.ENABLED)
                    cmpText.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));
                else
                {
                    // Non-editable single-line STRING fields get a line border in the disabled
                    // text colour, and other types keep the etched border.
                    if (getType() != TypeField.STRING)
                    {
                        cmpText.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));
                    }
                    else
                    {
                        cmpText.setBorder(BorderFactory
                                .createLineBorder(cmpText.getDisabledTextColor()));
                    }

                    cmpText.setEditable(false);
                    // The field is made read-only but left enabled, so its text is drawn normally
                    // and can still be selected.
                    cmpText.setEnabled(true);
                }

                cmpText.addFocusListener(m_tfFocusListener);
                listenToMouseEventsFrom(cmpText);
                RvUtilComponent.addChangeListener(cmpText, this::onTextChange, true);

                m_textComponent = new IRvTextComponent()
                {
                    public String get()
                    {
                        return cmpText.getText();
                    }

                    public void accept(String sTextToAccept)
                    {
                        setBusy(true);
                        cmpText.setText(sTextToAccept);
                        setBusy(false);
                        // A STRING_LOG with 120 characters gets its caret at 120, which keeps the
                        // newest text in view, while the other types start at 0.
                        int iCaret = 0;
                        if (getType() == TypeField.STRING_LOG)
                            iCaret = cmpText.getDocument().getLength();
                        cmpText.setCaretPosition(iCaret);
                    }
                };

                TextFeatures ftText = null;
                if (desc instanceof PM_TextFieldDescriptor)
                    ftText = ((PM_TextFieldDescriptor)desc).m_ftText;
                if (ftText != null)
                    ftText.applyFeaturesTo(cmpText);

                // applyFeaturesTo may make the text editable again, so editing is switched off
                // once more for any state other than ENABLED.
                if (cmpText.isEditable() && getEditable() != IProperty.EditableState.ENABLED)
                    cmpText.setEditable(false);
                
                cmpText.setToolTipText(getTranslatedTooltip());

                if (getType() == TypeField.STRING_MULTILINE || getType() == TypeField.STRING_LOG)
                {
                    // Multiline and log text scroll inside a borderless pane, and the pane is
                    // returned in place of the text component.
                    JScrollPane pane = new JScrollPane(cmpText);
                    pane.setBorder(null);
                    return pane;
                }
                else
                    return cmpText;
            }

            case HYPERPATH:
                return getTextComponent(null);

            case FOLDER_PATH:
            case PATH:
            {
                // The stored value is converted to a HyperPath to seed the browser, whereas
                // HYPERPATH starts with null.
                Object val       = getValueDirectFromProvider();
                HyperPath hyper  = RvUtilFrom.toHyperPath(val);
                
                return getTextComponent(hyper);
            }

            default:
                return new JLabel("Unknown text " + getType());
        }
    }

    private RvPathBrowser getTextComponent(HyperPath hyperPath)
    {
        // True only for FOLDER_PATH, which makes the browser pick folders.
        Boolean folder = getType() == TypeField.FOLDER_PATH;

        RvPathBrowser textComponent = new RvPathBrowser(null, getTranslatedTooltip(), folder);
        
        // READ_ONLY only blocks typing, while any other state except ENABLED disables the whole
        // browser.
        if (getDescriptor().getEditable() == IProperty.EditableState.READ_ONLY)
            textComponent.setEditable(false);
        else if (getDescriptor().getEditable() != IProperty.EditableState.ENABLED)
            textComponent.setEnabled(false);

        textComponent.addChangeListener(this::onTextChange);
        textComponent.addFocusListener(m_tfFocusListener);
        listenToMouseEventsFrom(textComponent.m_textField);
        m_textComponent = textComponent;

        textComponent.setToolTip(getDescriptor().getCaption());
        
        return textComponent;
    }

    private void onTextChange(ChangeEvent e)
    {
        // Each edit is pushed to the provider at once, with no separate commit step.
        informProvider();
    }

    @Override
    public String getValueFromGUI()
    {
        return m_textComponent.get();
    }
}
