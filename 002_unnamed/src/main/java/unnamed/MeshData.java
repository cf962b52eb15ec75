package unnamed;

/** A mesh made for export or display by the shape factories (a mesh without message output). */
public class MeshData extends Mesh {

	public MeshData() {
		super(null);
	}
}
