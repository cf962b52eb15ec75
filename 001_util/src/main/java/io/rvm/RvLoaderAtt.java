package io.rvm;

import app.site.RvTransformations;

import io.RvLoader;

import java.io.IOException;
import java.io.StreamTokenizer;
import java.net.URL;
import java.util.Map;

import notifications.IRvNotifProgress;

import rv3D.Nullable;

import tuples.Matrices;
import tuples.Points;

import util.gen.RvUtil;
import util.logging.Rvlog;
import util.orga.RvBaseOBS;
import util.orga.RvTransformableOBS;

/**
 * Extension of RVM loader to keep track of additional attributes.
 * The principal example of this is the MDB.
 *
 */
public class RvLoaderAtt extends RvLoader {

	/**
	 * Move Owner nodes to current transform location.
	 */
	public static final boolean SETTING_ATT_OWNER_MOVE = true;

	protected int m_iPrim = 0;
	protected int m_iPrimSkipped = 0;

	protected RvTransformableOBS m_nodeCurrent = null;
	protected RvTransformableOBS m_nodeRoot;

	/**
	 * 0 = quiet, greater than 0 = verbose
	 */
	protected int m_bVerbose = 0;

	protected boolean m_bBody = false;

	public int getNumPrims() {
		return m_iPrim;
	}

	public int getNumPrimsSkipped() {
		return m_iPrimSkipped;
	}

	@Override
	public RvTransformableOBS getRootNode() {
		return m_nodeRoot;
	}

	public RvLoaderAtt(@Nullable IRvNotifProgress notif) {
		super(notif);
	}

	/********************************* Keywords **********************************/

	private final Map<String, Keyword> m_mKeywords = RvUtil.getEnumHash(Keyword.class);

	public static enum Keyword {
		NULL,
		INPUT,
		NEW,
		END,
		ONERROR,
		/**
		 * Currently ignored.
		 */
		LABEL,
		RETURN,
		handle,
		endhandle,
		/**
		 * Object position
		 */
		POS,
		/**
		 * Transformation matrix of shape
		 */
		ORI,
		HPOS,
		TPOS,
		HDIR,
		TDIR,
		LHEA,
		LTAI,
		HBOR,
		TBOR,
		HCON,
		TCON,
		HSTU,
		BUIL,
		SHOP,
		TEMP,
		PRES,
		TPRESS,
		PSPE,
		CCEN,
		CCLA,
		LNTP,
		DUTY,
		DSCO,
		PTSP,
		INSC,
		DELDSG,
		PLANU,
		TRUE,
		FALS,
		SPRE,
		LSTU,
		ORIF,
		POSF,
		SPKBRK;

		/**
		 * Gives the first four letters of the name, or the whole name when it is shorter than four
		 * characters.
		 */
		public String getAbbr() {
			return name().substring(0, Math.min(4, name().length()));
		}
	}

	public Keyword getKeyword(String sKeyword) {
		// Exact, case-sensitive lookup; any unknown word maps to NULL and then goes to
		// parseLineSub as a generic attribute.
		Keyword key = m_mKeywords.get(sKeyword);
		if (key == null) {
			key = Keyword.NULL;
		}
		return key;
	}


	/********************************* Types **********************************/

	private final Map<String, TypeNode> m_mKeyTypes = RvUtil.getEnumHash(TypeNode.class);

	public static enum TypeNode {
		NULL,
		BEGIN,
		FINISH,
		END,
		SITE,
		ZONE,
		BRANCH,

		ATTACHMENT,
		STRUCTURE,
		FRMWORK,
		EQUIPMENT,
		SUBEQUIPMENT,
		HVAC,
		
		/**
		 * Straight shape
		 */
		PIPE,
		/**
		 * Internal RVM. Full pipe simulated by tubes and bends.
		 */
		GASKET,
		/**
		 * Internal RVM. Straight shape portion of a GASKET node.
		 */
		TUBING,
		/**
		 * Fitting Tube. Straight shape used to join mated fittings.
		 */
		FTUBE,
		FLANGE,
		/**
		 * Internal RVM. Fitting blind.
		 */
		FBLI,
		ELBOW,
		TEE,
		VALVE,
		NOZZLE,
		OLET,
		REDUCER,
		PCOMPONENT,
		FILTER,
		/**
		 * Internal RVM. Bend shape portion of a GASKET node.
		 */
		BEND,
		CAP,
		CYLINDER,
		NCYLINDER,
		BOX,
		NBOX,
		CBOX,
		CTOR,
		GENPRI,
		ARCHIV,
		INSTRUMENT,
		WELD,
		GENSEC,
		SPINE,
		POINSP,
		DAMPER,
		SILENCER,

		HACC;

		public boolean matches(String sName) {
			if (sName == null) return false;
			// This is a prefix match in declaration order, so an abbreviated name returns the
			// first constant that begins with it. For example, "CYL" gives CYLINDER, never
			// NCYLINDER.
			return name().startsWith(sName);
		}

		public static TypeNode find(String sName) {
			// A null name or one that matches no constant returns null, not NULL.
			if (sName == null) return null;
			for (TypeNode type : TypeNode.values()) {
				if (type.matches(sName)) return type;
			}
			return null;
		}

		public String getAbbr() {
			return name().substring(0, Math.min(4, name().length()));
		}
	}

	public TypeNode getKeyType(String sKeyType) {
		TypeNode key = m_mKeyTypes.get(sKeyType);
		if (key == null) {
			key = TypeNode.NULL;
		}
		return key;
	}

	/********************************* RVM text file parsing **********************************/

	@Override
	public int parseObjectLine(StreamTokenizer tokenizer, URL baseUrl) throws IOException {
		final int million = 1000000;
		// Logs once every million lines so that very large files show progress without flooding
		// the log.
		if (tokenizer.lineno() % million == 0) {
			Rvlog.logger.debug("Reached line (million) "+tokenizer.lineno()/million);
		}

		if (!m_bBody) {
			boolean bIgnore = false;
			// Before the first NEW, only line 1 is skipped as a header; any other pre-body line is
			// parsed as a node line with a null parent.
			if (tokenizer.lineno() == 1) {
				bIgnore = true;
			}
			if (bIgnore) {
				return readUntilEOL(tokenizer," ").length();
			}
		}
		parseNode(m_nodeCurrent,tokenizer);
		// Returns a rough progress figure of five bytes per line rather than an exact count.
		return tokenizer.lineno() * 5;
	}

	/********************************* Text file parsing **********************************/

	/**
	 * @param nodeParent
	 * @param tokenizer
	 * @return Approximate number of bytes of data read.
	 */
	protected int parseNode(RvTransformableOBS nodeParent,StreamTokenizer tokenizer) throws IOException {

		while (tokenizer.ttype != StreamTokenizer.TT_EOF) {
			String sKey = tokenizer.sval;
			switch (getKeyword(sKey)) {
				case INPUT:
					parseLineInput(nodeParent,tokenizer);
					// INPUT and END end this call, so each END returns exactly one level of the
					// recursion started in parseLineNew.
					return 5;
				case NEW:
					if (parseLineNew(nodeParent,tokenizer)) {
						// A second 'Header Information' node makes postNode return true; clearing
						// nodeParent then makes the loop fall back to m_nodeCurrent, which
						// postNode has reset to the root.
						nodeParent = null;
					}
					break;
				case END:
					parseLineEnd(nodeParent,tokenizer);
					return 5;
				case ONERROR:
					return readUntilEOL(tokenizer," ").length();
				case LABEL:
					break;
				case POS:
					parseLinePos(nodeParent,readUntilEOL(tokenizer," "));
					break;
				case ORI:
					parseLineOri(nodeParent,readUntilEOL(tokenizer, " "));
					break;
				default:
					parseLineSub(nodeParent,tokenizer,sKey);
					break;
			}
			nextLine(tokenizer);

			// Keep adding attributes and primitives to already created and encapsulating node, nodeParent.
			if (nodeParent == null) {
				nodeParent = m_nodeCurrent;
			}
		}
		return 5;
	}

	private void parseLineSub(RvTransformableOBS node, StreamTokenizer tokenizer, String sKey) throws IOException {
		if (sKey.endsWith(KEY_VAL_DELIM)) {
			// KEY_VAL_DELIM is two characters long, so this strips exactly the trailing ":=" from
			// a key such as "MDB:=".
			sKey = sKey.substring(0, sKey.length() - 2);
		}
		String sLine = readUntilEOL(tokenizer," ");
		// Only the first pair keeps the key that was passed in; its value is the whole first
		// segment. Later segments carry their own "key:=value" text and are split below.
		String[] aPairs = sLine.split("&end&");
		String sValue = aPairs[0].trim();
		for (int i = 0; i < aPairs.length; i++) {
			if (sKey == null) {
				String sPair = aPairs[i];
				String[] aKeyVal = sPair.split(KEY_VAL_DELIM);
				sKey = aKeyVal[0].trim();
				// A pair without ":=" yields a null value, which addKeyValuePair then drops
				// without storing anything.
				sValue = aKeyVal.length > 1 ?  aKeyVal[1].trim() : null;
			}
			addKeyValuePair(node, tokenizer, sKey, sValue);
			sKey = null;
		}
	}

	protected void addKeyValuePair(RvTransformableOBS node, StreamTokenizer tokenizer, String sKey, String sValue) {
		if (m_bVerbose > 0) {
			if (sKey == null) {
				getNotif().addInfo(sValue + " Line " + tokenizer.lineno());
			} else {
				getNotif().addInfo("Generic attribute: " + sKey +", "+ sValue + " Line " + tokenizer.lineno());
			}
		}
		if (node == null) {
			getNotif().addWarning("No node to add "+tokenizer.sval+" Line " + tokenizer.lineno());
		}
		else {  
			if (sValue != null) {
				// A null key from a later segment would fail here, since keys are upper-cased
				// before storing.
				node.addTextAttribute(sKey.toUpperCase() /* Note: the MDB lookup relies upon upper-case keys */, sValue);
			}
		}
	}

	public static boolean parseLinePos(RvTransformableOBS node, String sLine) throws IOException {
		// A null result means the line did not parse, and then the node is left unchanged.
		Points.Point3d motor = RvTransformations.parseLinePos(sLine, SETTING_ATT_OWNER_MOVE);
		if (motor != null) {
			node.setCenter_raw(motor, true);
			return true;
		}
		return false;
	}

	public static void parseLineOri(RvTransformableOBS node, String sLine) {
		Matrices.Mat4f mtx = node.getTransformationMatrix();
		// The node's matrix is edited in place and stored back only when parsing succeeds.
		if (RvTransformations.parseLineOri(sLine, mtx, SETTING_ATT_OWNER_MOVE)) {
			node.setTransformationMatrix(mtx);
		}
	}

	protected void parseLineEnd(RvBaseOBS nodeCurrent,StreamTokenizer tokenizer) {
		// Now it's back up a level in the heirarchy, not a leaf any more.
		// We are recursive now. This is OK since we will return to carry on parsing at the point we left off after sub-tree is complete. 
		m_nodeCurrent = (RvTransformableOBS) nodeCurrent.parent();
	}

	/**
	 * Creates a new node and makes it the current node.
	 * 
	 * @param sNameFull - original full name
	 * @throws IOException 
	 */
	public RvTransformableOBS insertNewNode(RvTransformableOBS nodeParent, String sNameFull) throws IOException {
		RvTransformableOBS nodeNew = new RvTransformableOBS();
		// A null parent means this is the first node, and it becomes the root.
		if (nodeParent == null) {
			setRootNode(nodeNew);
		}
		else if (m_nodeRoot == null) {
			setRootNode(nodeParent);
		}
		else if (m_nodeCurrent != null) {
			// Hierarchical, i.e. add to parent
			nodeParent.addChild(nodeNew);
		}
		m_nodeCurrent = nodeNew;

		String sName = RvLoaderRVM.postNameNode(sNameFull); 
		nodeNew.setId(sName);
		nodeNew.setFullName(sNameFull);
		return nodeNew;
	}

	private void setRootNode(RvTransformableOBS nodeNew) {
		m_nodeRoot = nodeNew;
		if (nodeNew == null) {
			getNotif().addError("Setting root node as null?");
		}
	}

	/********************************* Attribute parsing **********************************/

	public static final String KEY_VAL_DELIM = ":=";

	public static final String HEADER_INFO = "Header Information";

	public static final String KEY_MDB = "MDB"+KEY_VAL_DELIM;
	protected String m_sMDB = null;

	/**
	 * 'Header Information' node
	 */
	protected RvTransformableOBS m_nodeHeader = null;

	private static void hydrateFromMetadata(RvTransformableOBS nodeHeader) {
		// Reads the key "MDB" in upper case, matching the way addKeyValuePair stores keys.
		String sMDB = nodeHeader.getTextAttribute("MDB");
		sMDB = RvLoaderRVM.postNameNode(sMDB);
		nodeHeader.setId(sMDB);
	}

	protected boolean handleHeaderInformation(String sName) {
		return HEADER_INFO.equals(sName);
	}

	protected boolean parseLineNew(RvTransformableOBS nodeParent,StreamTokenizer tokenizer) throws IOException {
		// From the first NEW on, the line-1 header skip in parseObjectLine no longer applies.
		m_bBody = true;
		String sName = readUntilEOL(tokenizer," ");
		RvTransformableOBS nodeNew = insertNewNode(nodeParent, sName);
		nextLine(tokenizer);
		parseNode(nodeNew, tokenizer);
		return postNode(nodeNew);
	}

	private boolean postNode(RvTransformableOBS nodeNew) {
		// Only a node whose full name is exactly "Header Information" gets special handling; every
		// other node returns false.
		if (!handleHeaderInformation(nodeNew.getFullName())) return false;
		if (m_nodeHeader != null) {
			getNotif().addWarning("This file contains multiple 'Header Information' node(s)!");
			m_nodeCurrent = getRootNode();
			// nodeNew should be removed from its parent, but then we may end up with no nodes at all, and this would be confusing. Simply don't worry.
			return true;
		}

		// The first header node takes its id from its MDB attribute, which has to be read in by
		// then; parseNode has already consumed the node's lines.
		m_nodeHeader = nodeNew;
		hydrateFromMetadata(m_nodeHeader);
		m_nodeCurrent = m_nodeHeader;
		return false;
	}

	protected void parseLineInput(RvTransformableOBS nodeParent,StreamTokenizer tokenizer) throws IOException {
		tokenizer.nextToken();
		if (tokenizer.ttype == StreamTokenizer.TT_WORD) {
			// Every INPUT type, known or not, is only reported as an error and never produces a
			// node.
			TypeNode eKey = getKeyType(tokenizer.sval);
			switch (eKey) {
				case NULL:
					getNotif().addError("Unknown attribute: " + tokenizer.sval);
					break;
				default:
					getNotif().addError("Unhandled keyword: " + tokenizer.sval);
					break;
			}
		}
	}

	public static void skipToEOL(StreamTokenizer tokenizer) throws IOException {
		// Skip to end of line
		while (tokenizer.ttype != StreamTokenizer.TT_EOL && tokenizer.ttype != StreamTokenizer.TT_EOF) {
			tokenizer.nextToken();
		}
	}

	public static void nextLine(StreamTokenizer tokenizer) throws IOException {
		skipToEOL(tokenizer);		
		// Skip all empty lines, so that we are right at the start of a 'word'
		while (tokenizer.ttype == StreamTokenizer.TT_EOL && tokenizer.ttype != StreamTokenizer.TT_EOF) {
			tokenizer.nextToken(); // (TT_EOL simply denotes end of PREVIOUS line, rather than for that at the start of this line we would like now.)
		}
	}

	public static String readUntilEOL(StreamTokenizer tokenizer, String delim) throws IOException {
		StringBuilder s = new StringBuilder();
		boolean bDelim = false;
		// Reading starts with the token after the current one, so the keyword token itself is left
		// out of the returned text.
		while (tokenizer.ttype != StreamTokenizer.TT_EOL && tokenizer.ttype != StreamTokenizer.TT_EOF) {
			tokenizer.nextToken();
			// Only word tokens are kept; numbers parsed by the tokenizer, which set ttype to
			// TT_NUMBER, are dropped from the returned text.
			if (tokenizer.ttype == StreamTokenizer.TT_WORD) {	
				if (bDelim) {
					s.append(delim);
				}
				else bDelim = true;						
				s.append(tokenizer.sval);
			}
		}
		return s.toString();
	}
	
	
	/*********************** Root handling ******************************/
	
	public void insertRootAtTop(String sName) {
		// Add a new root node above the current root node
		RvTransformableOBS nodeRoot;
		// Either wraps the old root under a new node, or renames the existing root in place.
		if (RvLoaderRVM.KEEP_ROOT_HEADER_NODE) {
			nodeRoot = new RvTransformableOBS();
			RvTransformableOBS nodeOld = getRootNode();
			nodeRoot.addChild(nodeOld);
			setRootNode(nodeRoot);
		}
		else {
			nodeRoot = getRootNode();
		}
		nodeRoot.setId(sName);		
	}


}
