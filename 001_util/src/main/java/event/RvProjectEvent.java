package event;

import app.RvEvent;

import io.project.IRvProject;

import java.util.Objects;

import rv3D.NotNull;

/**
 * Conveys that this event is related to a project
 *
 */
public class RvProjectEvent extends RvEvent {
    /**
     * Guaranteed non-null by the constructor.
     */
    @NotNull
    private final IRvProject m_project;

    public RvProjectEvent(@NotNull IRvProject project) {
        this.m_project = Objects.requireNonNull(project, "The project must not be null to instantiate a RvProjectEvent !");
    }

    /**
     * This is not nullable since the constructor would throw an exception.
     * @return The project
     */
    @NotNull
    public IRvProject getProject() {
        return this.m_project;
    }
}
