package demolition;

import algo.IRvRegion;

import io.project.IRvProject;

import tag.object.RvClippingItem;

import lorranix.RegionContainer;

import demolition.RvClippingManager.ClippingState;

/**
 * A region that isolates (keeps only the points inside) or excludes (removes the points inside)
 * points of the cloud.
 */
public class ClippingContainer extends RegionContainer {
	protected ClippingState m_eState;

	/**
	 * The state is the source state of a clipping item, ISOLATE for any other region.
	 */
	public ClippingContainer(IRvRegion region) {
		this(region, (IRvProject) null);
	}

	public ClippingContainer(IRvRegion region, IRvProject project) {
		this(region, project, region instanceof RvClippingItem ? ((RvClippingItem) region).getStateSource()
				: ClippingState.ISOLATE);
	}

	public ClippingContainer(IRvRegion region, ClippingState eState) {
		this(region, null, eState);
	}

	public ClippingContainer(IRvRegion region, IRvProject project, ClippingState eState) {
		super(region, project);
		m_eState = eState != null ? eState : ClippingState.NONE;
	}

	public ClippingState getClipping() {
		return m_eState;
	}

	public void setState(ClippingState eState) {
		m_eState = eState;
	}

	@Override
	public boolean isIsolated() {
		return m_eState == ClippingState.ISOLATE;
	}

	/**
	 * A region in state NONE clips nothing.
	 */
	@Override
	public boolean isParticipating() {
		return m_eState != ClippingState.NONE;
	}

	@Override
	public RegionContainer clone(IRvRegion other) {
		return new ClippingContainer(other, m_project, m_eState);
	}

	/**
	 * The state name, which ClippingState.fromString reads back.
	 */
	@Override
	protected String serialize(boolean bAdd) {
		return m_eState.name();
	}

	@Override
	protected String getMetaKey() {
		return "KEY_VOLUME_CLIPPING";
	}

	@Override
	public String getState(String property) {
		return m_eState.getName();
	}

	@Override
	protected boolean copyFrom(RegionContainer src) {
		if (!super.copyFrom(src) || !(src instanceof ClippingContainer))
			return false;
		m_eState = ((ClippingContainer) src).m_eState;
		return true;
	}
}
