package unnamed;

/**
 * A text label placed in the scene, built by a LabelEffect: its text and look (weight, density, opacity,
 * brightness) are among its properties, its place in the transform those give.
 */
public class LabelShape extends SelectableObject {

	public LabelShape(ApplicationState settings, Project2 project) {
		super(settings, project);
	}
}
