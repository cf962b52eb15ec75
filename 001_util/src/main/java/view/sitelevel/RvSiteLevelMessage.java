package view.sitelevel;

import app.site.RvSiteStructureNode;

import io.project.IRvProject;

import java.nio.file.Path;

import rv3D.Nullable;

import tuples.Points;

/**
 * Message sent to a {@code RvSiteNodeContainer} to display a site structure node by its "level"
 * (to emulate a drilling down process inside a node,
 * i.e. each node is part of a larger level in the site structure and represents a physical drilling down process)
 *
 */
public class RvSiteLevelMessage {
    /**
     * All fields are public and mutable; the receiver reads them directly after the message is
     * sent.
     */
    public RvSiteNodeContainer siteNodeContainer;
    public RvSiteStructureNode ssNode;
    public IRvProject ssNodeProject;
    public boolean performNodeSelection;
    /**
     * The constructor never sets this field, so it stays null unless assigned afterwards.
     */
    public Path pathExternalHTML;
    /**
     * The center may be null, meaning no recentring; projRef names the project whose coordinate
     * system the center is given in.
     */
    @Nullable
    public Points.Point3d center = null;
    @Nullable
    public IRvProject projRef = null;

    /**
     * Special message that indicates that the current window has to refresh its site info
     *
     * @param siteNodeContainer: node container that the message should be sent to
     * @param ssNode:            node to apply to siteNodeContainer
     * @param ssNodeProject:     associated project
     */
    public RvSiteLevelMessage(RvSiteNodeContainer siteNodeContainer, RvSiteStructureNode ssNode, IRvProject ssNodeProject,
                             boolean performNodeSelection,
                             @Nullable Points.Point3d center,
                             @Nullable IRvProject centerRefProject) {
        this.siteNodeContainer = siteNodeContainer;
        this.ssNode = ssNode;
        this.ssNodeProject = ssNodeProject;
        this.performNodeSelection = performNodeSelection;
        this.center = center;
        this.projRef = centerRefProject;
    }

}
