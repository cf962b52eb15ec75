package input;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import rv3D.NotNull;
import rv3D.Nullable;

import util.gen.RvUtil;

/**
 * Un Geste définit comment réagit la souris. Elle définit les boutons enfoncés, les touches de
 * modifications et ou encore la roulette pour chaque interaction réalisée avec la souris
 */
public class MouseGesture  implements IGesture {
    /** Les noms des touches de modifications appuyées */
    public static final String NAME_ALT = "Alt";
    /**
     * These names are what parseFromConfigLine looks for between '+' signs. They have to match the
     * text produced by InputEvent.getModifiersExText for round trips to work.
     */
    public static final String NAME_SHIFT = "Shift";
    public static final String NAME_META = "Meta";
    public static final String NAME_CTRL = "Ctrl";
    public static final String NAME_ALT_GR = "Alt Graph";
    /**
     * Contains true when a mouse button is down (Left, Right, Middle). For which one, we check are
     * button masks.
     */
    protected int m_iMask;

    /**
     * Starts with all buttons and modifiers released.
     */
    public MouseGesture() {
        super();
        resetStates();
    }

    public MouseGesture(int iMask) {
        this();
        m_iMask = iMask;
    }

    /**
     * Creates a Gesture by copying an existing one. Useful for MouseAdapter copy of modifiers, for instance
     * @param source
     */
    public MouseGesture(@NotNull MouseGesture source) {
        this();
        this.m_iMask = source.m_iMask;
    }

    
    @Override
    @NotNull
    public String toString() {
        return "Gesture: " + write();
    }
    
    @Override
    @NotNull
    public String write() {
        // The written form is whatever getModifiersExText produces, and parse has to be able to
        // read it back.
        return InputEvent.getModifiersExText(m_iMask);
    }

    /**
     * @return true if the parsed Gesture has any button down.
     */
    @Override
    public boolean parse(String s) {
        MouseGesture mg = MouseGesture.parseFromConfigLine(s);
        // Only the mask is copied. The return value is false for a gesture with nothing down, even
        // when the text itself was accepted.
        this.m_iMask = mg.m_iMask;
        return isAnyDown();
    }

    /**
     * @return true if one of mouse buttons is currently down in VERBOSE mode.
     * @param mouseIndices
     *            the mouse button indices JUST like botton1, botton2, botton3 .... Note that by
     *            convention, we use internally extendedbuttons that start at 1 to 20. For this for instance
     *            we consider Button0 to be 'NoButton'
     */
    public boolean isAnyMouseButtonDown(@Nullable Integer... mouseIndices) {
        // On renvoie vrai dès qu'un est vrai.
        if (mouseIndices == null) {
            return false;
        }
        // With no indices given, this falls back to checking whether any mouse button at all is
        // down.
        if (mouseIndices.length == 0) {
            return isAnyMouseButtonDown();
        }
        for (Integer index : mouseIndices) {
            if (index != null) {
                if (isMouseButtonDown(index)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * @return true if any MOUSE button is currently down, not the modifiers.
     */
    public boolean isAnyMouseButtonDown() {
        if ((m_iMask & ALL_MOUSE_BUTTON_MASK) != 0) {
            return true;
        }
        return false;
    }

    /**
     * @return true if any modifier key is down, ignoring the mouse buttons.
     */
    @Override
    public boolean isAnyModifierKeyDown() {
        // exclude the mouse buttons
        if ((m_iMask & (~ALL_MOUSE_BUTTON_MASK)) != 0) {
            return true;
        }
        return false;
    }
    
    public void clearAllMouseButtons() {
        m_iMask &= ~ALL_MOUSE_BUTTON_MASK; // keep only the modifiers
    }
    
    /**
     * @return true if ANY button is down, mouse or keyboard
     */
    public boolean isAnyDown() {
        // Uses > 0 and not != 0, so a mask with bit 31 set reads as nothing down.
        if (m_iMask > 0) {
            return true;
        }
        return false;
    }
    
    /**
     * @return true if all of the given mouse buttons are currently down
     * @param mouseButtonIndices
     *            the mouse button indices JUST like botton1, botton2, botton3 .... Note that by
     *            convention, we use internally extendedbuttons that start at 1 to 20. For this for instance
     *            we consider Button0 to be 'NoButton'
     */
    public boolean areMouseButtonsDown(@Nullable Integer... mouseButtonIndices) {
        // On renvoie false dès qu'un est faux.
        if (mouseButtonIndices == null) {
            // An empty array returns true, because nothing was required to be down.
            return false;
        }
        for (Integer index : mouseButtonIndices) {
            if (index == null || !isMouseButtonDown(index)) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Dit que tous les boutons souris et les touches de modifications ne sont pas enfoncées
     */
    @Override
    public final void resetStates() {
        m_iMask = 0;
    }
    
    /**
     * Déclare qu'un bouton souris en particulier est enfoncé
     * 
     * @param iMouseButton
     *            L'indice du bouton dont je veux changer l'état. N'est pas fixé comme SwingUtils étant
     *            du type 0,1,2 ou 3
     * @param bDown
     *            True indique qu'il faut mettre ce bouton enfoncé, autrement on l'enlève
     * @param bExclusive
     *            Indique si on doit vider tous les boutons enfoncé pour que seul celui en cours soit
     *            actif. Si on mets enfoncé un bouton souris, c'est probablement mieux de l'activer
     *            exclusivement
     */
    public void setMouseButtonDown(int iMouseButton, boolean bDown, boolean bExclusive) {
        // Button 0 means no button: it clears all mouse buttons and sets nothing.
        if (bExclusive || iMouseButton == 0) {
            // Clear all the mouse buttons
            clearAllMouseButtons();
            if (iMouseButton == 0) {
                return;
            }
        }
        // getMaskForButton throws for a button index beyond what the toolkit supports.
        int iMaskModifier = InputEvent.getMaskForButton(iMouseButton);
        setMaskDown(iMaskModifier, bDown);
    }    
    
    /**
     * Dit si le bouton Shift est enfoncé
     * 
     * @param bDown
     *            True si le bouton shift est enfoncé
     */
    @Override
    public void setShiftButtonDown(boolean bDown) {
        setMaskDown(InputEvent.SHIFT_DOWN_MASK, bDown);
    }

    /**
     * Déclare le bouton Control enfoncé ou non
     * 
     * @param bDown
     *            True si le bouton ctrl est enfoncé
     */
    @Override
    public void setCtrlButtonDown(boolean bDown) {
        setMaskDown(InputEvent.CTRL_DOWN_MASK, bDown);
    }

    /**
     * Déclare le bouton Méta enfoncé ou non
     * 
     * @param bDown
     *            True si le bouton est enfoncé
     */
    @Override
    public void setMetaButtonDown(boolean bDown) {
        setMaskDown(InputEvent.META_DOWN_MASK, bDown);
    }

    /**
     * Déclare le bouton Alt enfoncé
     * 
     * @param bDown
     *            True si le bouton alt est enfoncé
     */
    @Override
    public void setAltButtonDown(boolean bDown) {
        setMaskDown(InputEvent.ALT_DOWN_MASK, bDown);
    }

    /**
     * Déclare le bouton Alt Gr enfoncé
     * 
     * @param bDown
     *            True si le bouton alt gr est enfoncé
     */
    @Override
    public void setAltGraphButtonDown(boolean bDown) {
        setMaskDown(InputEvent.ALT_GRAPH_DOWN_MASK, bDown);
    }

    public void setMaskDown(int iMaskNew, boolean bDown) {
        m_iMask = RvUtil.setBit32ByMask(m_iMask, iMaskNew, bDown);
    }

    /**
     * @param iMouseButton
     *            Les valeurs retournées sont: {@link MouseEvent#NOBUTTON}, {@link MouseEvent#BUTTON1},
     *            {@link MouseEvent#BUTTON2}, {@link MouseEvent#BUTTON3}
     * @return true si le bouton souris eMouseButton est enfoncé
     */
    public boolean isMouseButtonDown(int iMouseButton) {
        if (iMouseButton == MouseEvent.NOBUTTON) {
            return false;
        }
        if ((InputEvent.getMaskForButton(iMouseButton) & m_iMask) != 0) {
            return true;
        }
        return false;
    }

    /**
     * @return true si le bouton Maj est enfoncé
     */
    @Override
    public boolean isShiftDown() {
        if ((m_iMask & InputEvent.SHIFT_DOWN_MASK) != 0) {
            return true;
        }
        return false;
    }

    /**
     * @return true si le bouton contrôle est enfoncé
     */
    @Override
    public boolean isControlDown() {
        if ((m_iMask & InputEvent.CTRL_DOWN_MASK) != 0) {
            return true;
        }
        return false;
    }

    /**
     * @return true si le bouton méta est enfoncé
     */
    @Override
    public boolean isMetaDown() {
        if ((m_iMask & InputEvent.META_DOWN_MASK) != 0) {
            return true;
        }
        return false;
    }

    /**
     * @return true si le bouton Alt est enfoncé
     */
    @Override
    public boolean isAltDown() {
        if ((m_iMask & InputEvent.ALT_DOWN_MASK) != 0) {
            return true;
        }
        return false;
    }

    /**
     * @return true si le bouton AltGr est enfoncé
     */
    @Override
    public boolean isAltGraphDown() {
        if ((m_iMask & InputEvent.ALT_GRAPH_DOWN_MASK) != 0) {
            return true;
        }
        return false;
    }

    /**
     * @return le masque réunissant les boutons souris 1 à 20
     */
    protected static final int getButtonDownMasks() {
        // Boutons 1 à 3, puis les boutons étendus 4 à 20
        final int[] allMouseButtons = {
                InputEvent.BUTTON1_DOWN_MASK,
                InputEvent.BUTTON2_DOWN_MASK,
                InputEvent.BUTTON3_DOWN_MASK,
                16384,
                32768,
                65536,
                131072,
                262144,
                524288,
                1048576,
                2097152,
                4194304,
                8388608,
                16777216,
                33554432,
                67108864,
                134217728,
                268435456,
                536870912,
                1073741824,
        };
        // Ordered above ALL_MOUSE_BUTTON_MASK's initializer, because that static field calls this
        // method during class initialisation.
        int iMaskMouse = 0;

        for (int i = 0; i < allMouseButtons.length; i++) {
            iMaskMouse |= allMouseButtons[i];
        }
        return iMaskMouse;
    }
    
    /**
     * Scans buttons 1 to 20 in order, so the lowest-numbered pressed button wins.
     */
    public int getFirstMouseButton() {
        // Boutons souris 1 à 20
        for (int button = 1; button < 21; button++) {
            if (isMouseButtonDown(button)) {
                return button;
            }
        }
        return MouseEvent.NOBUTTON;
    }

    /**
     * The mask of ALL mouse button (easy to use!) 
     */
    public static final int ALL_MOUSE_BUTTON_MASK = getButtonDownMasks();

    /**
     * @return true if these gestures are equivalent.
     */
    public boolean isEquivalent(Object obj) {
        // Equivalent means an identical mask, buttons and modifiers together.
        if (obj instanceof MouseGesture) {
            MouseGesture g = (MouseGesture) obj;
            if (this.m_iMask == g.m_iMask) {
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * Parses the mask and returns it.
     * @param oneParamText a single such parameter from the config file. Null gives an empty InputGesture.
     * @return a Gesture created from the parameter String. Not null
     */
    @NotNull
    public static MouseGesture parseFromConfigLine(String oneParamText) {
        MouseGesture mg = new MouseGesture();
        if (RvUtil.isNullOrEmpty(oneParamText)) {
            return mg;
        }
        
        // Copied into an ArrayList because Arrays.asList cannot remove items. Each remove returns
        // true when the name was present, and that result becomes the modifier state.
        List<String> buttons = new ArrayList<>( Arrays.asList(oneParamText.split("\\+")) );
        
        // Alt Graph is never read back here, so it is lost on a write/parse round trip.
        mg.setMetaButtonDown(buttons.remove(MouseGesture.NAME_META));
        mg.setCtrlButtonDown(buttons.remove(MouseGesture.NAME_CTRL));
        mg.setShiftButtonDown(buttons.remove(MouseGesture.NAME_SHIFT));
        mg.setAltButtonDown(buttons.remove(MouseGesture.NAME_ALT));
        
        String regexButtonInt = "Button[0-9]+";
        Pattern p = Pattern.compile(regexButtonInt);

        for (String button : buttons) {
            Matcher m = p.matcher(button);
            // Tokens that are not modifiers and contain no "Button<n>" are ignored without any
            // error.
            if (!m.find()) {
                continue;
            }
            String sInt = m.group(0).replaceAll("[^\\d]", "");
            // A digit run too long for an int throws NumberFormatException.
            int iButton = Integer.parseInt(sInt);
            mg.setMouseButtonDown(iButton, true, false);
        }            
        return mg;
    }

}
