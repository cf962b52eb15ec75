/*
 * Extends the project interface with lists of project infos and multi-campaigns, plus init.
 */
package app.project;

import io.project.IRvProject;

import java.util.List;

public interface IRvSiteProject extends IRvProject
{
    public List<RvProjectManager.ProjectInfo> getProjects();
    public List<RvMultiCampaign> getMultiCampaigns();
    public void init();
    
}
