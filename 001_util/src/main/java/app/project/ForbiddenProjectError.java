package app.project;

import io.project.IRvProject;

/**
 * Erreur qui signale que le projet n'est pas autorisé à être ouvert (licences)
 */
public class ForbiddenProjectError extends Exception
{
    private IRvProject m_project;

    ForbiddenProjectError(IRvProject proj)
    {
        super(); 
        m_project = proj;
    }
    
    public String getMessage()
    {
        return getLocalizedMessage();
    }
    
    /**
     * The message always names the project and points to licences as the cause.
     */
    public String getLocalizedMessage()
    {
        return "le projet " +m_project.getName() +" n'est pas autorisé (vérifiez les licences)";
    }
}
