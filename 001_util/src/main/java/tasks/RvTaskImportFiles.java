package tasks;

import io.files.RvImportOperation;

import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import rv3D.NotNull;
import rv3D.Nullable;

import util.RvTranslation;
import util.gen.RvUtil;

/**
 * Task for an import file, providing update capability to a progress bar.
 */
public class RvTaskImportFiles extends RvTask
{
    private final List< RvImportOperation > m_importers;
    private RvImportOperation m_importer;

    public List< RvImportOperation > getImportOperations()
    {
        return m_importers;
    }

    private int m_iCurrentProcessedFile = 0;
    private RvTaskImportUniqueFile m_taskUnit;
    @NotNull
    private final BiConsumer< Float, String > m_updater;
    @NotNull
    private final Runnable m_whenDone;

    /**
     * Build a new instance of RvTaskImportFiles.
     *
     * @param fileObjectList
     *            List of files to import
     * @param winParent
     *            parent window
     * @param updater
     *            receives progress updates, may be null
     * @param whenDone
     *            run once all files are processed, may be null
     */
    public RvTaskImportFiles(
        List< RvImportOperation > fileObjectList, Window winParent,
        @Nullable BiConsumer< Float, String > updater, @Nullable Runnable whenDone )
    {
        // Null callbacks are replaced by no-ops so the calls below never need null checks.
        m_updater = updater == null ? ( f, s ) -> {
        } : updater;

        if ( fileObjectList != null )
        {
            // The caller's list is kept as given, not copied.
            m_importers = fileObjectList;
        }
        else
        {
            m_importers = new ArrayList<>();
        }

        m_whenDone = whenDone == null ? RvUtil.DO_NOTHING : whenDone;
    }

    @Override
    public Integer doInBackground()
    {
        m_iCurrentProcessedFile = 0;
        while ( m_iCurrentProcessedFile < m_importers.size()
            && m_importers.get( m_iCurrentProcessedFile ) == null )
        {
            m_iCurrentProcessedFile++;
        }
        if ( m_iCurrentProcessedFile >= m_importers.size() )
        {
            // run by done(), on the event thread like when the last file finishes
            setStepToProceedWhenDone( m_whenDone );
            return null;
        }
        for ( int i = 0; i < m_iCurrentProcessedFile; i++ )
        {
            m_importers.get( m_iCurrentProcessedFile ).getNotif().addError(
                String.format( "Import file index %d is null!", i ) );
        }
        startNextFile();
        return null;
    }

    private boolean startNextFile()
    {
        // keep the previous operation when the entry is null, so errors can still be reported
        RvImportOperation nextImporter = m_importers.get( m_iCurrentProcessedFile );
        if ( nextImporter == null )
        {
            return false;
        }
        m_importer = nextImporter;

        m_importer.setTask( this ); // inform other thread for progress tracking
        m_taskUnit = new RvTaskImportUniqueFile( m_importer );
        String sText = "Importing: " + m_importer.getFile().getName();
        m_importer.getNotif().setText( sText );
        // Each file starts the next one from its completion callback, so files import one after
        // another, not in parallel.
        m_taskUnit.setStepToProceedWhenDone( this::finishedFile );
        m_taskUnit.execute();
        return true;
    }

    /**
     * Instead of what it is able to do, also tell this to the updater element.
     *
     * @return the result of the basic procedure.
     */
    @Override
    public boolean setPercent( Float fPercent )
    {
        // The updater is told first, with a null text, before the base class handles the
        // percentage.
        m_updater.accept( fPercent, null );
        return super.setPercent( fPercent );
    }

    /**
     * This task (CPU task) is in charge of showing the END of one RvTaskImportUniqueFile task.
     * It also starts a new job.
     */
    public void finishedFile()
    {
        // A null group means the load failed or produced nothing; progress is still forced to 100
        // so the file counts as done.
        if ( m_taskUnit.getHighestLevelGroup() == null )
        {
            m_importer.getNotif().addError( "Failed to import the file to a group." );
        }
        m_importer.setProgress( 100 );

        // Loops past null entries, logging each against the last valid importer, until one starts
        // or the list ends.
        for ( ; ; )
        {
            if ( m_iCurrentProcessedFile < m_importers.size() - 1 )
            {
                m_iCurrentProcessedFile++;
                if ( startNextFile() )
                {
                    return;
                }
                else
                {
                    m_importer.getNotif().addError(
                        String.format(
                            "Import file index %d is null!",
                            m_iCurrentProcessedFile ) );
                }
            }
            else
            {
                break;
            }
        }

        // The count reported is the list size, including null entries that were skipped.
        m_importer.getNotif().addInfo(
            new RvTranslation( "Dialog_Import.ttc.finishedImportFiles", m_importers.size() ) );
        // Runs once, only after the last entry has been handled.
        m_whenDone.run();
    }

    @Override
    public void accept( Float f, String s )
    {
        super.accept( f, s );
        m_updater.accept( f, s );
    }
}
