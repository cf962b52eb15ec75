package unnamed;

import tuples.Matrices.Mat4f;

import java.util.List;

import org.jogamp.java3d.Transform3D;

public class SceneHelper {

	/**
	 * Ajoute un objet au contrôleur.
	 * Si l'objet est un {@link ConfigEvent}, il est d'abord converti via {@link Catalog2}.
	 *
	 * @param ctrl le contrôleur applicatif
	 * @param obj  l'objet source (Item3 ou Document3)
	 */
	public static void addNode(Controller ctrl, Document2 obj) {
		if (ctrl == null || obj == null) return;

		Document2 doc = null;
		if (obj instanceof ConfigEvent) {
			Cache cache = ctrl.find(((ConfigEvent) obj).getKey()).getCache();
			if (obj instanceof Item3) {
				doc = Catalog2.fromItem((Item3) obj, cache, obj.getOwner());
			} else {
				doc = Catalog2.fromSource(((Document3) obj).getSource(), cache, true, obj.getOwner(), true, null);
			}
		}
		else {
			doc = obj;
		}
		ctrl.add(doc);
	}

	/**
	 * Retire un objet du contrôleur s'il y figure.
	 * Si l'objet est un {@link ConfigEvent}, il est aussi retiré du registre du contrôleur.
	 *
	 * @param ctrl le contrôleur applicatif
	 * @param obj  l'objet cible (Item3 ou Document3)
	 */
	public static void removeNode(Controller ctrl, Document2 obj) {
		if (ctrl == null || obj == null) return;

		List<?> children = ctrl.getNodes();
		if (children == null || !children.contains(obj)) return;

		if (obj instanceof ConfigEvent) {
			ctrl.getRegistry().unregister((ConfigEvent) obj);
		}
		ctrl.remove(obj);
	}

	/**
	 * Applique la transformation de vue du panneau et son échelle au projet.
	 *
	 * @param frame la fenêtre applicative
	 * @param main le panneau graphique de vue
	 * @param ctx le contexte d'application
	 */
	public static void applyTransform(MainFrame2 frame, BaseViewPanel main, Project2 ctx) {
		if (frame == null || main == null) return;
		AppContext appContext = frame.getContext();
		if (frame.getSelection() == null || appContext == null) return;

		EmbeddedPanel sp = main.getEmbeddedPanel();

		Transform3D view = sp.getTransform();
		Mat4f m4 = new Mat4f();
		view.get(m4);

		double dilatation = sp.getScale();
		Controller.transform(m4, (float) dilatation, ctx);
	}

}
