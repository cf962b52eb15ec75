/*
 * Builds a node tree from line-based Datal text. Each line goes to parseObjectLine, which skips
 * comment lines and, until the body starts, header lines. Every other line goes to parseNode,
 * which loops over keyword lines and recurses through parseLineNew for NEW blocks and through
 * parseLineInput for an INPUT BEGIN section. The shared m_bBody flag is set by INPUT BEGIN, so
 * later "$S" lines are parsed as content. Keywords that are not recognised become text attributes
 * on the current parent node.
 */
package io.rvm;

import java.io.IOException;
import java.io.StreamTokenizer;
import java.net.URL;

import notifications.IRvNotifProgress;

import rv3D.Nullable;

import util.gen.RvUtil;
import util.logging.Rvlog;
import util.orga.RvBaseOBS;
import util.orga.RvTransformableOBS;

/** Loader for Datal text files */
public class RvLoaderDatal extends RvLoaderAtt {

  /** Construct with a notifier
   *
   * @param notif If null, no user feedback is provided
   */
  public RvLoaderDatal (@Nullable IRvNotifProgress notif) {
    super(notif);
  }

  /** {@inheritDoc} */
  @Override public int parseObjectLine (StreamTokenizer tokenizer, URL baseUrl) throws IOException {
    final int million = 1000000;
    if (tokenizer.lineno() % million == 0)
      Rvlog.logger.debug("Reached line (million) " + (tokenizer.lineno() / million));
    if ("--".equals(tokenizer.sval)) {
      // Comment
      String sNext = readUntilEOL(tokenizer, " ");
      // A skipped line reports the length of its consumed text instead of the line-based value
      // below.
      return sNext.length();
    } else if (!m_bBody && tokenizer.sval.startsWith("$S")) {
      // File header
      String sNext = readUntilEOL(tokenizer, " ");
      return sNext.length();
    } else {
      parseNode(m_nodeCurrent, tokenizer);
    }
    return tokenizer.lineno() * 5;
  }

  /** {@inheritDoc} */
  @Override
  protected int parseNode (RvTransformableOBS nodeParent, StreamTokenizer tokenizer) throws IOException {
    // The loop runs until EOF unless INPUT, END or ONERROR returns early, which hands control back
    // to the enclosing nesting level.
    while (tokenizer.ttype != StreamTokenizer.TT_EOF) {
      final String key = tokenizer.sval;
      final Keyword keyword = getKeyword(key);
      String value = null;
      // Processing Keywords
      switch (keyword) {
        case INPUT:
          parseLineInput(nodeParent, tokenizer); return 5;
        case NEW:
          parseLineNew(nodeParent, tokenizer); break;
        case END:
          parseLineEnd(nodeParent, tokenizer); return 5;
        // The rest of an ONERROR line is read and dropped, and its length is returned.
        case ONERROR: {
          value = readUntilEOL(tokenizer, " ");
          return value.length();
        }
        case POS:
          value = readUntilEOL(tokenizer, " ");
          parseLinePos(nodeParent, value); break;
        case ORI:
          value = readUntilEOL(tokenizer, " ");
          parseLineOri(nodeParent, value); break;
      // Processing non-Keywords
        default:
          value = readUntilEOL(tokenizer, " ");
          if (m_bVerbose > 0) {
            if (tokenizer.sval == null) Rvlog.logger.info(value + " Line " + tokenizer.lineno());
            else Rvlog.logger.info("Generic attribute: " + (keyword == Keyword.NULL ? key : keyword) + ", " + value + " Line " + tokenizer.lineno());
          }
          // When there is no parent the attribute is dropped, but the next line is still read
          // after the switch.
          if (nodeParent == null) { Rvlog.logger.warn("No root node to add " + tokenizer.sval); break; }
          // The raw key is stored, so unknown keywords keep their original spelling.
          if (value != null) nodeParent.addTextAttribute(key, value);
          break;
      }
      nextLine(tokenizer);
    }
    return 5;
  }

  /** Create a new child node and parse its attributes */
  @Override protected boolean parseLineNew(RvTransformableOBS nodeParent, StreamTokenizer tokenizer)
  throws IOException {
    tokenizer.nextToken();
    final TypeNode typeNode = getKeyType(tokenizer.sval);
    String sName = null;
    switch (typeNode) {
      case NULL:
        Rvlog.logger.error("Unknown NEW parameter: " + tokenizer.sval + " on line " + tokenizer.lineno());
        break;
      default:
        Rvlog.logger.info("NEW parameter: " + tokenizer.sval);
        break;
    }
    final String key = tokenizer.sval;
    // Optional name
    tokenizer.nextToken();
    // "NEW SITE A1" names the node A1, while a bare "NEW SITE" names it SITE.
    if (tokenizer.ttype == StreamTokenizer.TT_WORD) {
      sName = tokenizer.sval;
    } else {
      sName = key;
    }
    final RvTransformableOBS newNode = insertNewNode(nodeParent, sName);
    Rvlog.logger.info("NEW " +typeNode+ " " + sName);

    // TYPE holds the enum name, or the raw token if the type is unknown, so later checks in
    // parseLineInput can compare it.
    newNode.addTextAttribute("TYPE", (typeNode == TypeNode.NULL ? key : typeNode.name()));
    // Read further attributes
    nextLine(tokenizer);
    // The recursion reads the child's attributes until a returning keyword such as END, and false
    // tells the caller this line was not consumed.
    parseNode(newNode, tokenizer);
    // Not consumed new Line
    return false;
  }

  /** {@inheritDoc} */
  @Override
  protected void parseLineInput (RvTransformableOBS nodeParent, StreamTokenizer tokenizer) throws IOException {
    tokenizer.nextToken();
    RvTransformableOBS newNode;
    if (tokenizer.ttype == StreamTokenizer.TT_WORD) {
      final TypeNode typeNode = getKeyType(tokenizer.sval);
      switch (typeNode) {
         case NULL: Rvlog.logger.error("Unknown attribute: " + tokenizer.sval); break;
         case BEGIN:
           // From here on, "$S" lines are no longer treated as header in parseObjectLine.
           m_bBody = true;
           newNode = insertNewNode(nodeParent, typeNode.toString());
           nextLine(tokenizer);
           parseNode(newNode, tokenizer);
           break;
         case FINISH:
           parseLineEnd(nodeParent, tokenizer);
           break;
         // "INPUT END SITE A1" looks up child A1 and checks that its TYPE attribute equals SITE; a
         // mismatch is only logged.
         case END:
           // Additional named identifier
           tokenizer.nextToken();
           final String type = tokenizer.sval;
           tokenizer.nextToken();
           final String name = tokenizer.sval;
           RvBaseOBS site = nodeParent.getChildById(name, true);
           if (site == null)
             Rvlog.logger.error("INPUT FINISH type mismatch: " + nodeParent +
                 " has no child " + name);
           else {
            final String op = site.getTextAttribute("TYPE");
            if (!RvUtil.equalityCheck(op, type))
              Rvlog.logger.error("INPUT FINISH type mismatch: " + op +" " + type);
           }
           return;
         default: Rvlog.logger.error("Unhandled keyword: " + tokenizer.sval);
      }
    }
  }

}
