package properties;

import java.util.List;

import javax.swing.JComponent;

import rv3D.NotNull;

/**
 * Describes one row of the property table: the value, its source and how it is drawn and scripted.
 */
public interface IFieldDescriptor
{

	 /**
     * Construit le composant graphique de la propriété.
     *
     * @return le {@link JComponent} de la propriété.
     */
    JComponent render();

    /**
     * Retourne l'id du type de la propriété.
     */
    int id();

    /**
     * Retourne la propriété.
     *
     * @return {@link IProperty}
     */
    IProperty getProperty();

    /**
     * Retourne les contraintes à respecter pour la propriété en cas de modification de celle-ci.
     *
     * @return {@link RvConstraints}
     */
    RvConstraints getConstraints();

    /**
     * Retourne la source de la propriété.
     *
     * @return {@link IRvPropertyProvider}
     *
     */
    IRvPropertyProvider getProvider();

    /**
     * Renvoie le markup de script de la propriété.
     *
     * @param lines la liste des lignes qui composent le script.
     * @param indent correspond au nombre de tabulations à mettre.
     *
     * @return true si le markup est bien généré.
     */
    boolean toScript(@NotNull List< String> lines, int indent );

}
