package clash;

import algo.IRvRegion;

import app.deitem.RvDEItem;
import app.deitem.RvDEItemHelper;

import io.project.IRvProject;

import java.util.Map;
import java.util.Set;

import util.orga.RvConfigurationManager;

import lorranix.RegionContainer;

/**
 * a container for a volume;
 *
 */
public class ClashContainer extends RegionContainer {
	/**
	 * Stored as the "threshold" parameter of the item metadata under getMetaKey.
	 */
	protected float m_fThreshold;

	public ClashContainer(IRvRegion vol, IRvProject project) {
		this(vol, project, 0.f);
	}

	public ClashContainer(IRvRegion vol, IRvProject project, float fThreshold) {
		super(vol, project);
		m_fThreshold = fThreshold;
	}

	@Override
	public RegionContainer clone(IRvRegion withThisRegion) {
		return new ClashContainer(withThisRegion, m_project, m_fThreshold);
	}

	/**
	 * Only regions that are RvDEItem are serialized; others give an empty string.
	 */
	@Override
	protected String serialize(boolean bWrite) {
		// for the moment a clash container is only for an RvDEItem
		if (!(getRegion() instanceof RvDEItem)) {
			return ""; // only return nothing
		}

		RvConfigurationManager paramMgr = RvClashManager.getDEParams((RvDEItem) getRegion(), getMetaKey());

		// On read, 0.3 is the value kept when no stored parameter provides one.
		if (!bWrite) m_fThreshold = 0.3f;
		if (paramMgr != null || bWrite) {
			// On write, the stored parameters are replaced by a fresh manager holding only
			// "threshold", filled by the loop below, whether or not stored parameters exist.
			if (bWrite) {
				paramMgr = new RvConfigurationManager();
				paramMgr.setConfigurationItem("threshold", "");
			}

			final Set<Map.Entry<Object, Object>> set = paramMgr.getiterableSet();
			for (final Map.Entry<Object, Object> entry : set) {
				final String tag = (String) entry.getKey();
				final String valStr = (String) entry.getValue();

				switch (tag.toLowerCase()) {
					case "threshold" -> {
						if (!bWrite) {
							m_fThreshold = Float.parseFloat(valStr);
						} else {
							entry.setValue(Float.toString(m_fThreshold));
						}
					}
				}
			}
		}

		return RvDEItemHelper.concatItemParameters(paramMgr);
	}

	@Override
	public String getMetaKey() {
		return "KEY_VOLUME_CLASH";
	}

	@Override
	public String getState(String sIndex) {
		return "N/A";
	}

	@Override
	public boolean isParticipating() {
		return true;
	}

	@Override
	protected boolean copyFrom(RegionContainer src) {
		// Copies only from another ClashContainer, after the base copy succeeds.
		if (!super.copyFrom(src)) {
			return false;
		}

		if (src instanceof ClashContainer e) {
			m_fThreshold = e.m_fThreshold;
			return true;
		}

		return false;
	}
}
