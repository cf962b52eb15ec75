package util.site;

import app.project.RvProject;
import app.project.RvProjectManager;
import app.site.RvSiteStructure;
import app.site.RvSiteStructureNode;

import io.project.IRvProject;

import java.util.List;

import rv3D.NotNull;
import rv3D.Nullable;

import tuples.Points;

/**
 * Really simple helper class for centrally retrieving a RvSiteStructureItem (or other site structure information) out of the current project manager.
 *
 */
public class RvSiteStructureHelper {

    /**
     * Private constructor, utility class
     */
    private RvSiteStructureHelper() {
        // Throwing here also blocks instantiation through reflection, not just through ordinary
        // calls.
        throw new IllegalStateException("Utility class");
    }


    /**
     * Convenience method: This one does not require the project, it will search every open project for the site structure. If we cannot find a site structure in any open project, we return null.
     * @param posInCommonSystem The point within the current 3D map, may be null
     * @return The detected level or null
     */
    @Nullable
    public static RvSiteStructureNode autoDetectLevel(@Nullable Points.Point3d posInCommonSystem) {
        // A null point cannot be transformed into any project's data system, so no project is
        // searched.
        if (posInCommonSystem == null) {
            return null;
        }
        return autoDetectLevel(posInCommonSystem, null);
    }

    /**
     * Convenience method: Get the current site structure item from the given point in a 3D map. If the active project is given and not in site mode, only that project is tested.
     * Otherwise we iterate through all open projects and take the first level found, with the active project as the last fallback.
     * @param posInCommonSystem The point within the current 3D map, doesnt matter what corner, because internally we transform into the 3D map data system first and then work from there
     * @param activeProject Either the active project, or NULL to do a first match action. In fact this method will take the activeProject into account into any case, we do NOT filter out before.
     * @return The item that corresponds to the current 3D map display transform or NULL if none of the open projects had a site structure.
     */
    @Nullable
    public static RvSiteStructureNode autoDetectLevel(@NotNull Points.Point3d posInCommonSystem, @Nullable RvProject activeProject) {
        // A project outside site mode is tested on its own and never falls back to the other open
        // projects.
        if (activeProject != null && !activeProject.isSiteMode()) {
            return detectLevelForProject(activeProject, posInCommonSystem);
        }
        // The manager's project list is walked in its own order, so the first project that yields
        // a level wins even if it is not the active one.
        List<IRvProject> projectFromManager = RvProjectManager.getCurrent().getProjects();

        for (IRvProject project : projectFromManager) {
            RvSiteStructureNode node= detectLevelForProject(project, posInCommonSystem);
            if (node != null) {
                return node;
            }
        }
        // Last fallback: the active project is tried again here, which also covers a site-mode
        // project that the loop did not reach. When it is null this returns null.
        return detectLevelForProject(activeProject, posInCommonSystem);
     }

    /**
     * Simple test method for a specific project. We implicitly convert the point from common system to data system,
     * because site levels are defined in data system.
     * @param project The specific project.
     * @param posInCommonSystem The current point you want to test against site level heights to figure out the site level.
     * @return  A detected level (meaning the level is defined in the site structure AND location is valid for the given project) or NULL otherwise.
     */
    @Nullable
    public static RvSiteStructureNode detectLevelForProject( @Nullable IRvProject project, @Nullable Points.Point3d posInCommonSystem) {
        // Both inputs are nullable because the fallback in autoDetectLevel can pass a null active
        // project.
        if (project == null || posInCommonSystem == null) {
            return null;
        }
        RvSiteStructure siteStructure = project.getSiteStructure();
        if (siteStructure == null) {
            return null;
        }
        // The conversion must come before the lookup because level heights are stored in
        // data-system coordinates, not in the common system.
        Points.Point3d posInDataSystem = IRvProject.common2Data(posInCommonSystem, project);
        // The point is narrowed to float precision for the site structure lookup.
        return siteStructure.detectSiteLevel(posInDataSystem.toPoint3f());
    }
  }
