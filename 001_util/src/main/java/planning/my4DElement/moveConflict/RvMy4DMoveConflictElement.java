package planning.my4DElement.moveConflict;

import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import planning.RvMy4DynScenarioPlanningSelectionContext;
import planning.RvPanelTaskPlanning;
import planning.helper.RvMy4DHelper;
import planning.my4DElement.scenario.My4DynScenarioElement;

import rv3D.Reflect;

import tuples.Points;

import util.gen.RvUtilDate;
import util.orga.RvMethodHandler;
import util.units.UnitOfTime;

/**
 * 
 * Move conflict structure element.
 * 
 */
public class RvMy4DMoveConflictElement
{
	/** Number of minutes per day. */
	private static final int nbMinutesPerDay = 24 * 60;
	/** Number of seconds per day. */
	private static final int nbSecondsPerDay = 24 * 60 * 60;

	/*
	 * **************************************************
	 * MODEL PART
	 * **************************************************
	 */

	/** Element id. */
	private String m_id = "";

	/**
	 * Gets the id.
	 * 
	 * @return
	 */
	public String getId()
	{
		return m_id;
	}

	/**
	 * Set the id.
	 * 
	 * @param id
	 */
	public void setId(String id)
	{
		m_id = id;
	}

	/** Is hovered flag for shining */
	private boolean m_isHovered = false;

	public boolean isHovered()
	{
		return m_isHovered;
	}

	public void setHovered(boolean val)
	{
		m_isHovered = val;
	}

	/**
	 * Get attribute value.
	 */
	public Object getAttribute(String attributeName)
	{
		// The attribute name is the getter name invoked by reflection, for example "getScenario1".
		// The @Reflect getters are the ones the browser columns name.
		return RvMethodHandler.invokeMethod(attributeName, this);
	}

	/**
	 * Get attribute value as a string.
	 */
	@Reflect
	public Object getAttributeString(String attributeName)
	{
		Object obj = getAttribute(attributeName);

		// A null attribute is shown as an empty cell, not as the text "null".
		if (obj == null) { return new String(""); }

		return obj.toString();
	}

	/** Name. */
	private String m_name = "";
	/** Start date */
	private Calendar m_startDate;
	/** End date */
	private Calendar m_endDate;

	/**
	 * Get the name.
	 * 
	 * @return
	 */
	@Reflect
	public String getName()
	{
		return m_name;
	}

	/**
	 * Set the name.
	 * 
	 * @param name
	 */
	public void setName(String name)
	{
		m_name = name;
	}

	public String getType()
	{
		return "";
	}

	/**
	 * Gets the start date.
	 * 
	 * @return
	 */
	public Calendar getStartDate()
	{
		return m_startDate;
	}

	/**
	 * Set the start date.
	 * 
	 * @param cal
	 */
	public void setStartDate(Calendar cal)
	{
		m_startDate = cal;
	}

	/**
	 * Gets the end date.
	 * 
	 * @return
	 */
	public Calendar getEndDate()
	{
		return m_endDate;
	}

	/**
	 * Set the value of end date.
	 * 
	 * @param cal
	 */
	public void setEndDate(Calendar cal)
	{
		m_endDate = cal;
	}

	/**
	 * Gets the start date for a date format.
	 * 
	 * @param format
	 * @return
	 */
	public String getStartDateString(String format)
	{
		return RvUtilDate.getDateTimeString(m_startDate.getTime(), format);
	}

	/**
	 * Gets the end date for a date format.
	 * 
	 * @param format
	 * @return
	 */
	public String getEndDateString(String format)
	{
		return RvUtilDate.getDateTimeString(m_endDate.getTime(), format);
	}

	/**
	 * Gets value of duration (in days).
	 * 
	 * @return
	 */
	public double getDuration()
	{
		// The difference is truncated to whole minutes before dividing. For example, 36 h is 2160
		// min, and 2160 / 1440 gives 1.5 days. A 90 s span counts as 1 minute.
		long milsecs1 = m_startDate.getTimeInMillis();
		long milsecs2 = m_endDate.getTimeInMillis();

		long diff = milsecs2 - milsecs1;
		long dminutes = diff / (60 * 1000);

		return dminutes / (double) nbMinutesPerDay;
	}

	/**
	 * Gets human readable value of duration.
	 * 
	 * @return
	 */
	public String getDurationString()
	{
		return "" + getDuration();
	}

	/**
	 * Gets human readable value of duration.
	 * 
	 * @return
	 */
	public String getDurationSmartString()
	{
		// The helper takes milliseconds: the day count is converted and rounded to the millisecond.
		return RvMy4DHelper.getDurationSmartString(Math.round(UnitOfTime.ConvertToDefault(getDuration(), UnitOfTime.DAY)));
	}

	/** Scenario elements involved in the move conflict. */
	private ArrayList<My4DynScenarioElement> m_scenarioElementList = new ArrayList<My4DynScenarioElement>();

	/**
	 * Gets the scenario element list.
	 * 
	 * @return The scenario element list.
	 */
	public ArrayList<My4DynScenarioElement> getScenarioElementList()
	{
		return m_scenarioElementList;
	}

	/**
	 * Gets first scenario element name.
	 */
	@Reflect
	public String getScenarioElement1()
	{
		// Returns "" while the list holds fewer elements than the requested position, so rows for
		// incomplete conflicts still render.
		return m_scenarioElementList != null && m_scenarioElementList.size() >= 1 ? m_scenarioElementList.get(0)
				.getName() : "";
	}

	/**
	 * Gets second scenario element name.
	 */
	@Reflect
	public String getScenarioElement2()
	{
		return m_scenarioElementList != null && m_scenarioElementList.size() >= 2 ? m_scenarioElementList.get(1)
				.getName() : "";
	}

	/**
	 * Gets first scenario element scenario name.
	 */
	@Reflect
	public String getScenario1()
	{
		return m_scenarioElementList != null && m_scenarioElementList.size() >= 1 ? m_scenarioElementList.get(0)
				.getParent().getName() : "";
	}

	/**
	 * Gets second scenario element scenario name.
	 */
	@Reflect
	public String getScenario2()
	{
		return m_scenarioElementList != null && m_scenarioElementList.size() >= 2 ? m_scenarioElementList.get(1)
				.getParent().getName()
				: "";
	}

	/**
	 * Adds a scenario element to the move conflict.
	 * 
	 * @param activity
	 * @return
	 */
	public boolean addScenarioElement(My4DynScenarioElement activity)
	{
		// Duplicates are rejected and reported by returning false, so a pair never lists the same
		// element twice.
		if (!m_scenarioElementList.contains(activity))
		{
			m_scenarioElementList.add(activity);
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Removes a scenario element from the move conflict.
	 * 
	 * @param activity
	 * @return
	 */
	public boolean removeScenarioElement(My4DynScenarioElement activity)
	{
		if (m_scenarioElementList.contains(activity))
		{
			m_scenarioElementList.remove(activity);
			return true;
		}

		return false;
	}

	/*
	 * **************************************************
	 * DRAWING PART
	 * **************************************************
	 */

	/**
	 * Draws the graphical part of the move conflict without the string informations.
	 * 
	 * @return <code>true</code> if something is hovered.
	 */
	public boolean drawSelectCoActivity(boolean bDraw, Points.Point2f mousePosition, Graphics2D g2, Calendar dateStart,
			RvPanelTaskPlanning.RvPlanningDisplayGranularity planningDisplayGranularity,
			RvMy4DynScenarioPlanningSelectionContext selectionContext, int width)
	{
		boolean bSomethingIsHovered = false;

		// Each element is tested separately. If both elements are hovered, this conflict is added
		// to the hovered list twice.
		for (int i = 0; i < m_scenarioElementList.size(); i++)
		{
			My4DynScenarioElement scenarioElement = m_scenarioElementList.get(i);

			// Draw the current scenario element
			if (scenarioElement.drawSelectCoActivity(bDraw, mousePosition, g2, this, selectionContext, dateStart,
					planningDisplayGranularity, width, m_startDate, m_endDate))
			{
				bSomethingIsHovered = true;

				// Register this move conflict as hovered in the selection context
				ArrayList<RvMy4DMoveConflictElement> hoveredCoactivities = selectionContext.m_hoveredMoveConflict;
				// The hovered list is created lazily; a null list in the selection context means
				// nothing has been hovered yet.
				if (hoveredCoactivities == null)
				{
					hoveredCoactivities = new ArrayList<RvMy4DMoveConflictElement>();
					selectionContext.m_hoveredMoveConflict = hoveredCoactivities;
				}

				hoveredCoactivities.add(this);
			}
		}

		return bSomethingIsHovered;
	}

	/**
	 * 
	 * Gets the html text to display in the tooltip.
	 * 
	 * @return
	 */
	public String getPopupDescription()
	{
		// HTML for a Swing tooltip. The French labels are user-facing text.
		String str = "<H3><font color=\"black\">" + m_name + "</H3></font>";

		str += "<p>    Activités concernées :</p>";
		str += "<p>      - " + this.getScenarioElement1() + "</p>";
		str += "<p>      - " + this.getScenarioElement2() + "</p>";
		str += "<p>    Volumes concernés :</p>";

		str += "<p>    Plage temporelle :</p>";
		str += "<p>      - du " + RvUtilDate.getDateTimeString(m_startDate.getTime(), "dd.MM.yyyy HH:mm") + " au "
				+ RvUtilDate.getDateTimeString(m_endDate.getTime(), "dd.MM.yyyy HH:mm") + "</p>";
		str += "<p>      - durée (jours) " + this.getDuration() + "</p>";

		return str;
	}

	/**
	 * 
	 * Gets the move conflict list.
	 * The scenario elements are walked through in list order while keeping a list of open elements:
	 * an open element ending before the start of the current element is removed from the open list,
	 * any other open element overlaps the current one and a move conflict is created for the pair.
	 * The current element is then added to the open list.
	 * 
	 * @param scenarioEltList
	 * 
	 * @return
	 */
	public static List<RvMy4DMoveConflictElement> temporalOverlapForScenarioElt(List<My4DynScenarioElement> scenarioEltList)
	{
		// Each overlapping pair yields one conflict, in the order pairs are found. The window runs
		// from the current element's start to the earlier of the two ends. This is the true
		// overlap only when the input is ordered by start date.
		List<RvMy4DMoveConflictElement> moveConflictList = new ArrayList<RvMy4DMoveConflictElement>();

		List<My4DynScenarioElement> openScenarioElts = new ArrayList<My4DynScenarioElement>();

		for (int i = 0; i < scenarioEltList.size(); i++)
		{
			My4DynScenarioElement currentScenarioElt = scenarioEltList.get(i);

			// Elements without a start date cannot be placed in time, so they are skipped and
			// never opened.
			if (currentScenarioElt == null || currentScenarioElt.getStartDate() == null)
				continue;

			long startTimeCurrentScenarioElt = currentScenarioElt.getStartDate().getTimeInMillis();

			// Iterate over a copy because closed elements are removed from openScenarioElts inside
			// the loop.
			List<My4DynScenarioElement> openScenarioElts_tmp = new ArrayList<My4DynScenarioElement>();
			for (My4DynScenarioElement scenarioElt : openScenarioElts)
			{
				openScenarioElts_tmp.add(scenarioElt);
			}

			for (int j = 0; j < openScenarioElts_tmp.size(); j++)
			{
				My4DynScenarioElement openScenarioElt = openScenarioElts_tmp.get(j);
				// Every open element needs an end date, because only elements with a start date
				// are ever added to the open list.
				long endTimeOpenScenarioElt = openScenarioElt.getEndDate().getTimeInMillis();

				// The comparison is strict, so an element starting exactly when another ends still
				// counts as overlapping.
				if (startTimeCurrentScenarioElt > endTimeOpenScenarioElt)
				{
					openScenarioElts.remove(openScenarioElt);
				}
				else
				{
					RvMy4DMoveConflictElement moveConflit = new RvMy4DMoveConflictElement();
					// Both elements are flagged; the flag is only ever set to true here, never
					// cleared.
					currentScenarioElt.setMoveConflictFlag(true);
					openScenarioElt.setMoveConflictFlag(true);

					// Add scenario element
					moveConflit.addScenarioElement(currentScenarioElt);
					moveConflit.addScenarioElement(openScenarioElt);

					// Set start date
					moveConflit.setStartDate(currentScenarioElt.getStartDate());

					// Set end date
					long min = Math.min(openScenarioElt.getEndDate().getTimeInMillis(), currentScenarioElt.getEndDate()
							.getTimeInMillis());

					Calendar cal = Calendar.getInstance();
					cal.setTimeInMillis(min);
					moveConflit.setEndDate(cal);

					moveConflictList.add(moveConflit);
				}
			}

			// The current element stays open even after conflicts, so it can pair with later
			// elements too.
			openScenarioElts.add(currentScenarioElt);
		}

		// Name the move conflicts
		int ctr = 0;
		for (RvMy4DMoveConflictElement elem : moveConflictList)
		{
			// The counter is followed by a literal "1", giving MC-01, MC-11, MC-21 and so on.
			elem.setName("MC-" + ctr + "1");
			ctr++;
		}


		return moveConflictList;
	}
}
