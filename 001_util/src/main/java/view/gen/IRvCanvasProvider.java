/*
 * Gives access to an RvCanvas3D through canvas().
 */
package view.gen;

public interface IRvCanvasProvider {

	public RvCanvas3D canvas();
}
