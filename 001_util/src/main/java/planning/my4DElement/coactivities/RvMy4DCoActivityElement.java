/*
 * Models a co-activity: two planning activities whose volumes meet in space during a shared time
 * window, with the window kept as start and end calendars. The static temporalAndSpatialOverlap
 * sweeps an activity list, keeps the activities still open at each start time, and passes each
 * open/current pair to spatialOverlap, which builds one element per matching volume pair. Each
 * element feeds a tree table through by-name attribute lookup. It draws by delegating to its
 * activities and registering itself in the shared selection context, and it produces an HTML
 * popup. Names are assigned only once the sweep has finished.
 */
package planning.my4DElement.coactivities;

import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import planning.RvMy4DPlanningSelectionContext;
import planning.RvPanelTaskPlanning;
import planning.helper.RvMy4DHelper;
import planning.my4DElement.tasks.RvMy4DActivityNode;
import planning.my4DElement.volumes.RvMy4DVolume;

import rv3D.Reflect;

import tuples.Points;

import util.components.treeTable.IRvTreeTableComponent;
import util.gen.RvUtilDate;
import util.orga.RvMethodHandler;
import util.units.UnitOfTime;

public class RvMy4DCoActivityElement implements IRvTreeTableComponent
{
  /**
   * getDuration divides whole minutes by this value to give fractional days.
   */
  private static final int nbMinutesPerDay = 1440;
  private static final int nbSecondsPerDay = nbMinutesPerDay * 60; // 86400

  private String m_id = "";

  public String getId()
  {
    return m_id;
  }

  public void setId(String id)
  {
    m_id = id;
  }

  private boolean m_isHovered = false;
  
  public boolean isHovered()
  {
    return m_isHovered;
  }

  public void setHovered(boolean val)
  {
    m_isHovered = val;
  }

  public Object getAttribute(String methodNameWithPossibleStringArgument) 
  {
    return RvMethodHandler.invokeMethod(methodNameWithPossibleStringArgument, this);
  }

  /**
   * A null attribute becomes an empty string, so callers always get text back.
   */
  @Reflect
  public Object getAttributeString(String methodNameWithPossibleStringArgument) 
  {
    Object obj = getAttribute(methodNameWithPossibleStringArgument);
    if(obj == null)
      return new String("");
    else
      return obj.toString();
  }

  private String m_name = "";

  private Calendar m_activityStartDate;
  private Calendar m_activityEndDate;

  @Reflect
  public String getName()
  {
    return m_name;
  }

  public void setName(String name)
  {
    m_name = name;
  }

  @Reflect
  public String getType()
  {
    return "";
  }

  public String type()
  {
    return "";
  }

  @Reflect
  public String getStartDateString(String format)
  {
    return "";
  }

  @Reflect
  public String getEndDateString(String format)
  {
    return "";
  }

  public Calendar getActivityStartDate()
  {
    return m_activityStartDate;
  }
  public void setActivityStartDate(Calendar cal)
  {
    m_activityStartDate = cal;
  }

  public Calendar getActivityEndDate()
  {
    return m_activityEndDate;
  }
  public void setActivityEndDate(Calendar cal)
  {
    m_activityEndDate = cal;
  }

  /**
   * Requires the start date to be set; a null calendar makes getTime throw.
   */
  public String getActivityStartDateString(String format)
  {
    return RvUtilDate.getDateTimeString(m_activityStartDate.getTime(), format);
  }

  public String getActivityEndDateString(String format)
  {
    return RvUtilDate.getDateTimeString(m_activityEndDate.getTime(), format);
  }

  /**
   * Whole minutes are kept by integer division before converting to days. For example, a gap of 36
   * h 30 s is 129630000 ms, which truncates to 2160 minutes and gives 1.5 days. The result is
   * negative when the end precedes the start.
   */
  public double getDuration()
  {
    long milsecs1= m_activityStartDate.getTimeInMillis();
    long milsecs2 = m_activityEndDate.getTimeInMillis();
    long diff = milsecs2 - milsecs1;
    long dminutes = diff / (60 * 1000);
    return (double)dminutes / nbMinutesPerDay;
  }

  public String getDurationString()
  {
    return "" + getDuration() ;  
  }


  @Reflect
  public String getDurationSmartString()
  {
    // The helper takes milliseconds: the day count is converted and rounded to the millisecond.
    return RvMy4DHelper.getDurationSmartString(Math.round(UnitOfTime.ConvertToDefault(getDuration(), UnitOfTime.DAY)));
  }

  private ArrayList<RvMy4DActivityNode>  m_activityList = new ArrayList<RvMy4DActivityNode>();

  public ArrayList<RvMy4DActivityNode> getActivityList()
  {
    return m_activityList;
  }

  /**
   * Returns an empty string when the list holds fewer than one entry; the popup relies on this to
   * print a blank line instead of failing.
   */
  @Reflect
  public String getNameActivity1()
  {
    return (m_activityList != null && m_activityList.size() >= 1) ? m_activityList.get(0).getName() : "";
  }

  @Reflect
  public String getNameActivity2()
  {
    return (m_activityList != null && m_activityList.size() >= 2) ? m_activityList.get(1).getName() : "";
  }

  private ArrayList<RvMy4DVolume> m_volumeList = new ArrayList<RvMy4DVolume>();

  public ArrayList<RvMy4DVolume> getVolumeList()
  {
    return m_volumeList;
  }

  @Reflect
  public String getNameVolume1()
  {
    // The shown name is that of the volume's item, not of the volume itself.
    return (m_volumeList != null && m_volumeList.size() >= 1) ? m_volumeList.get(0).getItem().getName() : "";
  }

  @Reflect
  public String getNameVolume2()
  {
    return (m_volumeList != null && m_volumeList.size() >= 2) ? m_volumeList.get(1).getItem().getName() : "";
  }

  /**
   * Duplicates are rejected by contains. When spatialOverlap pairs a volume with itself, the
   * second add returns false, so the element holds one volume and getNameVolume2 yields an empty
   * string.
   */
  public boolean addVolume(RvMy4DVolume volume)
  {
    if(!m_volumeList.contains(volume))
    {
      m_volumeList.add(volume);
      return true;
    }
    else
      return false;
  }

  /**
   * Returns false and leaves the list unchanged when the volume is absent.
   */
  public boolean removeVolume(RvMy4DVolume volume)
  {
    if(m_volumeList.contains(volume))
    {
      m_volumeList.remove(volume);
      return true;
    }
    else
      return false;
  }

  /**
   * Same duplicate rule as addVolume, applied to activities.
   */
  public boolean addActivity(RvMy4DActivityNode activity)
  {
    if(!m_activityList.contains(activity))
    {
      m_activityList.add(activity);
      return true;
    }
    else
      return false;
  }

  public boolean removeActivity(RvMy4DActivityNode activity)
  {
    if(m_activityList.contains(activity))
    {
      m_activityList.remove(activity);
      return true;
    }
    else
      return false;
  }

  /**
   * Each activity draws or hit-tests its part against this element's own time window. The return
   * value tells the caller whether the mouse is over any part.
   */
  public boolean drawSelectCoActivity(
    boolean bDraw,
    Points.Point2f mousePosition, 
    Graphics2D g2, 
    Calendar dateStart, 
    RvPanelTaskPlanning.RvPlanningDisplayGranularity planningDisplayGranularity,
    RvMy4DPlanningSelectionContext selectionContext,
    int width)
  {
    boolean bSomethingIsHovered = false;
    // Draw the activities part of the coactivity
    for(int i = 0; i < m_activityList.size(); i++)
    {
      RvMy4DActivityNode activity = m_activityList.get(i);
      if(
        activity.drawSelectCoActivity(
          bDraw, 
          mousePosition, 
          g2, 
          this, 
          selectionContext,
          dateStart, 
          planningDisplayGranularity, 
          width,
          m_activityStartDate,
          m_activityEndDate))
      {
        bSomethingIsHovered = true;
        // The hovered list is shared through the selection context and created lazily. This
        // element is added once per hovered activity, so it can appear twice.
        ArrayList<RvMy4DCoActivityElement> hoveredCoactivities = selectionContext.m_hoveredCoactivities;
        if(hoveredCoactivities == null)
        {
          hoveredCoactivities = new ArrayList<RvMy4DCoActivityElement>();
          selectionContext.m_hoveredCoactivities = hoveredCoactivities;
        }
        hoveredCoactivities.add(this);
      }
    }
    return bSomethingIsHovered;
  }

  /**
   * Builds HTML with French labels. Both dates must be set, and the duration is printed as
   * fractional days.
   */
  public String getPopupDescription()
  {
    String str = "<H3>" + "<font color=\"black\">" + m_name  + "</H3></font>";

    str += "<p>    Activités concernées :</p>";

    str += "<p>      - " + getNameActivity1() + "</p>";
    str += "<p>      - " + getNameActivity2() + "</p>";

    str += "<p>    Volumes concernés :</p>";

    str += "<p>      - " + getNameVolume1() + "</p>";
    str += "<p>      - " + getNameVolume2() + "</p>";

    str += "<p>    Plage temporelle :</p>";

    str += "<p>      - " + "du " + RvUtilDate.getDateTimeString(m_activityStartDate.getTime(), "dd.MM.yyyy HH:mm") + " au " + RvUtilDate.getDateTimeString(m_activityEndDate.getTime(), "dd.MM.yyyy HH:mm") + "</p>";
    str += "<p>      - " + "durée (jours) " + getDuration()+ "</p>";

    return str;
  }

  /**
   * Returns null rather than an empty list when no volume pair matches, which is why the caller
   * checks for null. Every matching pair yields its own element: with 2 volumes against 3, up to 6
   * elements. A pair matches when both entries are the same volume object or their item bounding
   * boxes intersect.
   */
  public static List<RvMy4DCoActivityElement> spatialOverlap(
    RvMy4DActivityNode activity1,
    RvMy4DActivityNode activity2)
  {
    List<RvMy4DCoActivityElement> coActivityList = null;
    
    for(int j = 0; j < activity1.getVolumeList().size(); j++)
    {
      RvMy4DVolume volume1 = activity1.getVolumeList().get(j);

      for(int k = 0; k < activity2.getVolumeList().size(); k++)
      {
        RvMy4DVolume volume2 = activity2.getVolumeList().get(k);

        if(volume1 == volume2 || volume1.getItem().intersects_raw(volume2.getItem().getBoundingBox()))
        {
          RvMy4DCoActivityElement coActivity = new RvMy4DCoActivityElement();
          // Both activities are flagged as soon as any pair matches.
          activity1.setCoActivity(true);
          activity2.setCoActivity(true);
          coActivity.addActivity(activity1);
          coActivity.addActivity(activity2);
          coActivity.addVolume(volume1);
          coActivity.addVolume(volume2);

          // The window starts at the second activity's start. The sweep passes the current
          // activity second, which is the later start when the list is ordered by start date.
          coActivity.setActivityStartDate(activity2.getStartDate());

          // The window ends at the earlier of the two end dates.
          long min = Math.min(activity1.getEndDate().getTimeInMillis(), activity2.getEndDate().getTimeInMillis());
          Calendar cal = Calendar.getInstance();
          cal.setTimeInMillis(min);
          coActivity.setActivityEndDate(cal); 
          
          if(coActivityList == null)
            coActivityList = new ArrayList<RvMy4DCoActivityElement>();
          
          coActivityList.add(coActivity);
        }
      }
    }
    return coActivityList;
  }
  
  
  public static List<RvMy4DCoActivityElement> temporalAndSpatialOverlap(
    List<RvMy4DActivityNode> activityList)
  {

    List<RvMy4DCoActivityElement> coActivityList = new ArrayList<RvMy4DCoActivityElement>();


    List<RvMy4DActivityNode> openActivities = new ArrayList<RvMy4DActivityNode>();

    // Flags are cleared first so that only pairs found in this run end up marked.
    for(RvMy4DActivityNode activity : activityList)
    {
      activity.setCoActivity(false);
    }

    for(int i = 0; i < activityList.size(); i++)
    {
      RvMy4DActivityNode currentActivity = activityList.get(i);
      long startTimeCurrentActivity = currentActivity.getStartDate().getTimeInMillis();

      // The open list is iterated through a copy because expired entries are removed from the
      // original inside the loop.
      List<RvMy4DActivityNode> openActivities_tmp = new ArrayList<RvMy4DActivityNode>();
      for(RvMy4DActivityNode activity : openActivities)
        openActivities_tmp.add(activity);

      for(int j = 0; j < openActivities_tmp.size(); j++)
      {
        RvMy4DActivityNode openActivity = openActivities_tmp.get(j);
        long endTimeOpenActivity = openActivity.getEndDate().getTimeInMillis();
        
        // The test is strict: an open activity ending at 10:00 is still tested against one
        // starting at 10:00. Entries are dropped only by comparison with a later start, which
        // finds every temporal overlap when the list is ordered by start date.
        if(startTimeCurrentActivity > endTimeOpenActivity)
        {
          openActivities.remove(openActivity);
        }
        else
        {
          List<RvMy4DCoActivityElement> lst = spatialOverlap(openActivity, currentActivity);
          if(lst != null && lst.size() > 0)
            coActivityList.addAll(lst);
        }
      }

      // The current activity is added after the comparisons, so it is never paired with itself.
      openActivities.add(currentActivity);
    }
    // Names follow list order. With ctr 0 the concatenation gives "CA-01", and with ctr 12 it
    // gives "CA-121".
    int ctr = 0;
    for(RvMy4DCoActivityElement elem : coActivityList)
    {
      elem.setName("CA-" + ctr + "1");
      ctr++;
    }
    
    return coActivityList;
  }
}
