package util.orga;

import java.util.List;

/**
 * Noeud d'un arbre ou d'un graphe, parcouru par {@link util.gen.RvUtilTraverse}.
 *
 * @param <T> type des enfants
 */
public interface IRvNode<T extends IRvNode<?>> {

	/** @return le nom du noeud */
	String getName();

	/** @return les enfants du noeud, vide pour une feuille */
	List<T> getChildren();
}
