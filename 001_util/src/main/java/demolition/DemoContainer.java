package demolition;

import algo.IRvRegion;

import io.project.IRvProject;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import lorranix.RegionContainer;

import demolition.RvDemoManager.DEMO_STATUS;

/**
 * A region with its demolition status in a campaign.
 */
public class DemoContainer extends RegionContainer {
	private DEMO_STATUS m_status;

	public DemoContainer(IRvRegion region, IRvProject project, DEMO_STATUS status) {
		super(region, project);
		m_status = status != null ? status : DEMO_STATUS.NONE;
	}

	public DemoContainer(DemoContainer src) {
		this(src.getRegion(), src.getRelatedProject(), src.m_status);
		copyFrom(src);
	}

	/**
	 * Reads the status written by writeBinary.
	 */
	public DemoContainer(IRvRegion region, IRvProject project, DataInputStream stream) throws IOException {
		super(region, project);
		byte iStatus = stream.readByte();
		if (iStatus < 0 || iStatus >= DEMO_STATUS.values().length)
			throw new IOException("Error reading demolition status!");
		m_status = DEMO_STATUS.values()[iStatus];
	}

	public void writeBinary(DataOutputStream stream) throws IOException {
		stream.writeByte(m_status.ordinal());
	}

	public DEMO_STATUS getStatus() {
		return m_status;
	}

	/**
	 * Status of this container's item in the campaign of that index, NONE if there is none.
	 */
	public DEMO_STATUS getStatus(int iCampaign) {
		RvDemoCampaign camp = RvDemoManager.getInstance().getCampaign(iCampaign);
		return camp != null ? camp.getStatus(this) : DEMO_STATUS.NONE;
	}

	public void setStatus(DEMO_STATUS status) {
		m_status = status;
		setDirty(true);
	}

	/**
	 * A region with status NONE is kept in the campaign but not demolished.
	 */
	@Override
	public boolean isParticipating() {
		return m_status != DEMO_STATUS.NONE;
	}

	@Override
	public RegionContainer clone(IRvRegion other) {
		return new DemoContainer(other, m_project, m_status);
	}

	@Override
	protected String serialize(boolean bAdd) {
		return m_status.name();
	}

	@Override
	protected String getMetaKey() {
		return "KEY_VOLUME_DEMO";
	}

	@Override
	public String getState(String property) {
		return m_status.getName();
	}

	@Override
	protected boolean copyFrom(RegionContainer src) {
		if (!super.copyFrom(src) || !(src instanceof DemoContainer))
			return false;
		m_status = ((DemoContainer) src).m_status;
		return true;
	}
}
