/*
 * Holds one planning task: its id, WBS code, scheduled, earliest, latest and original dates, a
 * duration in milliseconds, and links to successors, predecessors, children and parent. The full
 * constructor copies the imported columns, derives the duration from end minus start, snapshots
 * the original dates and logs date inconsistencies into the task's message manager, which
 * hasErrors then reports. With every task keyed by id in a TreeMap, successorLinkage turns
 * successor strings into two-way links, and findLeaf walks the child tree, swapping leaf tasks for
 * RvMy4DActivityNode objects under shared RvMy4DBusinessNode objects. Drawing uses the planning's
 * row settings, and writeBinary and readBinary persist the fields in one fixed order.
 */
package planning.my4DElement.tasks;

import app.appstate.RvAppState;
import app.deitem.RvDEItem;

import event.RvContextMenuEvent;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TreeMap;

import main.MySurveyAppState;

import planning.RvMy4DPlanning;
import planning.RvMy4DPlanningSelectionContext;
import planning.RvPanelTaskPlanning;
import planning.helper.IRvMy4DInconsistency;
import planning.helper.IRvTopChrono;
import planning.helper.RvMy4DHelper;
import planning.my4DElement.scenario.My4DynScenario;

import rv3D.Reflect;

import tuples.Points;

import util.components.popup.IRvMenuItem;
import util.components.popup.RvContextualMenuManager;
import util.components.treeTable.IRvTableDisplayable;
import util.components.treeTable.IRvTreeTableComponent;
import util.components.treeTable.RvTreeTableUserObject;
import util.components.treeTable.RvTreeTableUserObjectStructure;
import util.gen.RvUtilDate;
import util.graphics.RvUtilJava2D;
import util.logging.Rvlog;
import util.orga.RvMessageManager;
import util.orga.RvMethodHandler;

import view.pov.IRvMenuProvider;

/**
 * 
 *          This class defines a task
 */
public class My4DTask implements IRvMy4DInconsistency, IRvTopChrono, IRvMenuProvider, IRvTableDisplayable, IRvTreeTableComponent
{
	/**
	 * Separator appended after every raw-data column by getCurrentRawData, including the last
	 * column, so each line ends with ";" before the newline.
	 */
	private final static String DELIMITER = ";";
	private final static String NEW_LINE_SEPARATOR = "\n";

	/**
	 * Minutes in a day (1440); getDuration divides whole minutes by it to get fractional days.
	 */
	private final static int nbMinutesPerDay = 24 * 60;
	private final static int nbSecondsPerDay = 24 * 60 * 60;

	/**
	 * findLeaf tags the business nodes it creates BUSINESS and the activity nodes ACTIVITY; a new
	 * task starts as ACTIVITY.
	 */
	public enum TaskType
	{
		ACTIVITY, BUSINESS
	}

	/**
	 * Copied onto the nodes built in findLeaf and stored as the first boolean of the binary
	 * record.
	 */
	protected boolean	m_bIsMy4Data		= false;

	public boolean getIsMy4Data()
	{
		return m_bIsMy4Data;
	}

	public void setIsMy4Data(boolean value)
	{
		m_bIsMy4Data = value;
	}

	protected TaskType	m_taskType	= TaskType.ACTIVITY;

	public TaskType getTaskType()
	{
		return m_taskType;
	}

	public void setTaskType(TaskType value)
	{
		m_taskType = value;
	}

	/**
	 * Only reachable through its getter and setter; writeBinary does not store it.
	 */
	protected boolean	m_bLink	= false;

	public void setLinKStatus(boolean isLink)
	{
		m_bLink = isLink;
	}

	public boolean getLinKStatus()
	{
		return m_bLink;
	}

	/**
	 * Copied onto the nodes built in findLeaf and stored as the second boolean of the binary
	 * record.
	 */
	protected boolean	m_bDirty	= false;

	public boolean getDirty()
	{
		return m_bDirty;
	}

	public void setDirty(boolean value)
	{
		m_bDirty = value;
	}

	@Override
	public String getId()
	{
		return m_id;
	}

	public void setId(String id)
	{
		m_id = id;
	}

	/**
	 * Stays "-1" until the constructor, setId or readBinary sets it; successorLinkage and findLeaf
	 * use the id as the key in the task map.
	 */
	protected String	m_id	= "-1";

	@Override
	@Reflect
	public String getName()
	{
		return m_name;
	}

	public void setName(String name)
	{
		m_name = name;
	}

	protected String	m_name	= "";

	public ArrayList<String> getSucessorString()
	{
		return m_successorString;
	}

	public void setSucessorString(ArrayList<String> successor)
	{
		m_successorString = successor;
	}

	/**
	 * Successor references as they arrived from the source; successorLinkage parses each one into
	 * an id, and readBinary refills the list from the stored successor ids.
	 */
	protected ArrayList<String>	m_successorString	= new ArrayList<String>();

	public ArrayList<My4DTask> getSucessors()
	{
		return m_successors;
	}

	public void setSucessors(ArrayList<My4DTask> successor)
	{
		m_successors = successor;
	}

	/**
	 * Resolved successor tasks, filled by successorLinkage, which also adds this task to each
	 * successor's predecessor list so both directions match.
	 */
	protected ArrayList<My4DTask>	m_successors	= new ArrayList<My4DTask>();

	public ArrayList<My4DTask> getPredecessor()
	{
		return m_predecessor;
	}

	public void setPredecessor(ArrayList<My4DTask> predecessor)
	{
		m_predecessor = predecessor;
	}

	/**
	 * Filled only from the other side, when a predecessor runs successorLinkage; readBinary clears
	 * it and leaves it empty.
	 */
	protected ArrayList<My4DTask>	m_predecessor	= new ArrayList<My4DTask>();

	/**
	 * Returns the millisecond duration as decimal text; the text held in m_durationString is read
	 * by getCurrentRawData instead.
	 */
	public String getDurationString()
	{
		return ""+ m_duration;
	}

	public void setDurationString(String duration)
	{
		m_durationString = duration;
	}

	/**
	 * Duration column text as received; getCurrentRawData writes it back into the duration column
	 * unchanged.
	 */
	protected String	m_durationString	= "";

	@Reflect
	public String getDurationSmartString()
	{
		return RvMy4DHelper.getDurationSmartString(m_duration);
	}

	@Override
	public long getDurationMillisecond()
	{
		return m_duration;
	}

	public void setDurationMillisecond(long duration)
	{
		m_duration = duration;
	}

	/**
	 * Milliseconds from start to end, derived in the constructor; for a start at 08:00 and an end
	 * at 17:00 on the same day it is 32,400,000.
	 */
	protected long	m_duration	= 0;

	public long getOriginalDuration()
	{
		return m_originalDuration;
	}

	public void setOriginalDuration(long duration)
	{
		m_originalDuration = duration;
	}

	/**
	 * Copy of m_duration taken at construction and stored separately in the binary record, so
	 * editing the current duration leaves this value unchanged.
	 */
	protected long	m_originalDuration	= 0;

	@Reflect
	public String getType()
	{
		return m_type;
	}

	public void setType(String type)
	{
		m_type = type;
	}

	/**
	 * Second accessor for the same field as getType; both carry the reflection annotation.
	 */
	@Reflect
	public String type()
	{
		return m_type;
	}

	protected String	m_type	= "";

	@Override
	public Calendar getStartDate()
	{
		return m_startDate;
	}

	public void setStartDate(Calendar cal)
	{
		m_startDate = cal;
	}

	/**
	 * With the no-argument constructor each date field holds the creation time; readBinary later
	 * overwrites these Calendar objects in place.
	 */
	protected Calendar	m_startDate	= Calendar.getInstance();

	@Override
	public Calendar getEndDate()
	{
		return m_endDate;
	}

	public void setEndDate(Calendar cal)
	{
		m_endDate = cal;
	}

	protected Calendar	m_endDate	= Calendar.getInstance();

	public Calendar getEarliestStartDate()
	{
		return m_earliestStartDate;
	}

	public void setEarliestStartDate(Calendar cal)
	{
		m_earliestStartDate = cal;
	}

	protected Calendar	m_earliestStartDate	= Calendar.getInstance();

	public Calendar getEarliestEndDate()
	{
		return m_earliestEndDate;
	}

	public void setEarliestEndDate(Calendar cal)
	{
		m_earliestEndDate = cal;
	}

	protected Calendar	m_earliestEndDate	= Calendar.getInstance();

	public Calendar getLatestStartDate()
	{
		return m_latestStartDate;
	}

	public void setLatestStartDate(Calendar cal)
	{
		m_latestStartDate = cal;
	}

	protected Calendar	m_latestStartDate	= Calendar.getInstance();

	public Calendar getLatestEndDate()
	{
		return m_latestEndDate;
	}

	public void setLatestEndDate(Calendar cal)
	{
		m_latestEndDate = cal;
	}

	protected Calendar	m_latestEndDate	= Calendar.getInstance();

	public Calendar getOriginalStartDate()
	{
		return m_originalStartDate;
	}

	/**
	 * Copies the year, month, day, hour, minute and second into the existing Calendar instead of
	 * keeping cal, so later changes to cal do not move the original date; the millisecond field is
	 * left as it was, and a null argument is ignored.
	 */
	public void setOriginalStartDate(Calendar cal)
	{
		if (cal != null)
			m_originalStartDate.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));
	}

	protected Calendar	m_originalStartDate	= Calendar.getInstance();

	public Calendar getOriginalEndDate()
	{
		return m_originalEndDate;
	}

	public void setOriginalEndDate(Calendar cal)
	{
		if (cal != null)
			m_originalEndDate.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));
	}

	protected Calendar	m_originalEndDate	= Calendar.getInstance();

	private String	m_constraintType	= "";

	public String getConstraintType()
	{
		return m_constraintType;
	}

	public void setConstraintType(String constraintType)
	{
		m_constraintType = constraintType;
	}

	/**
	 * Dotted WBS code. findLeaf splits it on dots, so "1.2.3" gives three segments, and a leaf
	 * whose code has a single segment is left untouched.
	 */
	private String	m_wbs	= "";

	public String getWbs()
	{
		return m_wbs;
	}

	public void setWbs(String wbs)
	{
		m_wbs = wbs;
	}

	/**
	 * findLeaf replaces entries of this list in place, keeping each replaced entry at its old
	 * index.
	 */
	protected ArrayList<My4DTask>	m_children	= new ArrayList<My4DTask>();

	public ArrayList<My4DTask> getChildren()
	{
		return m_children;
	}

	private My4DTask	m_parent	= null;

	public void setParent(My4DTask parent)
	{
		m_parent = parent;
	}

	public My4DTask getParent()
	{
		return m_parent;
	}

	/**
	 * Vertical pixel position of the task's row; drawing places the row centre at this value plus
	 * half the business line height.
	 */
	protected int					m_posY							= 0;

	protected RvMy4DPlanning		m_my4DPlanning;
	protected MySurveyAppState		m_appState;

	/**
	 * One string per source column, written back by getCurrentRawData and stored with a length
	 * prefix in the binary record.
	 */
	protected String[]				m_rawData;

	public int getPosY()
	{
		return m_posY;
	}

	public RvMy4DPlanning getMy4DPlanning()
	{
		return m_my4DPlanning;
	}

	public void setMy4DPlanning(RvMy4DPlanning root)
	{
		m_my4DPlanning = root;
	}

	public MySurveyAppState getAppState()
	{
		// Returns null when no planning is attached.
		return (m_my4DPlanning != null) ? m_my4DPlanning.getAppState() : null;
	}

	public String[] getRawData()
	{
		return m_rawData;
	}

	public void setRawData(String[] rawData)
	{
		m_rawData = rawData;
	}

	private ArrayList<My4DynScenario> m_scenarios = new ArrayList<My4DynScenario>();

	public ArrayList<My4DynScenario> getScenarios()
	{
		return m_scenarios;
	}

	/**
	 * contains relies on equals, so an equal scenario added twice is stored only once.
	 */
	public void addScenario(My4DynScenario scenario)
	{
		if (!m_scenarios.contains(scenario))
			m_scenarios.add(scenario);
	}

	public void removeScenario(My4DynScenario scenario)
	{
		if (m_scenarios.contains(scenario))
			m_scenarios.remove(scenario);
	}

	protected RvMessageManager	m_messageManager	= new RvMessageManager();

	public RvMessageManager getMessageManager()
	{
		return m_messageManager;
	}

	public RvMy4DPlanning.My4DPlanningSetting getPlanningSetting()
	{
		// Requires an attached planning; with m_my4DPlanning null this call throws
		// NullPointerException.
		return m_my4DPlanning.getPlanningSetting();
	}

	/**
	 * Has errors or not
	 * 
	 * @return
	 */
	public boolean hasErrors()
	{
		// True as soon as any message category has been logged, for example one date inconsistency
		// found by checkDateInconsistency.
		if (m_messageManager.nbCategories() > 0)
			return true;
		return false;
	}

	public Object getAttribute(String methodNameWithPossibleStringArgument)
	{
		// Resolves the text as a method name, optionally carrying one string argument, and invokes
		// it on this task through RvMethodHandler.
		return RvMethodHandler.invokeMethod(methodNameWithPossibleStringArgument, this);
	}

	@Reflect
	public Object getAttributeString(String methodNameWithPossibleStringArgument)
	{
		Object obj = getAttribute(methodNameWithPossibleStringArgument);
		// A null result is shown as an empty string, and any other result as its toString text.
		if (obj == null)
			return new String("");
		return obj.toString();
	}

	/**
	 * Leaves every field at its default, ready to be filled by readBinary or the setters.
	 */
	public My4DTask()
	{
	}

	/**
	 * Constructor
	 * 
	 * @param id
	 * @param successor
	 * @param name
	 * @param duration
	 * @param type
	 * @param startDate
	 * @param endDate
	 */
	public My4DTask(String[] rawData, String id, ArrayList<String> successor, String name, String duration, String type, Calendar startDate, Calendar endDate, Calendar earliestStartDate, Calendar earliestEndDate, Calendar latestStartDate, Calendar latestEndDate, String constraintType,
			String wbs)
	{
		// The arrays, lists and Calendar objects are kept by reference, so the task shares them
		// with the caller.
		m_rawData = rawData;
		m_id = id;

		m_successorString = successor;
		m_name = name;
		m_durationString = duration;
		m_type = type;
		m_startDate = startDate;
		m_endDate = endDate;

		m_earliestStartDate = earliestStartDate;
		m_earliestEndDate = earliestEndDate;
		m_latestStartDate = latestStartDate;
		m_latestEndDate = latestEndDate;

		// The duration is derived only when both dates are present; otherwise it stays 0.
		if (endDate != null && startDate != null)
			m_duration = endDate.getTimeInMillis() - startDate.getTimeInMillis();

		m_constraintType = constraintType;
		m_wbs = wbs;

		// Must run after the four earliest and latest dates are assigned, since it reads all of
		// them; a null date among them throws here.
		checkDateInconsistency();

		// The original dates are copied field by field into this task's own Calendar objects, so
		// moving m_startDate or m_endDate later leaves them fixed.
		if (m_startDate != null)
			m_originalStartDate.set(m_startDate.get(Calendar.YEAR), m_startDate.get(Calendar.MONTH), m_startDate.get(Calendar.DAY_OF_MONTH), m_startDate.get(Calendar.HOUR_OF_DAY), m_startDate.get(Calendar.MINUTE), m_startDate.get(Calendar.SECOND));
		if (m_endDate != null)
			m_originalEndDate.set(m_endDate.get(Calendar.YEAR), m_endDate.get(Calendar.MONTH), m_endDate.get(Calendar.DAY_OF_MONTH), m_endDate.get(Calendar.HOUR_OF_DAY), m_endDate.get(Calendar.MINUTE), m_endDate.get(Calendar.SECOND));
		m_originalDuration = m_duration;
	}

	/**
	 * Check if some date are in inconsistency with each others
	 */
	private void checkDateInconsistency()
	{
		// Each of the four comparisons logs its own French message under one shared category and
		// nothing is corrected; an earliest start on the 10th with an earliest end on the 9th logs
		// this first message.
		if (m_earliestStartDate.getTimeInMillis() > m_earliestEndDate.getTimeInMillis())
		{
			String msgStr = "La date de début au plus tôt est plus grande que la date de fin au plus tôt : début au plus tôt = " + RvUtilDate.getDateTimeString(m_earliestStartDate.getTime(), "dd.MM.yyyy HH:mm:ss") + ", fin au plus tôt = "
					+ RvUtilDate.getDateTimeString(m_earliestEndDate.getTime(), "dd.MM.yyyy HH:mm:ss");
			m_messageManager.logMessage("INCOHERENCES SUR DATES", msgStr);
		}
		if (m_latestStartDate.getTimeInMillis() > m_latestEndDate.getTimeInMillis())
		{
			String msgStr = "La date de début au plus tard est plus grande que la date de fin au plus tard : début au plus tard = " + RvUtilDate.getDateTimeString(m_latestStartDate.getTime(), "dd.MM.yyyy HH:mm:ss") + ", fin au plus tard = "
					+ RvUtilDate.getDateTimeString(m_latestEndDate.getTime(), "dd.MM.yyyy HH:mm:ss");
			m_messageManager.logMessage("INCOHERENCES SUR DATES", msgStr);
		}
		// A single task can collect several of these messages, because every pair found out of
		// order adds one.
		if (m_earliestStartDate.getTimeInMillis() > m_latestEndDate.getTimeInMillis())
		{
			String msgStr = "La date de début au plus tôt est plus grande que la date de fin au plus tard : début au plus tôt = " + RvUtilDate.getDateTimeString(m_earliestStartDate.getTime(), "dd.MM.yyyy HH:mm:ss") + ", fin au plus tard = "
					+ RvUtilDate.getDateTimeString(m_latestEndDate.getTime(), "dd.MM.yyyy HH:mm:ss");
			m_messageManager.logMessage("INCOHERENCES SUR DATES", msgStr);
		}
		if (m_earliestStartDate.getTimeInMillis() > m_latestStartDate.getTimeInMillis())
		{
			String msgStr = "La date de début au plus tôt est plus grande que la date de début au plus tard : début au plus tôt = " + RvUtilDate.getDateTimeString(m_earliestStartDate.getTime(), "dd.MM.yyyy HH:mm:ss") + ", début au plus tard = "
					+ RvUtilDate.getDateTimeString(m_latestStartDate.getTime(), "dd.MM.yyyy HH:mm:ss");
			m_messageManager.logMessage("INCOHERENCES SUR DATES", msgStr);
		}

	}

	public void successorLinkage(TreeMap<String, My4DTask> taskHashMap)
	{
		// linkage
		for (String successor : m_successorString)
		{
			// Parsing skips leading quotes and spaces, collects digits, and stops at the first
			// other character. For "\"12FS" beginDigit becomes 1 and endDigit 3, so the id is
			// "12". When no non-digit follows, endDigit stays 0 and the whole string, leading
			// characters included, is used as the key.
			int beginDigit = 0;
			int endDigit = 0;
			boolean bFindFirstDigit = false;

			for (int i = 0; i < successor.length(); i++)
			{
				char c = successor.charAt(i);

				String cstring = c + "";
				if (cstring.equals("\"") || cstring.equals(" "))
					if (!bFindFirstDigit)
					{
						beginDigit++;
						continue;
					}
				if (Character.isDigit(c))
				{
					bFindFirstDigit = true;
					continue;
				}
				else
				{
					endDigit = i;
					break;
				}
			}

			String id = (endDigit != 0) ? successor.substring(beginDigit, endDigit) : successor;
			My4DTask task = taskHashMap.get(id);
			// Ids missing from the map are skipped, and the contains checks keep both lists free
			// of duplicates if linkage runs again.
			if (task != null)
			{
				if (!m_successors.contains(task))
					m_successors.add(task);
				if (!task.getPredecessor().contains(this))
					task.getPredecessor().add(this);
			}
		}
	}

	public void findLeaf(List<RvMy4DBusinessNode> businessList, TreeMap<String, My4DTask> taskHashMap, boolean isMy4DDataImport)
	{
		// The loop runs over a copy because each child's findLeaf replaces its own entry in this
		// task's children list.
		if (m_children != null && m_children.size() != 0)
		{
			List<My4DTask> m_children_copy = new ArrayList<My4DTask>();
			m_children_copy.addAll(m_children);
			for (My4DTask child : m_children_copy)
			{
				child.findLeaf(businessList, taskHashMap, isMy4DDataImport);
			}
			return;
		}

		String[] lineSplit = m_wbs.split("\\.");

		// Leaves whose WBS has one segment stay as they are.
		if (lineSplit.length <= 1)
			return;

		RvMy4DBusinessNode parentBusiness = null;
		// Reuses the business node already built for this parent, matched by id, so sibling leaves
		// end up under one shared node.
		for (RvMy4DBusinessNode business : businessList)
		{
			if (business.getId() == m_parent.getId())
			{
				parentBusiness = business;
				break;
			}
		}

		// On the first leaf of a parent, a business node is built from the parent's fields, put at
		// the parent's index in the grandparent's children and stored in the map under the
		// parent's id. Both the parent and the grandparent must be non-null here.
		if (parentBusiness == null)
		{
			parentBusiness = new RvMy4DBusinessNode(m_parent.getRawData(), m_parent.getId(), m_parent.getSucessorString(), m_parent.getName(), m_parent.getDurationString(), m_parent.getType(), m_parent.getStartDate(), m_parent.getEndDate(),
					m_parent.getEarliestStartDate(), m_parent.getEarliestEndDate(), m_parent.getLatestStartDate(), m_parent.getLatestEndDate(), m_parent.getConstraintType(),

					m_parent.getWbs());

			parentBusiness.setIsMy4Data(m_parent.getIsMy4Data());
			parentBusiness.setDirty(m_parent.getDirty());
			parentBusiness.setTaskType(TaskType.BUSINESS);
			// The parent's original dates and duration are carried over only on data import;
			// otherwise the node keeps whatever its own constructor set.
			if (isMy4DDataImport)
			{
				parentBusiness.setOriginalStartDate(m_parent.getOriginalStartDate());
				parentBusiness.setOriginalEndDate(m_parent.getOriginalEndDate());
				parentBusiness.setOriginalDuration(m_parent.getOriginalDuration());
			}

			businessList.add(parentBusiness);
			My4DTask grandFather = m_parent.getParent();
			int indInGrandFather = grandFather.getChildren().indexOf(m_parent);
			grandFather.getChildren().remove(m_parent);
			grandFather.getChildren().add(indInGrandFather, parentBusiness);

			taskHashMap.put(m_parent.getId(), parentBusiness);
		}

		// The activity node takes the business node as its first argument and keeps this task's
		// id, dates, WBS and raw data.
		RvMy4DActivityNode activity = new RvMy4DActivityNode(parentBusiness, m_rawData, m_id, m_successorString, m_name, m_durationString, m_type, m_startDate, m_endDate, m_earliestStartDate, m_earliestEndDate, m_latestStartDate, m_latestEndDate,
				m_constraintType, m_wbs);
		activity.setIsMy4Data(m_bIsMy4Data);
		activity.setDirty(m_bDirty);
		activity.setTaskType(TaskType.ACTIVITY);

		if (isMy4DDataImport)
		{
			activity.setOriginalStartDate(m_originalStartDate);
			activity.setOriginalEndDate(m_originalEndDate);
			activity.setOriginalDuration(m_originalDuration);
		}

		// The activity is added to the business node's children and also takes this task's index
		// in m_parent's children list.
		parentBusiness.getChildren().add(activity);
		int indInParent = m_parent.getChildren().indexOf(this);
		m_parent.getChildren().remove(this);
		m_parent.getChildren().add(indInParent, activity);

		// After this put, any lookup by this id, such as one in successorLinkage, returns the
		// activity node instead of this task.
		taskHashMap.put(m_id, activity);
	}

	/**
	 * Draw the selected task's predecessors and successors
	 * 
	 * @param g2
	 * @param dateStart
	 * @param planningDisplayGranularity
	 * @param selectionContext
	 * @param width
	 * @return
	 */
	public boolean drawSelectPredecessorsAndSuccessors(boolean bDraw, Points.Point2f mousePosition, Graphics2D g2, Calendar dateStart, RvPanelTaskPlanning.RvPlanningDisplayGranularity planningDisplayGranularity, RvMy4DPlanningSelectionContext selectionContext, int width)
	{
		// Only the selected task draws its links; hovering only widens the stroke.
		boolean bIsCurrentlyHovered = (selectionContext.m_hoveredActivityNode == this);
		boolean bIsCurrentlySelected = (selectionContext.m_selectedTask == this);

		if (!bIsCurrentlySelected)
			return false;

		boolean bSomethingIsHovered = false;

		// Normal links are teal and links in error are dark red; the fill paint and composite are
		// used for the arrowheads.
		Paint fillPaint = new Color(0, 150, 150);
		Paint hedgePaint = new Color(0, 150, 150);
		Paint successorhedgeWithNoErrorPaint = new Color(0, 150, 150);
		Paint predecessorhedgeWithNoErrorPaint = new Color(0, 150, 150);
		Paint successorhedgeWithErrorPaint = new Color(150, 0, 0);
		Paint predecessorhedgeWithErrorPaint = new Color(150, 0, 0);
		Stroke fillStroke = null;
		int hedgeStrokeSize = 1;
		Stroke hedgeStroke = new BasicStroke(hedgeStrokeSize);
		// The stroke width is 2 pixels when the task is hovered and 1 otherwise.
		if (bIsCurrentlyHovered)
		{
			hedgeStrokeSize = 2;
		}
		else if (bIsCurrentlySelected)
		{
			hedgeStrokeSize = 1;
		}
		else
		{
			hedgeStrokeSize = 1;
		}
		hedgeStroke = new BasicStroke(hedgeStrokeSize);
		Composite fillComposite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.3f);
		Composite hedgeComposite = null;
		AffineTransform identity = new AffineTransform();
		identity.setToIdentity();

		RvMy4DPlanning.My4DPlanningSetting settings = getPlanningSetting();
		final int lineHeight = settings.m_businessLineSize;
		final int activityLineHeight = settings.m_activityLineSize;
		final int verticalHeader = settings.m_verticalHeader;

		final int taskDisplayMarge = 10;
		// The rectangle height is the line height minus a 10-pixel margin on each side, scaled by
		// 1.5 when hovered: a 40-pixel line gives 20, or 30 when hovered.
		final int rectangleHeight = (bIsCurrentlyHovered) ? (int) (1.5 * (lineHeight - 2 * taskDisplayMarge)) : lineHeight - 2 * taskDisplayMarge;

		float centerY = m_posY + 0.5f * lineHeight;
		int anchorY = (int) (centerY - 0.25 * rectangleHeight);

		// Horizontal stub in pixels that leaves a bar before a link turns vertically.
		int arrowLineWidth = 10;

		// get the source x coordinate
		double xStartCurrent = RvPanelTaskPlanning.getXCoordForDate(m_startDate, dateStart, planningDisplayGranularity.m_displayGranularity, width);
		// Successor links leave from this task's end x, and predecessor links arrive at
		// xStartCurrent; every x is then shifted right by verticalHeader.
		double xEndCurrent = RvPanelTaskPlanning.getXCoordForDate(m_endDate, dateStart, planningDisplayGranularity.m_displayGranularity, width);

		double arrowHeight = 5.0;
		double arrowWidth = 5.0;

		Points.Point2d p1 = new Points.Point2d();
		Points.Point2d p2 = new Points.Point2d();
		
		if (bDraw && bIsCurrentlySelected)
			for (My4DTask successor : m_successors)
			{
				// successors with errors are not drawn
				if (successor.hasErrors())
				{
					hedgePaint = successorhedgeWithErrorPaint;
					continue;
				}
				else
				{
					hedgePaint = successorhedgeWithNoErrorPaint;
				}

				double xStartSuccesor = RvPanelTaskPlanning.getXCoordForDate(successor.getStartDate(), dateStart, planningDisplayGranularity.m_displayGranularity, width);

				float centerY2 = successor.getPosY() + 0.5f * lineHeight;
				int anchorY2 = (int) (centerY2 - 0.25 * rectangleHeight);

				// dist is the pixel gap from this task's end to the successor's start. A gap over
				// 20 draws a three-segment elbow: with an end at 200 and a successor start at 260,
				// it runs out to 210, down to the successor's anchor, then right to 260 with an
				// arrowhead. A gap from 0 to 20 takes a five-segment detour through the vertical
				// midpoint of the two anchors.
				double dist = (xStartSuccesor - xEndCurrent);
				if (dist > 0)
				{
					if (arrowLineWidth * 2 < dist)
					{
						p1.set(verticalHeader + xEndCurrent, anchorY);
						p2.set(verticalHeader + xEndCurrent + arrowLineWidth, anchorY);
						RvUtilJava2D.drawLine(g2, p1, p2, hedgePaint, hedgeStroke, hedgeComposite);

						p1.set(verticalHeader + xEndCurrent + arrowLineWidth, anchorY);
						p2.set(verticalHeader + xEndCurrent + arrowLineWidth, anchorY2);
						RvUtilJava2D.drawLine(g2, p1, p2, hedgePaint, hedgeStroke, hedgeComposite);

						p1.set(verticalHeader + xEndCurrent + arrowLineWidth, anchorY2);
						p2.set(verticalHeader + xStartSuccesor, anchorY2);
						RvUtilJava2D.drawArrowLine(g2, p1, p2, arrowWidth, arrowHeight, false, true, fillPaint, hedgePaint, fillStroke, hedgeStroke, fillComposite, hedgeComposite);
					}
					else
					{
						p1.set(verticalHeader + xEndCurrent, anchorY);
						p2.set(verticalHeader + xEndCurrent + arrowLineWidth, anchorY);
						RvUtilJava2D.drawLine(g2, p1, p2, hedgePaint, hedgeStroke, hedgeComposite);

						p1.set(verticalHeader + xEndCurrent + arrowLineWidth, anchorY);
						// The midpoint y uses integer division of the anchor difference, so an odd
						// gap rounds toward anchorY.
						p2.set(verticalHeader + xEndCurrent + arrowLineWidth, anchorY + (anchorY2 - anchorY) / 2);
						RvUtilJava2D.drawLine(g2, p1, p2, hedgePaint, hedgeStroke, hedgeComposite);

						p1.set(verticalHeader + xEndCurrent + arrowLineWidth, anchorY + (anchorY2 - anchorY) / 2);
						p2.set(verticalHeader + xStartSuccesor - arrowLineWidth, anchorY + (anchorY2 - anchorY) / 2);
						RvUtilJava2D.drawLine(g2, p1, p2, hedgePaint, hedgeStroke, hedgeComposite);

						p1.set(verticalHeader + xStartSuccesor - arrowLineWidth, anchorY + (anchorY2 - anchorY) / 2);
						p2.set(verticalHeader + xStartSuccesor - arrowLineWidth, anchorY2);
						RvUtilJava2D.drawLine(g2, p1, p2, hedgePaint, hedgeStroke, hedgeComposite);

						p1.set(verticalHeader + xStartSuccesor - arrowLineWidth, anchorY2);
						p2.set(verticalHeader + xStartSuccesor, anchorY2);
						RvUtilJava2D.drawArrowLine(g2, p1, p2, arrowWidth, arrowHeight, false, true, fillPaint, hedgePaint, fillStroke, hedgeStroke, fillComposite, hedgeComposite);
					}
				}
				else
				{
					// A successor that starts at or before this task's end uses the same detour,
					// drawn in the error colour.
					hedgePaint = successorhedgeWithErrorPaint;
					p1.set(verticalHeader + xEndCurrent, anchorY);
					p2.set(verticalHeader + xEndCurrent + arrowLineWidth, anchorY);
					RvUtilJava2D.drawLine(g2, p1, p2, hedgePaint, hedgeStroke, hedgeComposite);

					p1.set(verticalHeader + xEndCurrent + arrowLineWidth, anchorY);
					p2.set(verticalHeader + xEndCurrent + arrowLineWidth, anchorY + (anchorY2 - anchorY) / 2);
					RvUtilJava2D.drawLine(g2, p1, p2, hedgePaint, hedgeStroke, hedgeComposite);

					p1.set(verticalHeader + xEndCurrent + arrowLineWidth, anchorY + (anchorY2 - anchorY) / 2);
					p2.set(verticalHeader + xStartSuccesor - arrowLineWidth, anchorY + (anchorY2 - anchorY) / 2);
					RvUtilJava2D.drawLine(g2, p1, p2, hedgePaint, hedgeStroke, hedgeComposite);

					p1.set(verticalHeader + xStartSuccesor - arrowLineWidth, anchorY + (anchorY2 - anchorY) / 2);
					p2.set(verticalHeader + xStartSuccesor - arrowLineWidth, anchorY2);
					RvUtilJava2D.drawLine(g2, p1, p2, hedgePaint, hedgeStroke, hedgeComposite);

					p1.set(verticalHeader + xStartSuccesor - arrowLineWidth, anchorY2);
					p2.set(verticalHeader + xStartSuccesor, anchorY2);
					RvUtilJava2D.drawArrowLine(g2, p1, p2, arrowWidth, arrowHeight, false, true, fillPaint, hedgePaint, fillStroke, hedgeStroke, fillComposite, hedgeComposite);
				}
			}

		if (bDraw && bIsCurrentlySelected)
		{
			float dash1[] =
			{ 5.0f };
			// Predecessor links use a dashed stroke with 5-pixel dashes and the same width as the
			// successor lines, which keeps the two kinds apart.
			BasicStroke dashed = new BasicStroke(1.0f*(float)hedgeStrokeSize, BasicStroke.CAP_ROUND, BasicStroke.JOIN_MITER, 10.0f, dash1, 0.0f);
			g2.setStroke(dashed);
			hedgeStroke = dashed;

			for (My4DTask predecessor : m_predecessor)
			{
				if (predecessor.hasErrors())
				{
					hedgePaint = predecessorhedgeWithErrorPaint;
				}
				else
				{
					hedgePaint = predecessorhedgeWithNoErrorPaint;
				}

				double xEndPredecessor = RvPanelTaskPlanning.getXCoordForDate(predecessor.getEndDate(), dateStart, planningDisplayGranularity.m_displayGranularity, width);
				// A predecessor end at or left of verticalHeader is clamped to 0, so its line
				// stops at the left edge of the chart area.
				if (xEndPredecessor <= verticalHeader)
					xEndPredecessor = 0.0;

				float centerY2 = predecessor.getPosY() + 0.5f * lineHeight;
				int anchorY2 = (int) (centerY2 - 0.25 * rectangleHeight);

				double dist = (xEndPredecessor - xStartCurrent);
				// This mirrors the successor routing: a negative dist means the predecessor ends
				// before this task starts, and the arrowhead sits at this task's start.
				// Predecessors in error are drawn in red rather than skipped.
				if (dist < 0)
				{
					if (arrowLineWidth * 2 < -dist)
					{

						p1.set(verticalHeader + xStartCurrent, anchorY);
						p2.set(verticalHeader + xStartCurrent - arrowLineWidth, anchorY);
						RvUtilJava2D.drawArrowLine(g2, p1, p2, arrowWidth, arrowHeight, true, false, fillPaint, hedgePaint, fillStroke, hedgeStroke, fillComposite, hedgeComposite);

						p1.set(verticalHeader + xStartCurrent - arrowLineWidth, anchorY);
						p2.set(verticalHeader + xStartCurrent - arrowLineWidth, anchorY2);
						RvUtilJava2D.drawLine(g2, p1, p2, hedgePaint, hedgeStroke, hedgeComposite);

						p1.set(verticalHeader + xStartCurrent - arrowLineWidth, anchorY2);
						p2.set(verticalHeader + xEndPredecessor, anchorY2);
						RvUtilJava2D.drawLine(g2, p1, p2, hedgePaint, hedgeStroke, hedgeComposite);
					}
					else
					{
						p1.set(verticalHeader + xStartCurrent, anchorY);
						p2.set(verticalHeader + xStartCurrent - arrowLineWidth, anchorY);
						RvUtilJava2D.drawArrowLine(g2, p1, p2, arrowWidth, arrowHeight, true, false, fillPaint, hedgePaint, fillStroke, hedgeStroke, fillComposite, hedgeComposite);

						p1.set(verticalHeader + xStartCurrent - arrowLineWidth, anchorY);
						p2.set(verticalHeader + xStartCurrent - arrowLineWidth, anchorY + (anchorY2 - anchorY) / 2);
						RvUtilJava2D.drawLine(g2, p1, p2, hedgePaint, hedgeStroke, hedgeComposite);

						p1.set(verticalHeader + xStartCurrent - arrowLineWidth, anchorY + (anchorY2 - anchorY) / 2);
						p2.set(verticalHeader + xEndPredecessor + arrowLineWidth, anchorY + (anchorY2 - anchorY) / 2);
						RvUtilJava2D.drawLine(g2, p1, p2, hedgePaint, hedgeStroke, hedgeComposite);

						p1.set(verticalHeader + xEndPredecessor + arrowLineWidth, anchorY + (anchorY2 - anchorY) / 2);
						p2.set(verticalHeader + xEndPredecessor + arrowLineWidth, anchorY2);
						RvUtilJava2D.drawLine(g2, p1, p2, hedgePaint, hedgeStroke, hedgeComposite);

						p1.set(verticalHeader + xEndPredecessor + arrowLineWidth, anchorY2);
						p2.set(verticalHeader + xEndPredecessor, anchorY2);
						RvUtilJava2D.drawLine(g2, p1, p2, hedgePaint, hedgeStroke, hedgeComposite);
					}
				}
				else
				{
					// A predecessor that ends at or after this task's start is drawn in the error
					// colour.
					hedgePaint = predecessorhedgeWithErrorPaint;

					p1.set(verticalHeader + xStartCurrent, anchorY);
					p2.set(verticalHeader + xStartCurrent - arrowLineWidth, anchorY);
					RvUtilJava2D.drawArrowLine(g2, p1, p2, arrowWidth, arrowHeight, true, false, fillPaint, hedgePaint, fillStroke, hedgeStroke, fillComposite, hedgeComposite);

					p1.set(verticalHeader + xStartCurrent - arrowLineWidth, anchorY);
					p2.set(verticalHeader + xStartCurrent - arrowLineWidth, anchorY + (anchorY2 - anchorY) / 2);
					RvUtilJava2D.drawLine(g2, p1, p2, hedgePaint, hedgeStroke, hedgeComposite);

					p1.set(verticalHeader + xStartCurrent - arrowLineWidth, anchorY + (anchorY2 - anchorY) / 2);
					p2.set(verticalHeader + xEndPredecessor + arrowLineWidth, anchorY + (anchorY2 - anchorY) / 2);
					RvUtilJava2D.drawLine(g2, p1, p2, hedgePaint, hedgeStroke, hedgeComposite);

					p1.set(verticalHeader + xEndPredecessor + arrowLineWidth, anchorY + (anchorY2 - anchorY) / 2);
					p2.set(verticalHeader + xEndPredecessor + arrowLineWidth, anchorY2);
					RvUtilJava2D.drawLine(g2, p1, p2, hedgePaint, hedgeStroke, hedgeComposite);

					p1.set(verticalHeader + xEndPredecessor + arrowLineWidth, anchorY2);
					p2.set(verticalHeader + xEndPredecessor, anchorY2);
					RvUtilJava2D.drawLine(g2, p1, p2, hedgePaint, hedgeStroke, hedgeComposite);
				}
			}
		}

		return bSomethingIsHovered;
	}

	/**
	 * Get the planning start date of the current task by the earliest children'start date
	 * 
	 * @return dateStart
	 */
	public Calendar getAllChildrenStartDate()
	{
		// A leaf returns its own start date; otherwise it returns the earliest start among the
		// direct children only, as the child's own Calendar object.
		if (m_children.size() == 0)
		{
			return m_startDate;
		}

		Calendar minDate = null;
		for (My4DTask child : m_children)
		{
			if (minDate == null)
			{
				minDate = child.getStartDate();
			}
			else
			{
				if (child.getStartDate().getTime().before(minDate.getTime()))
				{
					minDate = child.getStartDate();
				}
			}
		}
		return minDate;
	}

	/**
	 * Get the planning end date of the current task by the latest children'end date
	 * 
	 * @return dateEnd
	 */
	public Calendar getAllChildrenEndDate()
	{
		if (m_children.size() == 0)
		{
			return m_endDate;
		}

		// A leaf returns its own end date; otherwise it returns the latest end among the direct
		// children, without copying it.
		Calendar maxDate = null;
		for (My4DTask child : m_children)
		{
			if (maxDate == null)
			{
				maxDate = child.getEndDate();
			}
			else
			{
				if (child.getEndDate().getTime().after(maxDate.getTime()))
				{
					maxDate = child.getEndDate();
				}
			}
		}
		return maxDate;
	}

	/**
	 * Get the planning duration of the current task by the subtraction calculation of the start and end date
	 * 
	 * @return duration in days
	 */
	public double getAllChildrenDuration()
	{
		Calendar startDate = getAllChildrenStartDate();
		Calendar endDate = getAllChildrenEndDate();
		// For a leaf this is the span from its own start to its own end, measured in days by
		// RvUtilDate.
		return RvUtilDate.daysBetween(startDate.getTime(), endDate.getTime());
	}

	/**
	 * Compile functions
	 */
	public boolean compile(int posY)
	{
		// The base version does no work and reports false.
		return false;
	}

	/**
	 * Select the concerned section at the name section level
	 * 
	 * @param g2D
	 * @param dateStart
	 * @param planningDisplayGranularity
	 * @return
	 */
	public boolean drawSelectNameSection(boolean bDraw, Points.Point2f mousePosition, Graphics2D g2D, Calendar dateStart, RvPanelTaskPlanning.RvPlanningDisplayGranularity planningDisplayGranularity, RvMy4DPlanningSelectionContext selectionContext, int width)
	{
		// The base version draws nothing and reports no hover.
		return false;
	}

	/**
	 * Select the concerned section at the graphic section level
	 * 
	 * @param g2D
	 * @param dateStart
	 * @param planningDisplayGranularity
	 * @return
	 */
	public boolean drawSelectGraphicSection(boolean bDraw, Points.Point2f mousePosition, Graphics2D g2D, Calendar dateStart, RvPanelTaskPlanning.RvPlanningDisplayGranularity planningDisplayGranularity, RvMy4DPlanningSelectionContext selectionContext, int width)
	{
		// The base version draws nothing and reports no hover.
		return false;
	}

	/**
	 * Write to the binary
	 * 
	 * @param data_out
	 * @param versionId
	 * @param bCopyAttachedData
	 * @param outputDirectory
	 */
	public void writeBinary(DataOutputStream data_out, String versionId, boolean bCopyAttachedData, Path outputDirectory)
	{
		// A null version becomes "V1.0" and is trimmed and lower-cased, but the layout written
		// below is the same for every version.
		versionId = (versionId != null) ? versionId : "V1.0";
		versionId = versionId.trim().toLowerCase();

		try
		{
			// readBinary must read the fields in exactly this order. Successors are stored as
			// their ids, while predecessors, children, scenarios and the link flag are not stored.
			data_out.writeBoolean(m_bIsMy4Data);
			data_out.writeBoolean(m_bDirty);
			data_out.writeUTF(m_id);
			data_out.writeUTF(m_name);
			
			data_out.writeInt((m_successors != null) ? m_successors.size() : 0);
			if (m_successors != null)
			{
				for (My4DTask tsk : m_successors)
					data_out.writeUTF(tsk.getId());
			}

			data_out.writeLong(m_duration);
			data_out.writeLong(m_originalDuration);
			data_out.writeUTF(m_type);

			// Dates are stored as epoch milliseconds; a null date throws here after the earlier
			// fields are already written.
			data_out.writeLong(m_startDate.getTimeInMillis());
			data_out.writeLong(m_endDate.getTimeInMillis());
			data_out.writeLong(m_earliestStartDate.getTimeInMillis());
			data_out.writeLong(m_earliestEndDate.getTimeInMillis());
			data_out.writeLong(m_latestStartDate.getTimeInMillis());
			data_out.writeLong(m_latestEndDate.getTimeInMillis());

			data_out.writeLong(m_originalStartDate.getTimeInMillis());
			data_out.writeLong(m_originalEndDate.getTimeInMillis());

			data_out.writeUTF(m_constraintType);
			data_out.writeUTF(m_wbs);

			// The raw data is written as a count followed by each entry, and a null array is
			// written as count 0.
			data_out.writeInt((m_rawData != null) ? m_rawData.length : 0);

			if (m_rawData != null)
			{
				for (int i = 0; i < m_rawData.length; i++)
				{
					data_out.writeUTF(m_rawData[i]);
				}
			}
		}
		catch (Exception e)
		{
			// Failures are only logged, so the caller cannot tell that the record is incomplete.
			Rvlog.logger.error(Rvlog.toString(e));
		}
	}

	/**
	 * Read from the binary
	 * 
	 * @param dis
	 * @param versionId
	 */
	public void readBinary(DataInputStream dis, String versionId)
	{
		if (dis == null)
			return;

		// Links are cleared because successors come back only as id strings; successorLinkage must
		// run again to rebuild both successor and predecessor lists.
		m_successors.clear();
		m_predecessor.clear();
		m_successorString.clear();
		m_children.clear();
		m_rawData = null;

		versionId = (versionId != null) ? versionId : "V1.0";
		versionId = versionId.trim().toLowerCase();

		try
		{
			m_bIsMy4Data = dis.readBoolean();
			m_bDirty = dis.readBoolean();
			m_id = dis.readUTF();
			m_name = dis.readUTF();
			
			int nbSucessors = dis.readInt();
			for (int i=0; i<nbSucessors;i++)
			{
				m_successorString.add(dis.readUTF());
			}

			m_duration = dis.readLong();
			m_originalDuration = dis.readLong();
			m_type = dis.readUTF();

			// Times are written into the existing Calendar objects rather than new ones, so any
			// other holder of the same instance sees the loaded value.
			long valLong = dis.readLong();

			m_startDate.setTimeInMillis(valLong);
			valLong = dis.readLong();

			m_endDate.setTimeInMillis(valLong);
			valLong = dis.readLong();

			m_earliestStartDate.setTimeInMillis(valLong);
			valLong = dis.readLong();

			m_earliestEndDate.setTimeInMillis(valLong);
			valLong = dis.readLong();

			m_latestStartDate.setTimeInMillis(valLong);
			valLong = dis.readLong();

			m_latestEndDate.setTimeInMillis(valLong);

			valLong = dis.readLong();
			m_originalStartDate.setTimeInMillis(valLong);
			valLong = dis.readLong();
			m_originalEndDate.setTimeInMillis(valLong);

			m_constraintType = dis.readUTF();
			m_wbs = dis.readUTF();

			int rawDataSize = dis.readInt();
			// A stored count of 0 leaves m_rawData null, as it was before writing.
			if (rawDataSize != 0)
			{
				m_rawData = new String[rawDataSize];
				for (int i = 0; i < rawDataSize; i++)
				{
					m_rawData[i] = dis.readUTF();
				}
			}

			// The checks run again on the loaded dates; the message manager is not cleared first,
			// so new messages add to any already logged.
			checkDateInconsistency();
		}
		catch (Exception e)
		{
			Rvlog.logger.error(Rvlog.toString(e));
		}
	}

	/**
	 * Get the current raw data
	 * 
	 * @return
	 */
	public String getCurrentRawData()
	{
		String data = "";
		// Requires m_rawData and an attached planning, and the three column names must be in the
		// map, because each looked-up Integer is unboxed for the comparison. The duration, start
		// and end columns get the current values and other columns are copied, so raw
		// ["7","Pose","3j"] with the duration at index 2 gives "7;Pose;" plus m_durationString,
		// ";" and a newline.
		for (int i = 0; i < m_rawData.length; i++)
		{
			if (i == m_my4DPlanning.getColumnNames().get("Durée"))
				data += m_durationString;
			else if (i == m_my4DPlanning.getColumnNames().get("Date_Début"))
				data += RvMy4DHelper.timeString(m_startDate);
			else if (i == m_my4DPlanning.getColumnNames().get("Date_Fin"))
				data += RvMy4DHelper.timeString(m_endDate);
			else
				data += m_rawData[i];

			data += DELIMITER;
		}
		data += NEW_LINE_SEPARATOR;
		return data;
	}

	/**
	 * Export all the essential data to the csv file
	 * 
	 * @param data_out
	 * @return
	 */
	public boolean csvFileWriter(DataOutputStream data_out)
	{
		// The base version writes nothing and reports false.
		return false;
	}

	/**
	 * Record the data in string
	 * 
	 * @param format
	 * @return
	 */
	@Reflect
	public String getStartDateString(String format)
	{
		// The format is a date pattern passed straight to RvUtilDate, for example "dd.MM.yyyy
		// HH:mm:ss".
		return RvUtilDate.getDateTimeString(m_startDate.getTime(), format);
	}

	/**
	 * Record the data in string
	 * 
	 * @param format
	 * @return
	 */
	@Reflect
	public String getEndDateString(String format)
	{
		return RvUtilDate.getDateTimeString(m_endDate.getTime(), format);
	}

	/**
	 * Get the duration in days
	 * 
	 * @return
	 */
	public double getDuration()
	{
		long milsecs1 = this.m_startDate.getTimeInMillis();
		long milsecs2 = this.m_endDate.getTimeInMillis();

		long diff = milsecs2 - milsecs1; // in milliseconds

		// The gap is cut to whole minutes before dividing by 1440, so 36 hours gives 2160 minutes
		// and 1.5 days, and leftover seconds are dropped.
		long dminutes = diff / (60 * 1000);
		return dminutes / (double) nbMinutesPerDay;
	}

	/**
	 * @info Does it contain the provided volume?
	 * @param item
	 * @return
	 */
	public boolean containsVolume(RvDEItem item)
	{
		// The base version reports that it holds no volume.
		return false;
	}

	/**
	 * 
	 * @info Returns the contextual menu items for the shown row
	 * @param e
	 * @return
	 */
	@Override
	public List<IRvMenuItem> getContextualMenuItems(RvContextMenuEvent e)
	{
		// Récupérer le gestionnaire de menu contextuel
		RvContextualMenuManager contextualMenuManager = RvAppState.getCurrent() != null ? RvAppState.getCurrent().contextualMenuManager() : null;
		// Looks up a method named getContextualMenuItems_My4DTask on the current contextual menu
		// manager that accepts the event and returns its result; with no app state, no manager or
		// no such method, the result is null.
		if (contextualMenuManager != null)
		{
			RvMethodHandler mh = new RvMethodHandler("getContextualMenuItems_My4DTask", contextualMenuManager);
			if (mh.getMethod(contextualMenuManager, e) != null)
			{
				return (List<IRvMenuItem>) mh.invokeMethodWithParameter(e);
			}
		}
		return null;
	}

	@Override
	public String getOriginSourceType()
	{
		// Fixed label for every task, paired with the task name as the source name.
		return "Task";
	}

	@Override
	public String getOriginSourceName()
	{
		return m_name;
	}

	@Override
	public Object invoke(String name, String... params)
	{
		// Only "name" is handled and params are ignored; any other name gives null.
		if (name.equals("name"))
			return getName();

		return null;
	}

	@Override
	public RvTreeTableUserObjectStructure toTreeTableUserObjectStructure(boolean bCalculateSize)
	{
		// The subtree wraps this task alone; its children are not added.
		RvTreeTableUserObjectStructure subTree = new RvTreeTableUserObjectStructure();
		RvTreeTableUserObject obj = new RvTreeTableUserObject(this);
		subTree.setMe(obj);
		if (bCalculateSize)
			subTree.calculateSize();
		return subTree;
	}

	@Override
	public boolean allowsMove()
	{
		// Moving a task in the tree table is allowed, and allowsDelete below refuses deletion.
		return true;
	}

	@Override
	public boolean allowsDelete()
	{
		return false;
	}

}
