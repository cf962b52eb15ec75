package tasks;

import app.deitem.RvDEItemGroup;

import io.files.RvImportOperation;

import java.awt.Color;

import rv3D.NotNull;

import util.logging.Rvlog;

/**
 * Task for import file linked to A notification that manage progress bar.
 */
public class RvTaskImportUniqueFile extends RvTask
{
    private RvImportOperation m_importer;
    /**
     * The very high level group or layer (group, not item, without counting the root) that has been imported.
     */
    private RvDEItemGroup m_highestLevelGroup = null;

    public RvDEItemGroup getHighestLevelGroup()
    {
        return m_highestLevelGroup;
    }

    /**
     *
     * @param importer The importation instruction package.
     */
    public RvTaskImportUniqueFile( @NotNull RvImportOperation importer )
    {
        // The progress bar comes from the import operation, so this task and the operation drive
        // the same bar.
        super( importer.getProgressBar() );
        this.m_importer = importer;
        setNotif( m_importer.getNotif() );
        if ( getProgressBar() != null )
        {
            getProgressBar().setForeground( Color.ORANGE );
            getProgressBar().progressBar().setStringPainted( true );
        }
    }

    /**
     * Do the update in THIS thread!
     */
    @Override
    public Integer doInBackground()
    {
        try
        {
            getNotif().setPercent( 0 );
            // Loading runs on the worker thread; on failure the group stays null, which the caller
            // reports as an error.
            m_highestLevelGroup = m_importer.load();
            getNotif().setPercent( 100 );
        }
        catch ( Exception e )
        {
            Rvlog.logger.error(
                "Echec de chargement du fichier :" + m_importer.getFatherGroupNode().name() );
            Rvlog.logger.error( Rvlog.toString( e ) );
        }
        // The result is read through getHighestLevelGroup, not through the worker's return value.
        return null; // doesn't make sense to transfer back values from this
    }
}
