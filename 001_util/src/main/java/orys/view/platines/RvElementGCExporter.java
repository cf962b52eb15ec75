/*
 * Fills result values for survey elements into a copy of an Excel template, and can also dump
 * items into a fresh workbook. exportIntoTemplate finds the data sheet and the header row holding
 * the ID column, then indexes data rows by ID. For each item whose family has a flag table and
 * whose ID appears in the sheet, it writes every flagged field that has a matching header column.
 * Before each value is written, setCellStyleVersusCompliance centers the cell and paints it red
 * when the keyed value is non-compliant, reusing styles cached per workbook by getCenteredStyle.
 * exportResults writes a header row and lets each item append its own rows.
 */
package orys.view.platines;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import orys.object.RvElementGCItem;
import orys.orga.RvComplianceRequestDUS;

import util.RvTranslation;
import util.components.treeTable.RvTreeTableHelper;
import util.logging.Rvlog;

public class RvElementGCExporter {
	/**
	 * Returns null on success, otherwise a message describing the failure. The workbook is saved
	 * to destPathStr only when the ID header row was found in an accepted sheet; otherwise nothing
	 * is written.
	 */
	public static String exportIntoTemplate(
			List<RvElementGCItem> allItems, String srcPathStr,
			String destPathStr) {
		// Any error not handled further down reaches the outer catch, which logs it as fatal and
		// returns the translated generic export error.
		try {
			Rvlog.logger.info("[DAC EXPORT] Start export results ({} items) into file : {}",allItems.size(),srcPathStr);
            FileInputStream file = new FileInputStream(srcPathStr);
            
            XSSFWorkbook workbook = null;
            try {
				// If the workbook cannot be built from the template stream, the method returns the
				// message built below instead of throwing.
				workbook = new XSSFWorkbook(file);
			} catch (Throwable e) {
	        	final String msg = "[DAC EXPORT] Can't instanciate Excel library on file : \r\n" + srcPathStr
	        			+ "\r\n" + "Please contact the Acme Survey Tools team for support.";
	        	Rvlog.logger.error(msg);
	        	Rvlog.logger.error("[DAC EXPORT] " + Rvlog.toString(e));
	        	return msg;
			}
            
            // read all headings...
            final List<String> possibleSrcDataSheetNames = new ArrayList<String>();
            // Accepted names for the data sheet; each workbook sheet name is trimmed and compared
            // exactly, and sheets are tried in workbook order.
            possibleSrcDataSheetNames.add("Document Loader");
            possibleSrcDataSheetNames.add("Donn\u00e9es d'entr\u00e9e");
            final List<String> possibleIDfieldNames = new ArrayList<String>();
            // Accepted texts of the ID header cell; a header cell matches when its trimmed text
            // equals one of these exactly.
            possibleIDfieldNames.add("Unique Reference (ECS)");
            possibleIDfieldNames.add("Reference unique");
            // Filled later with trimmed header text to column index for the title row.
            final Map<String,Integer> mapFieldColIndex = new HashMap<String,Integer>();
            // Maps header text to the field spec passed to the item's writeCellXLS. A spec is
            // either a method name alone or "method#key"; only specs with a '#' get compliance
            // coloring, using the part after it as the key. Metre and millimetre headings,
            // alternate spellings and French headings share the same spec, so a template using any
            // of them is filled the same way.
            final Map<String,String> mapFieldsDAC = new HashMap<String,String>();
            mapFieldsDAC.put("ABP: X (m)","getUniqueRefValueDACNoUnit#ASK_P_X_MES");
            mapFieldsDAC.put("ABP: Y (m)","getUniqueRefValueDACNoUnit#ASK_P_Y_MES");
            mapFieldsDAC.put("ABP: Z (m)","getUniqueRefValueDACNoUnit#ASK_P_Z_MES");
            mapFieldsDAC.put("ABRP: X (m)","getUniqueRefValueDACNoUnit#ASK_RP_X_MES");
            mapFieldsDAC.put("ABRP: Y (m)","getUniqueRefValueDACNoUnit#ASK_RP_Y_MES");
            mapFieldsDAC.put("ABRP: Z (m)","getUniqueRefValueDACNoUnit#ASK_RP_Z_MES");
            mapFieldsDAC.put("ABP: X (mm)","getUniqueRefValueDACNoUnit#ASK_P_X_MES");
            mapFieldsDAC.put("ABP: Y (mm)","getUniqueRefValueDACNoUnit#ASK_P_Y_MES");
            mapFieldsDAC.put("ABP: Z (mm)","getUniqueRefValueDACNoUnit#ASK_P_Z_MES");
            mapFieldsDAC.put("ABRP: X (mm)","getUniqueRefValueDACNoUnit#ASK_RP_X_MES");
            mapFieldsDAC.put("ABRP: Y (mm)","getUniqueRefValueDACNoUnit#ASK_RP_Y_MES");
            mapFieldsDAC.put("ABRP: Z (mm)","getUniqueRefValueDACNoUnit#ASK_RP_Z_MES");
            mapFieldsDAC.put("ABD L DIR","getUniqueRefValueDACNoUnit#ASK_L_DIR_MES");
            mapFieldsDAC.put("ABD F DIR","getUniqueRefValueDACNoUnit#ASK_F_DIR_MES");
            mapFieldsDAC.put("D: X (mm)", "getUniqueRefValueDACNoUnit#ASK_D_X_MILLI");
            mapFieldsDAC.put("D: Y (mm)", "getUniqueRefValueDACNoUnit#ASK_D_Y_MILLI");
            mapFieldsDAC.put("D: Z (mm)", "getUniqueRefValueDACNoUnit#ASK_D_Z_MILLI");
            mapFieldsDAC.put("DR: X (mm)", "getUniqueRefValueDACNoUnit#ASK_DR_X_MILLI");
            mapFieldsDAC.put("DR: Y (mm)", "getUniqueRefValueDACNoUnit#ASK_DR_Y_MILLI");
            mapFieldsDAC.put("DR: Z (mm)", "getUniqueRefValueDACNoUnit#ASK_DR_Z_MILLI");
            mapFieldsDAC.put("D: U (mm)", "getUniqueRefValueDACNoUnit#ASK_D_U_MILLI");
            mapFieldsDAC.put("D: V (mm)", "getUniqueRefValueDACNoUnit#ASK_D_V_MILLI");
            mapFieldsDAC.put("D: IR (mm)", "getUniqueRefValueDACNoUnit#ASK_D_UV_MILLI");
            mapFieldsDAC.put("D: N (mm)", "getUniqueRefValueDACNoUnit#ASK_D_N_MILLI");
            mapFieldsDAC.put("DR: U (mm)", "getUniqueRefValueDACNoUnit#ASK_DR_U_MILLI");
            mapFieldsDAC.put("DR: V (mm)", "getUniqueRefValueDACNoUnit#ASK_DR_V_MILLI");
            mapFieldsDAC.put("DR: IR (mm)", "getUniqueRefValueDACNoUnit#ASK_DR_UV_MILLI");
            mapFieldsDAC.put("DR: N (mm)", "getUniqueRefValueDACNoUnit#ASK_DR_N_MILLI");
            mapFieldsDAC.put("D: L DIR (deg)", "getUniqueRefValueDACNoUnit#ASK_ANGLE_UV");
            mapFieldsDAC.put("Slope (mm)", "getUniqueRefValueDACNoUnit#ASK_SLOPE_AS_PLANNED_MILLI");
            mapFieldsDAC.put("Slope U (mm)", "getUniqueRefValueDACNoUnit#ASK_SLOPE_U_AS_PLANNED_MILLI");
            mapFieldsDAC.put("Slope V (mm)", "getUniqueRefValueDACNoUnit#ASK_SLOPE_V_AS_PLANNED_MILLI");
            mapFieldsDAC.put("D: Rail Rot (mm)", "getUniqueRefValueDACNoUnit#ASK_MISALIGNMENT_MILLI");
            mapFieldsDAC.put("D: DbC (mm)", "getUniqueRefValueDACNoUnit#ASK_OFFSET_SPACING_P_MILLI");
            mapFieldsDAC.put("DR: DbC (mm)", "getUniqueRefValueDACNoUnit#ASK_OFFSET_SPACING_RP_MILLI");
            mapFieldsDAC.put("PASS / FAIL", "getUniqueRefValueDACNoUnit#ASK_IF_ALL_COMPLIANT_SHORTSTRING");
            mapFieldsDAC.put("Conform / Not Comform", "getUniqueRefValueDACNoUnit#ASK_IF_ALL_COMPLIANT_SHORTSTRING");
            mapFieldsDAC.put("Conform/Non Conform", "getUniqueRefValueDACNoUnit#ASK_IF_ALL_COMPLIANT_SHORTSTRING");
            mapFieldsDAC.put("MySurvey Status", "getUniqueRefWorkflowStatus");
            mapFieldsDAC.put("MySurvey Comments","getUniqueRefComments");
            mapFieldsDAC.put("MySurevy Comments","getUniqueRefComments");
            mapFieldsDAC.put("Room / Section", "getUniqueRefLocalGEN");
            mapFieldsDAC.put("P Update Date", "getUniqueRefUpdateDateP");
            mapFieldsDAC.put("RP Update Date", "getUniqueRefUpdateDateRP");
            mapFieldsDAC.put("RP1: X (m)","getUniqueRefValueDACNoUnit#ASK_P_X_MES");
            mapFieldsDAC.put("RP1: Y (m)","getUniqueRefValueDACNoUnit#ASK_P_Y_MES");
            mapFieldsDAC.put("RP1: Z (m)","getUniqueRefValueDACNoUnit#ASK_P_Z_MES");
            mapFieldsDAC.put("RP2: X (m)","getUniqueRefValueDACNoUnit#ASK_RP_X_MES");
            mapFieldsDAC.put("RP2: Y (m)","getUniqueRefValueDACNoUnit#ASK_RP_Y_MES");
            mapFieldsDAC.put("RP2: Z (m)","getUniqueRefValueDACNoUnit#ASK_RP_Z_MES");
            mapFieldsDAC.put("RD L DIR","getUniqueRefValueDACNoUnit#ASK_L_DIR_MES");
            mapFieldsDAC.put("RD F DIR","getUniqueRefValueDACNoUnit#ASK_F_DIR_MES");
            mapFieldsDAC.put("D1: X (mm)", "getUniqueRefValueDACNoUnit#ASK_D_X_MILLI");
            mapFieldsDAC.put("D1: Y (mm)", "getUniqueRefValueDACNoUnit#ASK_D_Y_MILLI");
            mapFieldsDAC.put("D1: Z (mm)", "getUniqueRefValueDACNoUnit#ASK_D_Z_MILLI");
            mapFieldsDAC.put("D2: X (mm)", "getUniqueRefValueDACNoUnit#ASK_DR_X_MILLI");
            mapFieldsDAC.put("D2: Y (mm)", "getUniqueRefValueDACNoUnit#ASK_DR_Y_MILLI");
            mapFieldsDAC.put("D2: Z (mm)", "getUniqueRefValueDACNoUnit#ASK_DR_Z_MILLI");
            mapFieldsDAC.put("D1: U (mm)", "getUniqueRefValueDACNoUnit#ASK_D_U_MILLI");
            mapFieldsDAC.put("D1: V (mm)", "getUniqueRefValueDACNoUnit#ASK_D_V_MILLI");
            mapFieldsDAC.put("D1: N (mm)", "getUniqueRefValueDACNoUnit#ASK_D_N_MILLI");
            mapFieldsDAC.put("D2: U (mm)", "getUniqueRefValueDACNoUnit#ASK_DR_U_MILLI");
            mapFieldsDAC.put("D2: V (mm)", "getUniqueRefValueDACNoUnit#ASK_DR_V_MILLI");
            mapFieldsDAC.put("D2: N (mm)", "getUniqueRefValueDACNoUnit#ASK_DR_N_MILLI");
            mapFieldsDAC.put("Pente (mm)", "getUniqueRefValueDACNoUnit#ASK_SLOPE_AS_PLANNED_MILLI");
            mapFieldsDAC.put("Pente U (mm)", "getUniqueRefValueDACNoUnit#ASK_SLOPE_U_AS_PLANNED_MILLI");
            mapFieldsDAC.put("Pente V (mm)", "getUniqueRefValueDACNoUnit#ASK_SLOPE_V_AS_PLANNED_MILLI");
            mapFieldsDAC.put("D: Rail Rot (mm)", "getUniqueRefValueDACNoUnit#ASK_MISALIGNMENT_MILLI");
            mapFieldsDAC.put("D: DbC (mm)", "getUniqueRefValueDACNoUnit#ASK_OFFSET_SPACING_P_MILLI");
            mapFieldsDAC.put("DR: DbC (mm)", "getUniqueRefValueDACNoUnit#ASK_OFFSET_SPACING_RP_MILLI");
            mapFieldsDAC.put("PASS / FAIL", "getUniqueRefValueDACNoUnit#ASK_IF_ALL_COMPLIANT_SHORTSTRING");
            mapFieldsDAC.put("Conform / Not Comform", "getUniqueRefValueDACNoUnit#ASK_IF_ALL_COMPLIANT_SHORTSTRING");
            mapFieldsDAC.put("Conform/Non Conform", "getUniqueRefValueDACNoUnit#ASK_IF_ALL_COMPLIANT_SHORTSTRING");
            mapFieldsDAC.put("MySurvey Status", "getUniqueRefWorkflowStatus");
            mapFieldsDAC.put("MySurvey Comments","getUniqueRefComments");
            mapFieldsDAC.put("MySurevy Comments","getUniqueRefComments");
            mapFieldsDAC.put("Room / Section", "getUniqueRefLocalGEN");
            mapFieldsDAC.put("P Update Date", "getUniqueRefUpdateDateP");
            mapFieldsDAC.put("RP Update Date", "getUniqueRefUpdateDateRP");
            mapFieldsDAC.put("Conformit\u00e9", "getUniqueRefValueDACNoUnit#ASK_IF_ALL_COMPLIANT_SHORTSTRING");
            mapFieldsDAC.put("Statut", "getUniqueRefWorkflowStatus");
            mapFieldsDAC.put("Commentaires","getUniqueRefComments");
            // The copy is taken before the HOLE override below, so GENERIC keeps the plain value
            // spec for "D: L DIR (deg)" while HOLE uses the coupled one.
            final Map<String,String> mapFieldsDACHole = new HashMap<String,String>(mapFieldsDAC);            

            // Family to field-spec table; only HOLE has its own, and other families fall back to
            // GENERIC during the write loop.
            final Map<String,Map<String,String>> mapFamily2FieldsMap = new HashMap<String,Map<String,String>>();
            mapFamily2FieldsMap.put("GENERIC", mapFieldsDAC);
            mapFamily2FieldsMap.put("HOLE", mapFieldsDACHole);
            
            // check differences for HOLES / ...
            mapFieldsDACHole.put("D: L DIR (deg)", "concatenateCoupled#ASK_ANGLE_UV");
                        
            // Per-family on/off flags, keyed by the same header texts. An item whose family has no
            // entry here is skipped entirely, and a field is written only if its flag exists and
            // is true.
            final Map<String,Map<String,Boolean>> mapFlagFieldsDAC_perEnhancedFamily
            	= new HashMap<String,Map<String,Boolean>>();
            // initialize default list of fields to write for each family
            Map<String,Boolean> mapFlagFieldsDAC_platines = new HashMap<String,Boolean>();
            mapFlagFieldsDAC_perEnhancedFamily.put("PLATINE ANCRAGE", mapFlagFieldsDAC_platines);
            // Every known heading starts enabled; the lines that follow switch off the ones that
            // do not apply to this family.
            for ( Map.Entry<String,String> entry : mapFieldsDAC.entrySet() ) {
            	mapFlagFieldsDAC_platines.put(entry.getKey(), true);
            }
            mapFlagFieldsDAC_platines.put("D: IR (mm)", false);
            mapFlagFieldsDAC_platines.put("DR: IR (mm)", false);
            mapFlagFieldsDAC_platines.put("Slope (mm)", false);
            mapFlagFieldsDAC_platines.put("D: Rail Rot (mm)", false);
            mapFlagFieldsDAC_platines.put("D: DbC (mm)", false);
            mapFlagFieldsDAC_platines.put("DR: DbC (mm)", false);
            mapFlagFieldsDAC_platines.put("RP Update Date", false);
            mapFlagFieldsDAC_platines.put("Room / Section", false);
            
            Map<String,Boolean> mapFlagFieldsDAC_rails = new HashMap<String,Boolean>();
            mapFlagFieldsDAC_perEnhancedFamily.put("RAIL", mapFlagFieldsDAC_rails);
            // RAIL and COUPLE RAIL share the same map object, so any change to it affects both
            // families.
            mapFlagFieldsDAC_perEnhancedFamily.put("COUPLE RAIL", mapFlagFieldsDAC_rails);
            for ( Map.Entry<String,String> entry : mapFieldsDAC.entrySet() ) {
            	mapFlagFieldsDAC_rails.put(entry.getKey(), true);
            }
            mapFlagFieldsDAC_rails.put("D: IR (mm)", false);
            mapFlagFieldsDAC_rails.put("D: N (mm)", false);
            mapFlagFieldsDAC_rails.put("DR: IR (mm)", false);
            mapFlagFieldsDAC_rails.put("DR: N (mm)", false);
            mapFlagFieldsDAC_rails.put("Slope (mm)", false);
            mapFlagFieldsDAC_rails.put("Slope U (mm)", false);
            mapFlagFieldsDAC_rails.put("Slope V (mm)", false);
            mapFlagFieldsDAC_rails.put("RP Update Date", false);
            mapFlagFieldsDAC_rails.put("Room / Section", false);
            mapFlagFieldsDAC_rails.put("D: L DIR (deg)", false);
            
            // A shallow copy of the anchor-plate flags as they stand after the edits above, so the
            // changes below do not touch PLATINE ANCRAGE.
            Map<String,Boolean> mapFlagFieldsDAC_earthingTerminals = (Map<String, Boolean>) ((HashMap) mapFlagFieldsDAC_platines).clone();
            mapFlagFieldsDAC_perEnhancedFamily.put("EARTHING TERMINAL", mapFlagFieldsDAC_earthingTerminals);
            mapFlagFieldsDAC_earthingTerminals.put("Slope U (mm)", false);
            mapFlagFieldsDAC_earthingTerminals.put("Slope V (mm)", false);
            mapFlagFieldsDAC_earthingTerminals.put("D: L DIR (deg)", false);
            mapFlagFieldsDAC_earthingTerminals.put("D: N (mm)", false);
            // Turns back on a field that the anchor-plate flags copied above had turned off.
            mapFlagFieldsDAC_earthingTerminals.put("D: IR (mm)", true);
            
            Map<String,Boolean> mapFlagFieldsDAC_fixedpointSleeves = new HashMap<String,Boolean>();
            mapFlagFieldsDAC_perEnhancedFamily.put("FIXED POINT SLEEVE",
            		mapFlagFieldsDAC_fixedpointSleeves);
            for ( Map.Entry<String,String> entry : mapFieldsDAC.entrySet() ) {
            	mapFlagFieldsDAC_fixedpointSleeves.put(entry.getKey(), true);
            }
            mapFlagFieldsDAC_fixedpointSleeves.put("ABD L DIR", false);
            mapFlagFieldsDAC_fixedpointSleeves.put("ABD F DIR", false);
            mapFlagFieldsDAC_fixedpointSleeves.put("D: N (mm)", false);
            mapFlagFieldsDAC_fixedpointSleeves.put("DR: N (mm)", false);
            mapFlagFieldsDAC_fixedpointSleeves.put("D: L DIR (deg)", false);
            mapFlagFieldsDAC_fixedpointSleeves.put("Slope (mm)", false);
            mapFlagFieldsDAC_fixedpointSleeves.put("D: Rail Rot (mm)", false);
            mapFlagFieldsDAC_fixedpointSleeves.put("D: DbC (mm)", false);
            mapFlagFieldsDAC_fixedpointSleeves.put("DR: DbC (mm)", false);
            mapFlagFieldsDAC_fixedpointSleeves.put("Room / Section", false);

            // Sleeves start from the fixed-point-sleeve flags, then also drop the slope
            // components.
            Map<String,Boolean> mapFlagFieldsDAC_sleeves = (Map<String, Boolean>) ((HashMap) mapFlagFieldsDAC_fixedpointSleeves).clone();
            mapFlagFieldsDAC_perEnhancedFamily.put("SLEEVE", mapFlagFieldsDAC_sleeves);
            mapFlagFieldsDAC_sleeves.put("Slope U (mm)", false);
            mapFlagFieldsDAC_sleeves.put("Slope V (mm)", false);
            // GRID shares the SLEEVE map object, so both families always write the same fields.
            mapFlagFieldsDAC_perEnhancedFamily.put("GRID", mapFlagFieldsDAC_sleeves);
            
            Map<String,Boolean> mapFlagFieldsDAC_hole = new HashMap<String,Boolean>();
            for ( Map.Entry<String,String> entry : mapFieldsDAC.entrySet() ) {
            	mapFlagFieldsDAC_hole.put(entry.getKey(), true);
            }
            mapFlagFieldsDAC_hole.put("D: N (mm)", false);
            mapFlagFieldsDAC_hole.put("DR: N (mm)", false);
            mapFlagFieldsDAC_hole.put("Slope (mm)", false);
            mapFlagFieldsDAC_hole.put("D: Rail Rot (mm)", false);
            mapFlagFieldsDAC_hole.put("D: DbC (mm)", false);
            mapFlagFieldsDAC_hole.put("DR: DbC (mm)", false);
            mapFlagFieldsDAC_hole.put("Room / Section", false);
            // Slope components stay on for holes, where sleeves turn them off.
            mapFlagFieldsDAC_hole.put("Slope U (mm)", true);
            mapFlagFieldsDAC_hole.put("Slope V (mm)", true);
            mapFlagFieldsDAC_perEnhancedFamily.put("HOLE", mapFlagFieldsDAC_hole);
            
            Map<String,Boolean> mapFlagFieldsDAC_doorFrame = new HashMap<String,Boolean>();
            for ( Map.Entry<String,String> entry : mapFieldsDAC.entrySet() ) {
            	mapFlagFieldsDAC_doorFrame.put(entry.getKey(), true);
            }
            mapFlagFieldsDAC_doorFrame.put("D: IR (mm)", false);
            mapFlagFieldsDAC_doorFrame.put("DR: IR (mm)", false);
            mapFlagFieldsDAC_doorFrame.put("Slope (mm)", false);
            mapFlagFieldsDAC_doorFrame.put("D: Rail Rot (mm)", false);
            mapFlagFieldsDAC_doorFrame.put("D: DbC (mm)", false);
            mapFlagFieldsDAC_doorFrame.put("DR: DbC (mm)", false);
            mapFlagFieldsDAC_doorFrame.put("Room / Section", false);
            mapFlagFieldsDAC_perEnhancedFamily.put("DOOR", mapFlagFieldsDAC_doorFrame);
 
            Rvlog.logger.info("[DAC EXPORT] reading Excel file and search sheet");
            XSSFSheet srcDataSheet = null;
            // The first sheet, in workbook order, whose trimmed name is accepted is used; the
            // inner break only leaves the name loop, so the outer check is needed.
            for (int i=0;(i<workbook.getNumberOfSheets());i++) {
            	for (final String shname : possibleSrcDataSheetNames) {
	                if (shname.equals(workbook.getSheetName(i).trim())) {
	                	srcDataSheet = workbook.getSheetAt(i);
	                	break;
	                }
            	}
            	if (srcDataSheet != null) break;
            }
                    
        	// Header row and ID column are set together when the ID header is found; -1 means not
        	// found.
        	int rowIndex_TITLE = -1;
        	int colIndex_ID = -1;
            boolean bSomethingWasDone = false;
            String fieldName_ID = null;
            
            if (srcDataSheet != null) {
        		Rvlog.logger.info("[DAC EXPORT] Read Excel file and search for header row and ID field");
            	final int firstRow = srcDataSheet.getFirstRowNum();
            	final int lastRow = srcDataSheet.getLastRowNum();
            	// read the first rows to search for the header cell of the ID field
            	int MAXCOLUMNS_TITLE_SEARCH = 256;
            	int MAXROWS_TITLE_SEARCH = 20;
            	// Scans absolute row indexes from the first row through 20 inclusive and columns 0
            	// to 255, so an ID header placed lower or further right is not found.
            	for (int iRow=firstRow;(iRow<=MAXROWS_TITLE_SEARCH);iRow++) {
            		final XSSFRow titleRow = srcDataSheet.getRow(iRow);
            		if (titleRow == null) continue;
            		boolean bFoundColID = false;
            		for (int iCol=0;(iCol<MAXCOLUMNS_TITLE_SEARCH);iCol++) {
            			// CREATE_NULL_AS_BLANK returns a blank cell for missing ones, so empty
            			// positions read as an empty string rather than null.
            			final Cell cell = titleRow.getCell(
        						iCol, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK);
        				if (cell != null) {
	                		String str = null;
	                		try {
	                			// Reading a non-text cell such as a number throws; the error is
	                			// logged, str stays null and the cell is ignored.
	                			str = cell.getStringCellValue();
	                		} catch (Exception ex) {
	                        	Rvlog.logger.error("[DAC EXPORT] error while reading Excel file");
                    			Rvlog.logger.error("[DAC EXPORT] " + Rvlog.toString(ex));
                    		}
	                		if (str != null) {
	            				for (String fldNameID : possibleIDfieldNames) {
		                			if (fldNameID.equals(str.trim())) {
		                				//fldNameID is FOUND
		                				rowIndex_TITLE = iRow;
		                				colIndex_ID = iCol;
		                				bFoundColID = true;
		                				fieldName_ID = fldNameID;
		                				break;
		                			}
		                			// once the ID column is known, later cells are only checked against the first name
		                			if (bFoundColID) break;
	            				}
	                		}
        				}
            		}
            		// Stops at the first row that contains an accepted ID header; later rows are
            		// not searched.
            		if (bFoundColID) {
            			break;
            		}
            	}

            	if ((colIndex_ID == -1) || (rowIndex_TITLE == -1)) {
            		Rvlog.logger.error("[DAC EXPORT] Couldn't find title line");
            	} else {
            		// Records every header text of the title row with its column. When a text
            		// repeats, the first, leftmost column wins because of the containsKey check.
            		for (int iCol=0;(iCol<MAXCOLUMNS_TITLE_SEARCH);iCol++) {
		            	final XSSFRow row = srcDataSheet.getRow(rowIndex_TITLE);
		            	if (row == null) continue;
		            	final Cell cell = row.getCell(
		            			iCol, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK);
		            	if (cell == null) continue;
		            	String str = null;
		            	try {
		            		str = cell.getStringCellValue();
		            	} catch (Exception ex) {
		                	Rvlog.logger.error("[DAC EXPORT] error in actionPerformed");
		        			Rvlog.logger.error("[DAC EXPORT] " + Rvlog.toString(ex));
		        		}
		            	if (str != null) {
		            		if (!mapFieldColIndex.containsKey(str.trim())) {
		            			mapFieldColIndex.put(str.trim(), iCol);
		            		}
		            	}
            		}
            		// Trimmed element ID to sheet row index, built from the rows below the header.
            		final Map<String,Integer> mapNameIndex = new HashMap<String,Integer>();
            		for (int iRow=rowIndex_TITLE+1;(iRow<=lastRow);iRow++) {
            			final XSSFRow row = srcDataSheet.getRow(iRow);
                    	if (row == null) continue;
                    	final Cell cell = row.getCell(
                    			colIndex_ID, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK);
                		if (cell == null) continue;
                		String str = null;
                		try {
                			str = cell.getStringCellValue();
                		} catch (Exception ex) {
    	                	Rvlog.logger.error("[DAC EXPORT] error in actionPerformed");
                			Rvlog.logger.error("[DAC EXPORT] " + Rvlog.toString(ex));
                		}
                		// Empty ID cells are skipped; if an ID repeats, the later row overwrites
                		// the earlier one, e.g. "A1" in rows 5 and 9 maps to 9.
                		if (str != null && !"".equals(str)) {
                			mapNameIndex.put(str.trim(),iRow);
                		}
            		}
            		// Only logged; the export goes on and still saves the workbook, with no rows
            		// matched.
            		if (mapNameIndex.size() == 0) {
            			Rvlog.logger.error("[DAC EXPORT] file seems to be empty...");
            		}
            		for (final RvElementGCItem elem : allItems) {
            			String family = elem.getEnhancedDetailedFamily();
            			final Map<String,Boolean> mapFlagsThisFamily = mapFlagFieldsDAC_perEnhancedFamily.get(family);
            			if (mapFlagsThisFamily == null) continue;
	                	// Trimmed so it matches the trimmed IDs read from the sheet; items whose
	                	// ID is not in the sheet are left out.
	                	final String elemUID = elem.getUniqueReference().trim();
	 	           		if (!mapNameIndex.containsKey(elemUID)) continue;
	                    Map<String,String> defaultMapFieldsDAC = mapFamily2FieldsMap.get(family);
	                    if (defaultMapFieldsDAC == null) {
	                    	defaultMapFieldsDAC = mapFamily2FieldsMap.get("GENERIC");
	                    }

	                    int iRow = mapNameIndex.get(elemUID).intValue();
	                    // Example: a RAIL item at row 12 with "D: X (mm)" in column 4 and "D: N
	                    // (mm)" in column 7 gets column 4 styled and written, while column 7 is
	                    // skipped because its RAIL flag is false.
	                    for (final Map.Entry<String,String> entry : defaultMapFieldsDAC.entrySet()) {
	                    	final String fieldKey = entry.getKey();
	                    	if (!mapFieldColIndex.containsKey(fieldKey)) continue;
	                    	if (!mapFlagsThisFamily.containsKey(fieldKey)) continue;
	                    	if (!mapFlagsThisFamily.get(fieldKey).booleanValue()) continue;
	                		int colIndex = mapFieldColIndex.get(fieldKey).intValue();
	                    	final String fieldDACName = entry.getValue();
		            		final XSSFRow row = srcDataSheet.getRow(iRow);
		                	if (row == null) continue;
		                	try {
		                		final Cell cell = row.getCell(
		                				colIndex, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK);
		                		// Styling happens before the value is written, and both use the
		                		// same field spec.
		                		setCellStyleVersusCompliance(workbook, cell, elem, fieldDACName);
		                		elem.writeCellXLS(cell, fieldDACName);
		                	} catch (Exception e) {
		                		Rvlog.logger.error("[DAC EXPORT] Error while writing element "
        								+ elem.getName() + " (row " + iRow + ")");
		                	}
		                }
	                    
            		}
            		// all elements have been written
	            	bSomethingWasDone = true;
            	}
            }
            
            // The workbook was already loaded from the stream, so the input can be closed before
            // the output file is written.
            file.close();
            
            // Success writes the modified workbook to the destination path and returns null;
            // callers treat any non-null result as an error message.
            if (bSomethingWasDone) {
	            File destFile = new File(destPathStr);
	            FileOutputStream outFile = new FileOutputStream(destFile);
	            workbook.write(outFile);
	            outFile.close();
                return null;
            } else {
            	// Reached when the data sheet was missing or no accepted ID header was found,
            	// since both leave the column index at -1.
            	if (colIndex_ID == -1) {
	            	final String msg = "[DAC EXPORT] Unable to find the header cell containing [ "
		            	+ fieldName_ID + " ] in the Excel file !";
		            Rvlog.logger.error(msg);
		            return msg;
            	} else if (rowIndex_TITLE == -1) {
            		final String msg = "[DAC EXPORT] Unable to find the header row in the Excel file !";
		            Rvlog.logger.error(msg);
		            return msg;
            	} else {
            		return "[DAC EXPORT] " + RvTranslation.getString("RvElementGCFrame.ttc.exportError");
            	}
            }

		} catch (Throwable fatalError) {
        	Rvlog.logger.fatal("[DAC EXPORT] " + Rvlog.toString(fatalError));
        	return RvTranslation.getString("RvElementGCFrame.ttc.exportError");
		}
	}

	/**
	 * Centers the cell in a new style copied from its current one. If the field is a keyed value
	 * that is evaluated as non-compliant, the cell is also filled red. Derived styles are shared
	 * per workbook, so a style is added only once for each source style and fill.
	 */
	private static void setCellStyleVersusCompliance(
			final XSSFWorkbook workbook, final Cell cell,
			final RvElementGCItem elem, final String fieldDACName) {
		
		   // The style is read before any change, so both the centered and the red variant are
		   // derived from the cell's original style.
		   final CellStyle baseStyle = cell.getCellStyle();
		   CellStyle existingStyle = getCenteredStyle(workbook, baseStyle, false);
           cell.setCellStyle(existingStyle);
           
		// Specs without a '#' are only centered; no compliance check is made for them.
		if (!fieldDACName.contains("#")) return;
		
		// Example: "concatenateCoupled#ASK_ANGLE_UV" gives the prefix "concatenateCoupled", so the
		// coupled flag is true, and the key "ASK_ANGLE_UV".
		final String [] params = fieldDACName.split("#",2);
		
		boolean isConcatanatedCoupled = params[0].equals("concatenateCoupled");
		final String keyDAC = fieldDACName.split("#")[1].trim();
		RvComplianceRequestDUS request = new RvComplianceRequestDUS(keyDAC);
		// The item returns -1 when no verdict applies, 0 when the value is non-compliant, and any
		// other value leaves the cell centered but not red.
		int isCompliant = elem.isUniqueKeyCoupleCompliant(request.fieldKey, isConcatanatedCoupled);
		if (isCompliant == -1) return;
		
		if (isCompliant == 0) {
			 existingStyle = getCenteredStyle(workbook, baseStyle, true);
		}
        cell.setCellStyle(existingStyle);
	}

	/**
	 * Per-workbook cache from "base style index plus R or C" to the index of the derived style.
	 * Weak keys let an entry go away once its workbook is no longer referenced.
	 */
	private static final Map<XSSFWorkbook,Map<String,Short>> centeredStyles
		= new WeakHashMap<XSSFWorkbook,Map<String,Short>>();

	/**
	 * Returns the centered, optionally red, version of base, creating it only once per workbook,
	 * base style and color, so the style table does not grow with each written cell. Synchronized
	 * because the cache is static and shared by all callers.
	 */
	private static synchronized CellStyle getCenteredStyle(
			final XSSFWorkbook workbook, final CellStyle base, final boolean red) {
		Map<String,Short> styles = centeredStyles.computeIfAbsent(workbook, wb -> new HashMap<String,Short>());
		// Example: base style index 5 gives key "5C" for centered and "5R" for centered red.
		final String key = base.getIndex() + (red ? "R" : "C");
		final Short idx = styles.get(key);
		if (idx != null) return workbook.getCellStyleAt(idx.shortValue());
		final CellStyle style = workbook.createCellStyle();
		style.cloneStyleFrom(base);
		style.setAlignment(HorizontalAlignment.CENTER);
		style.setVerticalAlignment(VerticalAlignment.CENTER);
		if (red) {
			style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
			style.setFillForegroundColor(IndexedColors.RED.getIndex());
		}
		// The new style's index is stored so later calls with the same base style and color reuse
		// it.
		styles.put(key, Short.valueOf(style.getIndex()));
		return style;
	}
	
	private static void POC_writeXLSXFile(int row, int col) throws IOException {  
	      try (
	    		  final FileInputStream file = new FileInputStream("C:\\Sample\\Data\\Data.xlsx");
	    		  final XSSFWorkbook workbook = new XSSFWorkbook(file);
	    		  final FileOutputStream outFile = new FileOutputStream(new File("C:\\Sample\\Data\\Data.xlsx"));
	    		  ) {
	         // get sheet 
	         XSSFSheet sheet = workbook.getSheetAt(0);  
	         
	         // get the cell 
	         Cell cell = null;  
	         // using row and column values 
	         // set the cell value 
	         cell = sheet.getRow(row).getCell(col);
	         cell.setCellValue("Pass");  
	         
	         // write the data in excel file 
	         workbook.write(outFile);  
	          
	      } catch (FileNotFoundException e) { 
	         e.printStackTrace();
	      } catch (IOException e) { 
	         e.printStackTrace();
	      }  
	   }
	
	/**
	 * Writes items to a new workbook at filename with one sheet; returns true on success and false
	 * after logging any exception at debug level.
	 */
	public static boolean exportResults(List<RvElementGCItem> items, String[] tableStructure, String filename,
			String sheetName) {
		try {
			// Headings and field names come from the same table structure, so the header cells
			// line up with the columns each item writes.
			String[] headers = RvTreeTableHelper.getHeadingsArray(tableStructure);
			String[] fieldNames = RvTreeTableHelper.getFieldNamesArray(tableStructure);
			XSSFWorkbook wb = new XSSFWorkbook();
			XSSFSheet sheet = wb.createSheet(sheetName);
			
			int startRowId = 0;
			int startColId = 0;
			int currRowId = startRowId;
			// Row 0 holds the headings; data starts at row 1.
			Row row = sheet.createRow(currRowId);
			currRowId++;
			
			// write Header
			int ctr = 0;
			for (String str : headers) {
				Cell cell = row.createCell(startColId+ctr);
				cell.setCellValue(str);
				ctr++;
			}
			
			// write Data
			for (RvElementGCItem elem : items) {
				// Each item writes its own rows from currRowId on and returns the next free row
				// index, so items follow one another without gaps or overlap.
				currRowId = elem.writeXLS(sheet, fieldNames, currRowId,startColId);
			}
			
			// export
			File excel = new File(filename);
			FileOutputStream os = new FileOutputStream(excel);	
			wb.write(os);
			os.close();
			wb.close();
		} catch (Exception e2) {
			// Logged at debug level only; the caller learns of the failure only from the false
			// result.
			Rvlog.logger.debug(Rvlog.toString(e2));
			return false;
		}
		return true;
	}	
	
}
