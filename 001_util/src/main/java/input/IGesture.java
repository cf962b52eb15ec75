package input;

import java.util.List;

import rv3D.NotNull;

/**
 * Indique qu'une classe réalise un geste qui peut être intégré d'une fonction. Par exemple, une
 * classe qui définit un clic droit permet de réaliser la fonction 'rotation 3D'.
 * <p>
 * Les implémentations doivent gérer toutes méthodes isXXXDown() de sorte à savoir dire, à la demande,
 * si tel bouton est enfoncé ou si toutes les touches de modification sont relachées. Cela permet
 * d'mplémenter correctement toutes ces méthodes pour adhérer à cette interface. Tout cela permet à
 * la classe {@link InputBinding} de vérifier qu'il y a bien des gestes actifs
 */
public interface IGesture {

    /**
     * Puts every mouse button and modifier back to released.
     */
    public void resetStates();
    
    /**
     * Dit si le bouton Shift est enfoncé
     * 
     * @param bDown
     *            True si le bouton shift est enfoncé
     */
    public void setShiftButtonDown(boolean bDown);

    /**
     * Déclare le bouton Control enfoncé ou non
     * 
     * @param bDown
     *            True si le bouton ctrl est enfoncé
     */
    public void setCtrlButtonDown(boolean bDown);

    /**
     * Déclare le bouton Méta enfoncé ou non
     * 
     * @param bDown
     *            True si le bouton est enfoncé
     */
    public void setMetaButtonDown(boolean bDown);

    /**
     * Déclare le bouton Alt enfoncé
     * 
     * @param bDown
     *            True si le bouton alt est enfoncé
     */
    public void setAltButtonDown(boolean bDown);

    /**
     * Déclare le bouton Alt Gr enfoncé
     * 
     * @param bDown
     *            True si le bouton alt gr est enfoncé
     */
    public void setAltGraphButtonDown(boolean bDown);

    /**
     * @return true si le bouton Maj est enfoncé
     */
    public boolean isShiftDown();

    /**
     * @return true si le bouton contrôle est enfoncé
     */
    public boolean isControlDown();

    /**
     * @return true si le bouton méta est enfoncé
     */
    public boolean isMetaDown();

    /**
     * @return true si le bouton Alt est enfoncé
     */
    public boolean isAltDown();

    /**
     * @return true si le bouton AltGr est enfoncé
     */
    public boolean isAltGraphDown();

    /**
     * @return true si n'importe quel bouton modificateur est en cours d'enfoncement
     */
    public boolean isAnyModifierKeyDown();

    /**
     * @return false si ces gestures ne sont pas dupliquées, sinon il y a une erreur d'attribution de
     *         tâche.
     */
    @NotNull
    public static boolean hasDuplicates(List<IGesture> bindings) {
        // Pairwise comparison with equals, quadratic in the list size. An empty or single-element
        // list returns false.
        for (int i = 0; i < bindings.size(); i++) {
            for (int j = i + 1; j < bindings.size(); j++) {
                // An implementation that does not override equals makes this an identity
                // comparison.
                if (bindings.get(i).equals(bindings.get(j))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * @return une chaîne de caractères représentant le geste en cours, pour la sauvegarde de la
     *         configuration dans le fichier
     */
    @NotNull
    public String write();

    /**
     * Décode une chaîne de caractère correspondante au geste qu'il encode. Gère si besoin la
     * sauvegarde du geste qu'il encode
     * 
     * @return True si le geste a pu être parsé
     */
    public boolean parse(@NotNull String s);
}
