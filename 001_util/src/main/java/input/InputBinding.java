package input;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import rv3D.NotNull;

import util.RvTranslation;
import util.gen.RvUtil;
import util.logging.Rvlog;

import view.gen.CameraManipulator;

/**
 * Une Binding associe un paramètre de manipulation de la caméra à des gestes de la souris
 * pour définir collectivement la manière dont elle peut être manipulée.
 */
public class InputBinding {

    /** Lié à un paramètre de la caméra, de sorte à savoir quel paramètre se manipule avec
     * les gestes définis */
    private CameraManipulator.CameraParameter m_parameterType;
    /** Les gestes pour mettre en oeuvre cette fonction. Non null */
    @NotNull
    protected List<IGesture> m_vGestures;
    /** La chaine JLabel à afficher */
    @NotNull
    private final RvTranslation m_caption;

    /**
     * @return le nom du paramètre de la caméra manipuler
     */
    @NotNull
    public String getName() {
        // Throws if the type is null. The constructors prevent that through requireNonNull.
        return m_parameterType.name();
    }

    /**
     * @return La liste des gestes gérés par cette Binding
     */
    @NotNull
    public List<IGesture> getGestures() {
        // Returns the live list itself, so callers that change it also change this binding.
        return m_vGestures;
    }

    @NotNull
    public RvTranslation getCaption() {
        return m_caption;
    }

    @NotNull
    public RvTranslation getTooltip() {
        return m_caption.getTooltip();
    }

    /**
     * Constructeur par copie
     * 
     * @param source
     *            La source pour la copie.
     */
    @Deprecated
    public InputBinding(@NotNull InputBinding source) {
        // Gestures are added after delegating, so the new list holds the same gesture objects as
        // the source.
        this(source.getType(), source.getCaption());
        this.m_vGestures.addAll(source.getGestures());
    }

    /**
     * Constructor, assigning a type.
     * 
     * @param cameraParamType
     *            Le paramètre de la caméra manipulé. Non-null.
     * @param caption
     *            Objet {@link RvTranslation} pour gérer l'affichage de la légende. Non-null.
     * @param gestures
     *            les gestures souris pour opérer cette tâche. De préférence avec 0 élément null.
     *            <b>Need not be valid</b>, meaning that client can use this to build up a list, but
     *            he is responsible to add to it until it becomes valid.
     */
    public InputBinding(@NotNull CameraManipulator.CameraParameter cameraParamType, @NotNull RvTranslation caption,
            MouseGesture... gestures) {
        m_parameterType = Objects.requireNonNull(cameraParamType,
                "Binding must contain non-null type");
        m_caption = Objects.requireNonNull(caption, "Binding requires a caption.");
        // A copy is taken so later changes to the varargs array do not affect the binding.
        m_vGestures = RvUtil.listCloneOf(gestures);
    }

    /**
     * @return a type that indicates what this InputBinding manipulates.
     */
    public CameraManipulator.CameraParameter getType() {
        return m_parameterType;
    }

    /**
     * @return the binding expressed as a String
     */
    @Override
    public String toString() {
        StringBuilder s = new StringBuilder(
                String.format("Binding %s (%s): [", getCaption().toString(), getTooltip().toString()));
        for (IGesture g : this.getGestures()) {
            s.append(g.toString() + "\n");
        }
        s.append("]");
        return s.toString();
    }

    /**
     * @return true if this Binding has gestures and none of them is duplicated.
     */
    @NotNull
    public boolean isValid() {
        List<IGesture> gestures = getGestures();
        if (gestures.isEmpty()) {
            return false;
        }
        // A binding with no gestures is invalid even though it has no duplicates.
        return !(IGesture.hasDuplicates(gestures));
    }

    /**
     * @return false if these Bindings are not duplicated. true means an error has been made when
     *         asigning a task.
     */
    public static boolean hasDuplicates(InputBinding... bindings) {
        // The gestures of all the bindings are pooled, so the same gesture used by two different
        // bindings counts as a duplicate.
        List<IGesture> gestures = new ArrayList<>();
        for (InputBinding b : bindings) {
            gestures.addAll(b.getGestures());
        }
        return IGesture.hasDuplicates(gestures);
    }

    /**
     * @return true si la ligne de configuration en paramètre a bien correspondue à chaque paramètre
     *         de la caméra. Sinon renvoie false
     */
    public boolean parseLine(List<String> params) {
        // The first element must be the camera parameter name, and the second the ';'-separated
        // gestures. Fewer than two elements throws.
        if (!Objects.equals(this.getName(), params.get(0))) {
            return false;
        }
        // On parse les paramètres lus de long le fichier ...
        String sVal = params.get(1);
        String[] sBindings = sVal.split(";");
        for (int i = 0; i < sBindings.length; i++) {
            String sBinding = sBindings[i];
            // Extra entries beyond the existing gestures are only logged. A gesture that fails to
            // parse is logged too, but the method still returns true once the name matches.
            if (i >= getGestures().size()) {
                Rvlog.logger.error("Cannot add NEW alternate bindings yet!");
            } else if (!getGestures().get(i).parse(sBinding)) {
                Rvlog.logger.error("Error parsing!");
            }
        }
        return true;
    }

    /**
     * Interprète la chaine de caractères en argument comme une liste de gestes, séparés par des
     * point-virgule. Cette méthode sert à récupérer une liste de geste depuis une ligne du fichier
     * de configuration.
     * 
     * @param parametersFromConfigLine
     *            la chaine de caractères correspondant à une paramètre de configuration de de la
     *            caméra.
     * @return la liste des gestes qui peuvent réaliser une tâche
     */
    public static List<MouseGesture> parseMouseGestureList(String parametersFromConfigLine) {
        List<MouseGesture> gestures = new ArrayList<>();
        // Every segment yields a gesture, even one that parses to no button at all.
        String[] sBindings = parametersFromConfigLine.split(";");
        for (int i = 0; i < sBindings.length; i++) {
            String sBinding = sBindings[i];
            MouseGesture mg = MouseGesture.parseFromConfigLine(sBinding);
            gestures.add(mg);
        }
        return gestures;
    }

    /**
     * Encode l'inputBinding des gestes souris en une liste de paramètres séparés par des
     * point-virgules.
     * 
     * @return une chaine de caractère de la forme {@code nomtache::Clic Gauche;Ctrl+Meta+Alt Alt Graph}
     */
    public String writeLine() {
        StringBuilder s = new StringBuilder(this.getName() + "::");
        for (int i = 0; i < getGestures().size(); i++) {
            if (i > 0) {
                s.append(";");
            }
            s.append(getGestures().get(i).write());
        }
        return s.toString();
    }

    /**
     * @param bindingNew
     *            un Binding à comparer
     * @return true si le binding en comparaison indiquent tous les même gestes souris que nous.
     *         False sinon.
     */
    public boolean isEquivalent(InputBinding bindingNew) {
        // The lists must be the same size. A null entry in the other binding is skipped instead of
        // compared.
        if (this.getGestures().size() != bindingNew.getGestures().size()) {
            return false;
        }
        for (int i = 0; i < getGestures().size(); i++) {
            IGesture gesture = bindingNew.getGesture(i);
            if (gesture != null) {
                if (!gesture.equals(this.getGesture(i))) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Returns null instead of throwing past the end of the list.
     */
    private IGesture getGesture(int i) {
        return i >= getGestures().size() ? null : this.m_vGestures.get(i);
    }
    
    public void resetStates() {
        for (IGesture g : this.getGestures()) {
            g.resetStates();
        }
    }
}
