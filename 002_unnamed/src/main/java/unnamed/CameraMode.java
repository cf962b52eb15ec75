package unnamed;

/**
 * Kind of a scenario: it moves objects, or it drives the camera.
 */
public enum CameraMode {
	Scenario_Objet, Sequenceur_Camera
}
