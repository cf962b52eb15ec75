/*
 * Provides one shared instance, created on first use, that holds the exclusion volumes. Adding
 * skips null and duplicates, and the getter returns the live list, so changes made by callers show
 * up here.
 */
package algo.detection;

import algo.IRvRegion;
import algo.IRvVolume;

import java.util.ArrayList;
import java.util.List;

public class RvDetectionManager
{
	private List<IRvRegion> m_exclusionVolumes = new ArrayList<>();

	private static RvDetectionManager s_current;

	public static RvDetectionManager getCurrent()
	{
		if (s_current == null)
		{
			s_current = new RvDetectionManager();
		}
		
		return s_current;
	}
	
	public List<IRvRegion> getExclusionVolumes()
	{
		return m_exclusionVolumes;
	}

	public void addExclusionVolume(IRvVolume volume)
	{
		if (volume == null)
			return;

		if (m_exclusionVolumes == null)
		{
			m_exclusionVolumes = new ArrayList<>();
		}
		if (!m_exclusionVolumes.contains(volume))
		{
			m_exclusionVolumes.add(volume);	
		}
	}
	
}
