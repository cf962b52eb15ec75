/*
 * Holds the 3D view settings: point-cloud performance parameters, CAD performance parameters and
 * two background colors. Both parameter sets are exposed through their interfaces by delegating to
 * the held objects. Setters write into those objects, first swapping in a new instance when the
 * held one's class is an enum. Change listeners are notified only by setColorsBG; no other setter
 * calls dispatch.
 */
package util.config;

import java.awt.Color;
import java.util.Collection;
import java.util.HashSet;
import java.util.function.Consumer;

import preferences.CADPerfParams;
import preferences.CloudPerfParams;
import preferences.I3DCADPerfParams;
import preferences.I3DCloudPerfParams;

public class CloudVisParams implements I3DCloudPerfParams, I3DCADPerfParams
{
    protected CloudPerfParams   m_cloudParamsPerf;
    protected CADPerfParams     m_cadParamsPerf;
    protected Color             m_colorBGTop;
    protected Color             m_colorBGBottom;

    public CloudVisParams()
    {
	m_cloudParamsPerf = new CloudPerfParams();
	m_cadParamsPerf = new CADPerfParams();

	// Default background colors for top and bottom, kept until setColorsBG or the single-color
	// setters replace them.
	m_colorBGTop = new Color(51, 153, 255);
        m_colorBGBottom = new Color(204, 204, 204);
    }
    
    /**
     * A HashSet, so registering the same listener twice keeps one entry, and the notification
     * order is unspecified.
     */
    private final Collection<Consumer<CloudVisParams>> m_listeners = new HashSet<>();
    
    public void addChangeListener(Consumer<CloudVisParams> listener) {
	m_listeners.add(listener);
    }
    
    public boolean removeChangeListener(Consumer<CloudVisParams> listener) {
	return m_listeners.remove(listener);
    }
    
    private void dispatch() {
	// Each listener receives this object; a listener that adds or removes listeners during the
	// call makes HashSet.forEach throw ConcurrentModificationException.
	m_listeners.forEach(l -> l.accept(this));
    }
    
    @Override
    public String getText() {
        // Text is not stored: getText always returns null and setText ignores its argument.
        return null;
    }

    @Override
    public void setText(String text) {
    }

    @Override
    public int getPointsBudget() {
	return m_cloudParamsPerf.getPointsBudget();
    }

    @Override
    public int getSizeEnhance() {
	return m_cloudParamsPerf.getSizeEnhance();
    }

    @Override
    public boolean isDoDegrade() {
	return m_cloudParamsPerf.isDoDegrade();
    }

    @Override
    public int getTriangleBudget() {
	return m_cadParamsPerf.getTriangleBudget();
    }

    @Override
    public int getMinSizeDisplay() {
	return m_cadParamsPerf.getMinSizeDisplay();
    }

    @Override
    public int getDistanceForceDisplay() {
	return m_cadParamsPerf.getDistanceForceDisplay();
    }

    @Override
    public void setPointsBudget(int iMillions) 
    {
	// When the held object's class reports itself as an enum, it is first replaced by a new
	// CloudPerfParams built from it, so the value lands on that new instance; the two following
	// setters and the three CAD setters apply the same step to their own object.
	if ( m_cloudParamsPerf.getClass().isEnum() )
	{
	    m_cloudParamsPerf = new CloudPerfParams(m_cloudParamsPerf);
	}
	
	m_cloudParamsPerf.setPointsBudget( iMillions );
    }

    @Override
    public void setSizeEnhance(int iSizeEnhanced) 
    {
	if ( m_cloudParamsPerf.getClass().isEnum() )
	{
	    m_cloudParamsPerf = new CloudPerfParams(m_cloudParamsPerf);
	}
	
	m_cloudParamsPerf.setSizeEnhance( iSizeEnhanced );
    }

    @Override
    public void setDoDegrade(boolean bDoDegrade) 
    {
	if ( m_cloudParamsPerf.getClass().isEnum() )
	{
	    m_cloudParamsPerf = new CloudPerfParams(m_cloudParamsPerf);
	}
	
	m_cloudParamsPerf.setDoDegrade( bDoDegrade );
    }

    @Override
    public void setTriangleBudget(int iMillions)
    {
	if ( m_cadParamsPerf.getClass().isEnum() )
	{
	    m_cadParamsPerf = new CADPerfParams(m_cadParamsPerf);
	}
	
	m_cadParamsPerf.setTriangleBudget( iMillions );
    }

    @Override
    public void setMinSizeDisplay(int minSizeDisplay)
    {
	if ( m_cadParamsPerf.getClass().isEnum() )
	{
	    m_cadParamsPerf = new CADPerfParams(m_cadParamsPerf);
	}
	
	m_cadParamsPerf.setMinSizeDisplay( minSizeDisplay );
    }

    @Override
    public void setDistanceForceDisplay(int distanceForceDisplay)
    {
	if ( m_cadParamsPerf.getClass().isEnum() )
	{
	    m_cadParamsPerf = new CADPerfParams(m_cadParamsPerf);
	}
	
	m_cadParamsPerf.setDistanceForceDisplay( distanceForceDisplay );
    }

    public void setColorsBG( Color clrTop, Color clrBottom )
    {
	m_colorBGTop = clrTop;
	m_colorBGBottom = clrBottom;
        // This is the only place listeners are notified; setColorBGTop and setColorBGBottom change
        // the colors without telling them.
        dispatch();
    }

    public void setColorBGTop(Color color){	m_colorBGTop = color; }
    public void setColorBGBottom(Color color){	m_colorBGBottom = color; }
    public Color getColorBGTop(){ return m_colorBGTop; }
    public Color getColorBGBottom(){ return m_colorBGBottom; }
    
    /**
     * Returns the held object itself, so setters called on it change these settings directly,
     * skipping the enum swap and the listeners.
     */
    public I3DCloudPerfParams getCloudParams(){ return m_cloudParamsPerf; }
    public void setCloudPerfParams(I3DCloudPerfParams paramsPerf)
    {
	// Replaces the held object with a new CloudPerfParams built from the argument; listeners are
	// not notified, and setCADPerfParams below does the same for the CAD side.
	m_cloudParamsPerf = new CloudPerfParams(paramsPerf);
    }
    
    public I3DCADPerfParams getCADParams(){ return m_cadParamsPerf; }
    public void setCADPerfParams(I3DCADPerfParams paramsPerf)
    {
	m_cadParamsPerf = new CADPerfParams(paramsPerf);
    }
}
