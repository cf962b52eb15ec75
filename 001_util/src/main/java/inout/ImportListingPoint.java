/*
 * Imports tag annotations from a CSV file into the active project. validate() resets the message
 * and error logs, then importPointFile() reads the table and stops if it has no rows or if its
 * header matches neither accepted layout. Otherwise it turns each row into an RvAnnotation3DItem
 * through lineToAnnotation and places each item in the project's group structure using a temporary
 * "path" metadata entry. Rows with an unexpected column count are skipped and gathered in
 * m_errorLog, which is reported after the import. All results go to the message manager and are
 * shown in a process-result view once the import ends.
 */
package inout;

import app.appstate.RvAppState;
import app.deitem.RvDEItemEvent;
import app.deitem.RvDEItemGroup;
import app.group.RvGroupStructureNode;
import app.project.ImporterCSV;
import app.project.RvProject;

import io.util.RvUtilFormat;
import io.util.TableCSV;

import java.net.URI;
import java.nio.file.Path;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import object.obj3d.points.RvAnnotation3DItem;

import properties.IProperty;
import properties.IRvPropertyProvider;
import properties.TypeField;

import rv3D.NotNull;
import rv3D.Nullable;

import tuples.Points;

import util.HyperPath;
import util.RvTranslation;
import util.gen.RvUtil;
import util.gen.RvUtilParsing;
import util.orga.RvMessageManager;

public class ImportListingPoint extends ImporterCSV
    {
    /**
     * When null, annotations keep raw CSV coordinates and addToDE has no root group, so items are
     * introduced with a null group.
     */
    @Nullable
    private RvProject  m_project;
        @NotNull
        private IProperty  m_logger;
        /**
         * Never null after construction: the constructor creates its own manager when none is
         * passed.
         */
        @NotNull
        private RvMessageManager m_msgManager;
        /**
         * Collects one entry per row rejected for its column count; validate() empties it before
         * each import so rows from earlier runs do not reappear in the report.
         */
        private StringBuilder m_errorLog;

        /**
         * Eight-column layout. The column order must match the case 8 branch of lineToAnnotation,
         * which reads values by index.
         */
        public static String[] TAG_HEADER = {
                "NOM_DU_TAG",
                "CHEMIN",
                "X",
                "Y",
                "Z",
                "IMAGE",
                "HYPERLIEN",
                "COMMENTAIRE" };
        
        
        /**
         * Twenty-one-column layout. lineToAnnotation reads only the name, group, point
         * coordinates, comments, hyperlink and image columns (indexes 0, 2, 3 to 5, 16, 17 and
         * 19).
         */
        public static String[] EXPORTED_TAG_HEADER = { 
                "Nom",
                "Station",
                "Groupe",
                "Point X",
                "Point Y",
                "Point Z",
                "Axe XX",
                "Axe XY",
                "Axe XZ",
                "Axe YX",
                "Axe YY",
                "Axe YZ",
                "Axe ZX",
                "Axe ZY",
                "Axe ZZ",
                "ORI",
                "Commentaires",
                "Hyperlien",
                "Couleur",
                "Image",
                "Catégorie" };
        
        public static final NumberFormat nf = NumberFormat.getInstance(Locale.US);


    	 /**
    	  * Order matters: the constructor takes index 1 as m_logger, so the log property must stay
    	  * second. The log setter goes through this class's setLog, so edits fire a property
    	  * change.
    	  */
    	 private IProperty[] m_properties = new IProperty[]
             {  
                 IRvPropertyProvider.createSimpleReadWrite(TypeField.PATH, "CSV_PATH", 
                         ImporterCSV::getPathToCSV,  ImporterCSV::setPathToCSV, 
                         p -> IProperty.EditableState.ENABLED),
                 IRvPropertyProvider.createSimpleReadWrite(TypeField.STRING_LOG, "LOG", 
                         ImporterCSV::getLog,  ImportListingPoint::setLog, 
                         p -> IProperty.EditableState.ENABLED),
                 
             };

    	 private static String CSV_IMPORT_ERROR = "Project.CSVImporter.CSV_IMPORT_ERROR";
    	 private static String CSV_INFO = "Project.CSVImporter.CSV_INFO";
    	 private static String CSV_FORMAT_ERROR = "Project.CSVImporter.CSV_FORMAT_ERROR";
    	 private static String CSV_CORRECT_FORMAT = "Project.CSVImporter.CSV_CORRECT_FORMAT";
    	 private static String CSV_TAG_FORMAT = "Project.CSVImporter.CSV_TAG_FORMAT";
    	 private static String CSV_TAG_MISSING_HEADER = "Project.CSVImporter.CSV_TAG_MISSING_HEADER";
    	 private static String PARSING_ERROR = "Project.CSVImporter.PARSING_ERROR";
    	 private static String HEADER_INFO = "Project.CSVImporter.HEADER_INFO";
    	 private static String TAG_ADDED = "Project.CSVImporter.TAG_ADDED";
    	 private static String LINE = "Project.CSVImporter.LINE";
   
        
		
		/**
		 * Both arguments may be null; a fresh message manager is created in that case, so later
		 * logging never needs a null check.
		 */
		public ImportListingPoint( @Nullable RvProject rvProject, @Nullable RvMessageManager msgManager )
          {
              m_project = rvProject;
              m_errorLog = new StringBuilder();
              m_logger =  m_properties[1];
              
              if( msgManager == null )
                  m_msgManager = new RvMessageManager();
              else
                  m_msgManager =  msgManager;
          }
        
        
        public ImportListingPoint()
       {
           this( null, null );
       }

   

  
        
        /**
         * Rows that lineToAnnotation rejects come back as null and are dropped. The list is filled
         * in place, so if a ParseException escapes midway, the caller still holds the rows parsed
         * before it.
         */
        private void parseLinesToAnnotations( RvProject projActive, String[][] lines,
            List<RvAnnotation3DItem> annotations ) throws ParseException
        {
            RvAnnotation3DItem annotation;
            
            for( String []line:lines)
            {
           	    annotation = lineToAnnotation( projActive, line );
                if( annotation!= null )
                    annotations.add( annotation );
            }
        }
        
		     
        /**
         * Resolves each annotation's temporary "path" metadata to a group node under the project's
         * default group, removes that metadata, and introduces the annotation into the node's item
         * group.
         */
        private void addToDE( RvProject projActive, List<RvAnnotation3DItem> annotations )
        {
            RvDEItemGroup rootGroup = projActive != null ? projActive.getDE().getDefaultGroup() : null;
            RvGroupStructureNode rootGs = rootGroup != null ? rootGroup.getGroupStructureNode() : null;
            
            for( RvAnnotation3DItem annotation : annotations )
            {
                String annoPath = (String) annotation.getMetadata( "path" );
                // A path such as "Site/Level 1" gives {"Site", "Level 1"}; an empty or null path
                // gives an empty array.
                String[] path = RvUtil.isNullOrEmpty( annoPath )  ? new String[] {} : annoPath.split( "/" );
                
                RvGroupStructureNode gsNode = rootGs!= null ? rootGs.getChildByPath( path , true, true, true, true )  
                                                                : null;
                
                // The path entry only carries the CSV grouping up to this point, so it is removed
                // before the item is introduced.
                annotation.removeMetadata( "path", false );
                
                
               annotation.introduceToDE( getExistingItemGroup( rootGs, gsNode ), null );
                
            }
             // The structure-modified event is fired once after all insertions rather than once
             // per annotation, and only when a root node exists.
             if( rootGs != null )
                 rootGs.structure().fireEvent( RvDEItemEvent.Type.STRUCTURE_MODIFIED, rootGs, false, null );
        }
        
        /**
         * Returns null when there is no root node. Otherwise it returns the resolved node's item
         * group, or the root's group when no node was resolved.
         */
        @Nullable
        private RvDEItemGroup getExistingItemGroup( @Nullable RvGroupStructureNode rootGs,
                @Nullable RvGroupStructureNode gsNode )
        {
            if( rootGs == null )
                return null;
            
            return gsNode != null ? gsNode.getItemGroup() : rootGs.getItemGroup();
        }

        
        // Accepts either the 8-column tag listing or the 21-column exported tag format
        private RvAnnotation3DItem lineToAnnotation( RvProject projet, String[] values )
                throws ParseException
        {
            String name = "";
            String imageAnnotation = "";
            StringBuilder comments = new StringBuilder();
            String hyperlien = "";
            String annoPath = "";
            double x = 0, y = 0, z = 0;
            
            // The column count picks the layout: 21 means the exported format and 8 means the tag
            // listing. Any other count is logged in m_errorLog, and the row is skipped by
            // returning null.
            switch( values.length)
            {
         	       case 21:
         		                name =  values[ 0].trim();
         		                annoPath = values[ 2].trim();
         		                comments.append( values[ 16].trim() );
         		                hyperlien = values[ 17].trim();
         		                x = getDouble( values[ 3].trim() );
         		                y = getDouble( values[ 4].trim() );
         		                z = getDouble( values[ 5].trim() );
         		                imageAnnotation= values[19].trim();			
         		                break;
         	       case 8:
         		               String nameTag = values[ 0].trim();
         		               // Only the last segment of the tag name becomes the annotation
         		               // name: "Zone/A/T12" gives "T12". The group comes from the CHEMIN
         		               // column, not from this name.
         		               String[] pathSplit = nameTag.split( "/" );
         		               name = pathSplit[ pathSplit.length - 1 ];
         		               annoPath = values[ 1].trim();
         		               x = getDouble( values[ 2].trim() );
         		               y = getDouble( values[ 3].trim() );
         		               z = getDouble( values[ 4].trim() );
         		               imageAnnotation= values[5].trim();
         		               hyperlien = values[ 6].trim();
         		               comments.append( values[ 7].trim() );
         		               break;
         	         default: fillErrorLog( values );
         	                   return null;
             }

            RvAnnotation3DItem ann = null;
            Points.Point3d pos = null;

            // With a project, the CSV coordinates are converted with getNatifToData before
            // storage; without one, they are stored as read.
            if( projet != null )
            {
                pos = projet.getNatifToData( x, y, z, true );
                ann = new RvAnnotation3DItem( RvAppState.getCurrent(), projet );
            }
            else
            {
                pos = new Points.Point3d( x, y, z );
                ann = new RvAnnotation3DItem();
            }

            Date now = new Date();
            ann.setDateCreation( now );
            ann.setDateLastModified_DUM( now );
            ann.name( name, false );
            ann.setPosition_raw( pos, null, false );
            ann.setComments( comments.toString(), false, false );
            ann.setHyperlink( new HyperPath( hyperlien, URI.class ), false );
            // The value from the image column is stored through setCategory.
            ann.setCategory( imageAnnotation, false, true );
            // Temporary carrier for the group path; addToDE reads it and then removes it.
            ann.addMetadata( "path", annoPath, false );

            return ann;
        }

        
        
        /**
         * Parses a single row without a project, so coordinates stay as read. The "path" metadata
         * stays on the result because addToDE is never called. Returns null for a row of the wrong
         * length.
         */
        public RvAnnotation3DItem retriveAnnotationsFromLines( String[] values )
                throws ParseException
        {
            return lineToAnnotation( null, values );
        }
        
        
        

		/**
		 * Appends a report entry: the format-error text followed by the trimmed first value, then
		 * the line label and the whole row rejoined with commas. The rejoined values are
		 * untrimmed, so they keep their original spacing.
		 */
		private void fillErrorLog(String[] values)
		{
			 String line = String.join( ",", values );
			 StringBuilder sb = new StringBuilder( "\n" );
             sb.append( RvTranslation.getString( CSV_FORMAT_ERROR ) ).append( values[0].trim() ).append( "\n" );
             sb.append( RvTranslation.getString( LINE ) ).append( "\n" ).append( line ).append( "\n" );
                
             m_errorLog.append( sb );
		
		
		}

  

		/**
		 * Delegates to RvUtilParsing.string2Number, passing 0d as the default value, and returns
		 * the result as a double.
		 */
		private double getDouble( @Nullable  String string  )
		{
				             return RvUtilParsing.string2Number(string, 0d).doubleValue()
				             ;
		}
		
		

		


        /**
         * Saves the previous log text before delegating, so the property-change event for the log
         * property carries both the old and the new value. Always returns true.
         */
        @Override
		public boolean setLog( String sMessage )
        {
            String logOld = this.m_log;
            
            super.setLog( sMessage );
    
            dispatchPropertyChange(m_logger, logOld);
    
            return true;
        }
        
		
		
		
        
        
        /**
         * The steps are ordered: the start message is logged first, an empty table stops the
         * import before headers are read, and a header mismatch stops it before any row is parsed.
         * Returns false only on those two early exits; problems in individual rows still give
         * true.
         */
        private boolean importPointFile()
        {
            Path pathToCSV = getPathToCSV();
            
            TableCSV table = TableCSV.readItemsCSV(pathToCSV);
            String[][] rows;
            
            m_msgManager.logMessage(RvTranslation.getString(CSV_INFO), pathToCSV.toString());
            
            List<RvAnnotation3DItem> annotations = new ArrayList<>();
            if( isMalFormated( table ) )
                return false;
 
            rows = table.getValues();
   			
            
            List<String> headers = table.getHeaderCaptions();
           
            // Both static layouts are passed in; checkHeaders chooses between them by the number
            // of headers.
            if( ! checkHeaders( headers, TAG_HEADER, EXPORTED_TAG_HEADER,m_msgManager ) )
                return false;
            
            try
                {
                    // A ParseException is logged and printed but not rethrown, so annotations
                    // parsed before it are still added below.
                    parseLinesToAnnotations( m_project, rows, annotations );
                }
                catch( ParseException e )
                {
                    m_msgManager.logMessage( RvTranslation.getString( PARSING_ERROR ), e.toString() );
                    e.printStackTrace();
                }
                
            // The added-count message is logged even when no annotation was produced.
            if( !annotations.isEmpty() ) addToDE( m_project, annotations );
            m_msgManager.logMessage( RvTranslation.getString( TAG_ADDED ), Integer.toString( annotations.size() ) );
            
            // Rejected rows are reported together at the end, followed by a hint about the
            // expected format.
            if( !RvUtil.isNullOrEmpty( m_errorLog ) )
            {
                m_msgManager.logMessage( RvTranslation.getString( CSV_IMPORT_ERROR ), m_errorLog.toString() );
                m_msgManager.logMessage( RvTranslation.getString( CSV_CORRECT_FORMAT ),
                        RvTranslation.getString( CSV_TAG_FORMAT ) );
            }
            
            return true;
        }


       /**
        * Dispatches on the header count: 8 headers are compared against tag, 21 against oldTag,
        * and any other count logs the format hint and returns false. For 21 headers, a copy keeps
        * each header only at a position whose expected caption appears somewhere among the
        * headers. Other positions stay null and then fail the positional comparison.
        */
       public boolean checkHeaders(List<String> headers,String[] tag,String[] oldTag, RvMessageManager m_msgManager)
       {
   		if( headers.size() ==  TAG_HEADER.length ) 	
   			return isHeadersMatchFormat( headers,tag,m_msgManager );
   		
   		else if(headers.size() == EXPORTED_TAG_HEADER.length)
   		{
   			   	String[] temp =new String[oldTag.length];
				// For example, if "Nom" appears anywhere in the headers, temp[0] receives
				// headers.get(0), whatever that caption is.
				for( int i = 0; i < oldTag.length; i++ )
       			if( headers.contains( oldTag[i] ) ) temp[i]=headers.get( i );
       			
       				return isHeadersMatchFormat( Arrays.asList( temp ),oldTag,m_msgManager );
       			
   		}
		else
		{
			m_msgManager.logMessage( RvTranslation.getString( CSV_CORRECT_FORMAT ), RvTranslation.getString( CSV_TAG_FORMAT ) );
            return false;
		}

       }
       
       
       /**
        * Compares headers with tag position by position using RvUtil.stringEqual, logging every
        * missing caption instead of stopping at the first. If any failed, one format hint follows.
        * Assumes headers has at least tag.length entries.
        */
       private boolean isHeadersMatchFormat( List<String> headers, String[] tag,
               RvMessageManager m_msgManager )
       {
           boolean isOK = true;
           for( int i = 0; i < tag.length; i++ )
           if( !RvUtil.stringEqual(headers.get( i ), tag[i], true) )
           {
               m_msgManager.logMessage( RvTranslation.getString( CSV_TAG_MISSING_HEADER ), tag[i] );
               isOK = false;
           }
           if(!isOK) m_msgManager.logMessage( RvTranslation.getString( CSV_CORRECT_FORMAT ),
                   RvTranslation.getString( CSV_TAG_FORMAT ) );
           return isOK;
       }
       
       
       
       
       
       /**
        * A table with no value rows counts as malformed, and a parsing-error message with header
        * guidance is logged.
        */
       private  boolean isMalFormated(TableCSV table)
		{
            boolean ko =RvUtil.isNullOrEmpty( table.getValues() );
			if(ko)
			 m_msgManager.logMessage( RvTranslation.getString( PARSING_ERROR ),
                     RvTranslation.getString( HEADER_INFO ) );
			return ko;
			
		}



	
    /**
     * Each validation starts from empty message and error logs. The result view is shown even when
     * the import returns false.
     */
    @Override
    protected boolean validate()
    {
    	  m_msgManager.clear();
    	  m_errorLog.setLength( 0 );
          boolean result = importPointFile();
          showProcess();  
          return result;
    }


	/**
	 * Shows every message collected during this import in the application's process-result view.
	 */
	private void showProcess() {
		         RvTranslation title = new RvTranslation( "MySurvey_Core.ttc.importListCoord" );
		         RvTranslation header = new RvTranslation( "MySurvey_Core.ttc.importResult" );
		         RvAppState.getCurrent().showProcessResult( title, header, m_msgManager.getAllMessagesAsString() );
		
	}

  
    /**
     * Rebuilds the status text. When canValidate() holds, it shows a ready message; otherwise it
     * gives the specific reason (no CSV path, or a path without the CSV extension) followed by a
     * not-ready message.
     */
    @Override
    protected void updateLog() 
    {
        Path pathToCSV = getPathToCSV();
        List<RvTranslation> list = new ArrayList<>();
        
        if( canValidate() )
        {
            list.add(  new RvTranslation( "Project.CSVImporter.ready" ) );
        }
        else
        {
            if( !hasCSV() )
            {
                list.add(new RvTranslation( "Project.CSVImporter.noCSVPath", pathToCSV ));
            }
            else if( !RvUtilFormat.EXT_CSV.isFileExtension(pathToCSV) )
            {
                list.add(new RvTranslation( "Project.CSVImporter.badCSVPath", pathToCSV ));
            }
            list.add(new RvTranslation( "Project.CSVImporter.notReady" ));
        }

        // The lines are joined with newlines and passed through setLog, so listeners are notified.
        setLog( list.stream().map( RvTranslation::toString ).collect( Collectors.joining( "\n" ) ) );
    }


    /**
     * Exposes the path and log properties in array order.
     */
    @Override
    public Stream<IProperty> getAllPropertiesStream() 
    {
        return Stream.of( m_properties );
    }


    /**
     * Uses the same prefix as the translation keys declared above.
     */
    @Override
    public String contextDependentType() 
    {
        return "Project.CSVImporter";
    }


    @Override
    protected String getTitleTranslateID() 
    {
        return "MySurvey_Core.ttc.importListCoord";
    }



	@Override
	protected String getPreferenceKey() 
	{
		return "ImportListingPoint";
	}
}
