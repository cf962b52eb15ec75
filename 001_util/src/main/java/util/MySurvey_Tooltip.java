/*
 * Shows tooltips for the application in two ways. The class itself is a JToolTip that is attached
 * to a given component and painted on a yellow background. Its static methods build complete HTML
 * documents as strings, which Swing can render in tooltips and labels. The project tooltip writes
 * a style block, then a two-column table: six fixed project fields first, then one row for each
 * additional launch variable, with every row built by get_formatedTableLine. The second builder
 * returns a fixed sample document with a set of CSS tooltip classes. The builders share no state,
 * and each call produces a new string.
 */
package util;

import app.project.MySurveyProject;

import java.awt.Color;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JToolTip;

import preferences.Translation;

/*****************************************************************************************************************************************************************************************
_______________________________________________________________________________________________________________________________________________________________________________________

Objectif : Classe pour la gestion des tooltips personnalisés

_______________________________________________________________________________________________________________________________________________________________________________________
******************************************************************************************************************************************************************************************/

public class MySurvey_Tooltip extends JToolTip
{ 

	private static final long serialVersionUID = 1L;
	

	/*-------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
	-																																						-
	-								  											CONSTRUCTEURS 																		-
	-																																						-
	---------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------*/
	
	/**
	 * Constructeur
	 */
	public MySurvey_Tooltip(JComponent component)
	{
		// Binds the tooltip to the component it describes so that Swing knows which component owns
		// it. The yellow background is set straight after, so it applies to every instance built
		// through this constructor.
		this.setComponent(component);
		this.setBackground(Color.YELLOW);
     }
	
	
	/*-------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
	-										Mets sous format tableau en HTML																				-
	/*-------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------*/
	private static String get_formatedTableLine (String sTitle, String sValue, String sStrClass)
	{
		String sReturn = "";
		// Builds one table row: the title goes in a first cell 50 wide, and the value goes in bold
		// italics in the second cell. sStrClass is pasted verbatim inside the tr tag, so callers
		// pass the whole attribute; for example "class='r1'" gives <tr class='r1'>. A <br/>
		// follows each closing </tr>.
		sReturn = "<tr " + sStrClass + "><td width='50'>" 
				+ "<p>" + sTitle + "</p>" +
				"</td>" +
				"<td><p><em><strong>" + sValue + "</strong></em></p></td>" +	
				"</tr><br/>";
		
		return sReturn;
	}
	
	
	/*-------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
	-																														-
	-							Tooltip dans la fenêtre de sélection et de création des projets MySurvey					-
	-																														-
	-------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------*/
	public static String get_HtmlProjectTooltip (MySurveyProject project) 
	{
		// Tableau des informations de projets
		StringBuilder s = new StringBuilder();
		// The style block sets the grid font and three row classes: r0 for the title footer, and
		// r1 and r2 for the alternating data rows.
		s.append("<HTML>");
		s.append("<HEAD>");
		s.append("<style type='text/css'>");
		s.append(".datagrid {	font-family: Arial, Helvetica, sans-serif; font-size: 9px}");
		s.append(".r0 { background-color:#FFCC00; font-size: 12px }");
		s.append(".r1 { background-color:#FFE8B7; }");
		s.append(".r2 { background-color:#FFFFCC; }");
		s.append("</style>");
		s.append("</HEAD>");
		s.append("<BODY>");
		s.append("<div class='datagrid'>");
		// The table is fixed at 289 wide with no border.
		s.append("<table width='289' border='0'>");
		// The title row is placed in a tfoot that comes before the tbody in the markup.
		s.append("<tfoot class='r0'><tr><td colspan='2' align='center'><strong>Informations projet</strong></tr></tfoot>");
		s.append("<tbody>");
		
		// Six fixed rows follow, alternating r1 and r2. Their labels come from the translation
		// bundle, except the last two, which are literal. Composite values are joined with " - ",
		// and string concatenation writes any null part as the text null.
		s.append(get_formatedTableLine(Translation.getString("FirstLaunch_Dialog.ttc.26"), project.getProjectOwner()+" - "+project.getName(), "class='r1'"));
		s.append(get_formatedTableLine(Translation.getString("FirstLaunch_Dialog.ttc.27"), project.getCustomer(), "class='r2'"));
		s.append(get_formatedTableLine(Translation.getString("FirstLaunch_Dialog.ttc.28"), project.getProducer()+" - "+project.getSurveyDate(), "class='r1'"));
		s.append(get_formatedTableLine(Translation.getString("FirstLaunch_Dialog.ttc.29"), String.valueOf(project.getStations()), "class='r2'"));
		// The production date and the generator version share one cell; a date D and a version V
		// give "D ( v. V )".
		s.append(get_formatedTableLine("MySurvey", project.getProductionDate()+" ( v. "+project.getGENERATOR_MYSURVEYVersion()+" )", "class='r1'"));
		s.append(get_formatedTableLine("Id", project.getProjectID(true), "class='r2'"));
		
		// Extra launch variables are appended after the fixed rows in the map's own iteration
		// order. Each label is prefixed with "# " and every one of these rows uses r1. The map
		// must not be null, because forEach is called on it directly.
		Map<String,String> addedvars = project.getAdditionalLaunchVariables();
		
		addedvars.forEach((key,value) -> { 
			s.append(get_formatedTableLine("# "+key, value,"class='r1'")); 
			// Each variable row gets a second <br/> on top of the one get_formatedTableLine
			// already adds.
			s.append("<br/>");			
			}
		);
		
		s.append("</tbody>");
		s.append("</table>");
		s.append("</div>");
		s.append("</BODY>");
		s.append("</HTML>");
		
		return s.toString();
	}
	
	
	/*-------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
	-																														-
	-									Exemple de tooltip CSS																-
	-																														-
	-------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------*/
	public static String get_HtmlTooltip_Info (String tooltipText) 
	{
		// Builds the same fixed document on every call. It has a style block declaring the
		// tooltip, classic, custom, critical, help, info and warning classes, and one sample
		// paragraph in the classic style.
		String s = "";
		s += "<HTML>";
		s += "<HEAD>";
		s += "<style type='text/css'>";
		s += ".tooltip { border-bottom: 1px dotted #000000; color: #000000; outline: none; cursor: help; text-decoration: none; position: relative;	}";
		s += ".tooltip span {	margin-left: -999em; position: absolute;}";
		s += ".tooltip:hover span {	border-radius: 5px 5px; -moz-border-radius: 5px; -webkit-border-radius: 5px;";
		s += "box-shadow: 5px 5px 5px rgba(0, 0, 0, 0.1); -webkit-box-shadow: 5px 5px rgba(0, 0, 0, 0.1); -moz-box-shadow: 5px 5px rgba(0, 0, 0, 0.1);";
		s += "font-family: Calibri, Tahoma, Geneva, sans-serif;position: absolute; left: 1em; top: 2em; z-index: 99;	margin-left: 0; width: 250px; }";
		s += ".tooltip:hover img { border: 0; margin: -10px 0 0 -55px; float: left; position: absolute; }";
		s += ".tooltip:hover em { font-family: Candara, Tahoma, Geneva, sans-serif; font-size: 1.2em; font-weight: bold;	display: block; padding: 0.2em 0 0.6em 0;	}";
		s += ".classic { padding: 0.8em 1em; }";
		s += ".custom { padding: 0.5em 0.8em 0.8em 2em; }";
		s += "* html a:hover { background: transparent; }";
		// .classic is declared twice; by CSS cascading, this later rule adds its background and
		// border to the padding from the first rule.
		s += ".classic {background: #FFFFAA; border: 1px solid #FFAD33; }";
		s += ".critical { background: #FFCCAA; border: 1px solid #FF3334;	}";
		s += ".help { background: #9FDAEE; border: 1px solid #2BB0D7;	}";
		s += ".info { background: #9FDAEE; border: 1px solid #2BB0D7;	}";
		s += ".warning { background: #FFFFAA; border: 1px solid #FFAD33; }";
		s += "</style>";
		s += "</HEAD>";
		s += "<BODY>";
		s += "<p class='tooltip'><span class='classic'>This is just an example of what you can do using a CSS tooltip, feel free to get creative and produce your own!</span></p>";
		s += "</BODY>";
		s += "</HTML>";
		
		return s;
	}
}
