/*
 * Views that expose a panel and register themselves with the app state through init.
 */
package dockingframes;

import main.MySurveyAppState;

import rv3D.NotNull;

import view.gen.RvPanel;

public interface IRvDF
{
	default void init(@NotNull MySurveyAppState appState)
	{
		appState.addDF(this);
	}

	RvPanel panel();
}
