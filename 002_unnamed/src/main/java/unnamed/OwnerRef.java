/*
 * Holds one RenderReport owner, set at construction, only read.
 */
package unnamed;

public class OwnerRef {
	private RenderReport owner;

	public OwnerRef(RenderReport owner) {
		this.owner = owner;
	}

	public RenderReport getOwner() {
		return this.owner;
	}
}
