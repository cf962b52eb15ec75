/*
 * Reads a text file line by line and groups its lines into named blocks. A "NEW " line opens a
 * block and names it, and the trimmed lines that follow are collected under that name until an
 * "END" line. "OWNER" lines also record the block's parent value. Read and parse failures are
 * caught and logged with the file name.
 */
package io;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import util.logging.Rvlog;

/**
 * Proof-of-concept import tests.
 */
public class RvIOTests
{

    private void POC_importAttributesPDMS(String filename)
    {

	    		File fileToLoad = new File(filename);

	    		// read the aggregate file and store the stuff !
	    		try (InputStream fis = new FileInputStream(fileToLoad))
	    		{
	    			Reader theReader = new InputStreamReader(fis);
	    			BufferedReader bufferedReader = new BufferedReader(theReader);
	    			String line = null;

	    			boolean bInsideMetadata = false;
	    			List<String> currentMetadata = null;
	    			Map<String, List<String> > metadataMap = new HashMap<>();

	    			Map<String, String> mapParents = new HashMap<>();
	    			String elemName = "";
	    			while ((line = bufferedReader.readLine()) != null)
	    			{
	    				if (line.trim().startsWith("NEW "))
	    				{
	    					String[] tmpSplit = line.trim().split(" ");
	    					// The name is every token after the keyword, up to but not including a
	    					// token equal to "of" ignoring case; "NEW PIPE P1 of ZONE" gives "PIPE
	    					// P1".
	    					elemName = tmpSplit[1];

	    					for (int i=2; i < tmpSplit.length; ++i)
	    					{
	    						if ("of".equals(tmpSplit[i].trim().toLowerCase()))
	    						{ break; }
	    						else
	    						{ elemName += " " + tmpSplit[i]; }
	    					}

	    					bInsideMetadata = true;
	    					currentMetadata = new ArrayList<>();
	    					// A repeated name replaces the earlier block's list in the map.
	    					metadataMap.put(elemName, currentMetadata);
	    				}
	    				else if (line.trim().startsWith("END"))
	    				{
	    					bInsideMetadata = false;
	    				}
	    				else
	    				{
	    					if (bInsideMetadata)
	    					{
	    						// Only lines between NEW and END are kept; the NEW line that set
	    						// the flag also created this list.
	    						currentMetadata.add(line.trim());
	    						if (line.trim().startsWith("OWNER"))
	    						{
	    							String[] tmpSplit = line.trim().split(":=");
	    							String propertyStr = tmpSplit[0].trim();
	    							String dataStr = tmpSplit[1].trim();
	    							// The value is the text after the first ":=", with one leading
	    							// '=' dropped, so "OWNER :==/Z1" gives "/Z1".
	    							if (dataStr.startsWith("="))
	    							{ dataStr = dataStr.substring(1); }

	    							mapParents.put(elemName, dataStr);
	    						}
	    					}
	    				}
	    			}

	    			bufferedReader.close();
	    			bufferedReader = null;
	    		}
	    		catch (Exception ex)
	    		{
	    			Rvlog.logger.error("RvLocator::getLocatorInfo => failed loading file " + filename );
	    			Rvlog.logger.error(Rvlog.toString(ex));
	    		}

    }
}
