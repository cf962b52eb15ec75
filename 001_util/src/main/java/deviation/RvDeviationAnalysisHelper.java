package deviation;

import app.appstate.RvAppState;
import app.de.RvDEElement;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemGroup;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

import tasks.RvTask;

import util.RvMutable;
import util.RvTranslation;
import util.components.RvProgressBar;

/**
 * Runs deviation analyses over a single item or a whole group, and wraps them in a background task
 * with progress and cancellation.
 */
public class RvDeviationAnalysisHelper {

	/**
	 * Perform a deviation analysis to element or child elements
	 * @param elem	analyzed element
	 * @param voxelSize	precision of the analysis
	 * @param deviationTolerance	limit for non-deviant points
	 * @param deviationLimit	limit for accepted deviation, outside this limit, we consider that the analysis may be meaningless
	 * @param task	related task
	 * @param progressRange	progress percentage covered by the analysis
	 * @param bFireEvent	true if events are to be fired for updated DE items
	 */
	public static void doDeviationAnalysis(RvDEElement elem, float voxelSize, double deviationTolerance, double deviationLimit, RvTask task, float progressRange, boolean bFireEvent)
	{
		RvProgressBar progressBar = task!=null ? task.getProgressBar() : null;
		int progressAtStart =  task!=null ? task.getTaskProgress() : 0;

		var nbCompatibleItems = new RvMutable.Int();

		// First pass only counts eligible items so the per-item progress share is known before any
		// analysis starts; previous analysis results and point-like items are excluded in both
		// passes so the count and the work match.
		if(elem instanceof RvDEItemGroup group)
		{
			group.forAllItemsRecursive(item ->
			{
				if(item.isDeviationAnalysisResult())
					return;
				if(!item.isPointLike())
					nbCompatibleItems.increment();
			});

			// update progress percentage with each item
			int nbItems = nbCompatibleItems.get();
			// With no eligible item nothing runs and progress is not advanced, which also avoids
			// dividing by zero.
			if(nbItems > 0)
			{
				// For example, a range of 100 over 4 items gives 25 per item, so progress reads
				// start+25, start+50 and so on.
				float fProgressPerItem = progressRange/nbItems;
				RvMutable.Int currItemsProcessed = new RvMutable.Int();
				group.forAllItemsRecursive(item ->
				{
					// Cancellation only skips the remaining items; the item already being analysed
					// is not interrupted.
					if( RvProgressBar.isActionCancelled(progressBar))
						return;
					if(!item.isPointLike() && !item.isDeviationAnalysisResult())
					{
						item.doDeviationAnalysis(voxelSize, deviationTolerance, deviationLimit, null, 0, bFireEvent);
						currItemsProcessed.increment();

						if(task!=null)
							task.getNotif().setPercent(progressAtStart + currItemsProcessed.get()*fProgressPerItem);
					}
				});
			}
		}
		else
		{
			if( RvProgressBar.isActionCancelled(progressBar))
				return;
			// Any element that is not a group is assumed to be an item; another element type would
			// fail this cast.
			RvDEItem item = (RvDEItem)elem;
			if(!item.isPointLike() && !item.isDeviationAnalysisResult())
				item.doDeviationAnalysis(voxelSize, deviationTolerance, deviationLimit, task, progressRange, bFireEvent);

			// Progress is set to the end of the range even when the item was skipped, so callers
			// see the full range consumed.
			if(task!=null)
				task.getNotif().setPercent(progressAtStart + progressRange);
		}

	}

	public static RvTask createDeviationAnalysisTask(RvDEElement elem, float precision, double deviationTolerance, double deviationLimit)
	{
		RvAppState appState = RvAppState.getCurrent();
		// The main progress bar may be missing when there is no current application state; the
		// task then runs without a visible bar.
		RvTask task = new RvTask(appState!=null ? appState.mainProgressBar() : null) {
            public Integer doInBackground()
            {
                super.doInBackground();
                
                int progress = 0;
                //Initialize progress.
                publish(progress);
                
                // activate progress miniature
        		if(m_progressBar!=null) // may be null
        		{
                    m_progressBar.setMyComponentsVisible(true, true,true,
                    		RvTranslation.getString("RvDeviationAnalysisHelper.ttc.progressAnalysis"), 0);            	
            		Action action = new AbstractAction("") {
            			public void actionPerformed(ActionEvent e) {
            				cancelMe();
            		    }
            		};
                   m_progressBar.setCancelAction(action);
        		}
        		

				//===========  main treatment
				
				try
				{
					// The analysis covers the whole 0 to 100 range and fires events for updated
					// items; any failure is only printed so the bar is still hidden afterwards.
					RvDeviationAnalysisHelper.doDeviationAnalysis(elem, precision, deviationTolerance, deviationLimit, this, 100, true);
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
             	
				//================
				
                progress = 100;
				getNotif().setPercent(Math.min(progress, 100));
                publish(Math.min(progress, 100));
                
                // deactivate progress miniature
                
                if(m_progressBar!=null)
                {
	                m_progressBar.setMyComponentsVisible(false);
                }
                

                return null;
            }
		};
		return task;
	}
}
