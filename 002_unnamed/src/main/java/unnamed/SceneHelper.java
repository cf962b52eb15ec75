package unnamed;

import tuples.Matrices.Mat4f;

import java.util.List;

import org.jogamp.java3d.Transform3D;

import algo.IRvElement4D;
import app.appstate.RvAppState;
import app.de.RvDE;
import app.de.RvDEElement;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemGroup;
import app.group.RvGroupStructureNode;
import planning.RvMy4DModule;
import planning.RvMy4DPlanning;

public class SceneHelper {

	/**
	 * Ajoute un objet au contrôleur.
	 * Si l'objet est un élément du DE, il est d'abord copié dans le groupe des objets animés du projet.
	 *
	 * @param ctrl le contrôleur applicatif
	 * @param obj  l'objet source (item ou groupe)
	 */
	public static void addNode(RvMy4DPlanning ctrl, IRvElement4D obj) {
		if (ctrl == null || obj == null) return;

		IRvElement4D doc = null;
		if (obj instanceof RvDEElement) {
			RvGroupStructureNode cache = ctrl.getAnimatedObjetMy4DGroup(((RvDEElement) obj).getRelatedProject()).getGroupStructureNode();
			if (obj instanceof RvDEItem) {
				doc = RvDE.copyItem((RvDEItem) obj, cache, obj.name());
			} else {
				doc = RvDE.copyGroup(((RvDEItemGroup) obj).getGroupStructureNode(), cache, true, obj.name(), true, null);
			}
		}
		else {
			doc = obj;
		}
		ctrl.addAnimatedObject(doc);
	}

	/**
	 * Retire un objet du contrôleur s'il y figure.
	 * Si l'objet est un élément du DE, sa suppression est aussi demandée à l'état de l'application.
	 *
	 * @param ctrl le contrôleur applicatif
	 * @param obj  l'objet cible (item ou groupe)
	 */
	public static void removeNode(RvMy4DPlanning ctrl, IRvElement4D obj) {
		if (ctrl == null || obj == null) return;

		List<?> children = ctrl.getTransformableItemList();
		if (children == null || !children.contains(obj)) return;

		if (obj instanceof RvDEElement) {
			ctrl.getAppState().askToDeleteElement((RvDEElement) obj);
		}
		ctrl.removeAnimatedObject(obj);
	}

	/**
	 * Applique la transformation de vue du panneau et son échelle au projet.
	 *
	 * @param frame la fenêtre applicative
	 * @param main le panneau graphique de vue
	 * @param ctx le contexte d'application
	 */
	public static void applyTransform(RvMy4DModule frame, BaseViewPanel main, Project2 ctx) {
		if (frame == null || main == null) return;
		RvAppState appContext = frame.getAppState();
		if (frame.getMy4DPlanning() == null || appContext == null) return;

		EmbeddedPanel sp = main.getEmbeddedPanel();

		Transform3D view = sp.getTransform();
		Mat4f m4 = new Mat4f();
		view.get(m4);

		double dilatation = sp.fieldOfView();
		RvMy4DPlanning.createNewCamera(m4, (float) dilatation, ctx);
	}

}
