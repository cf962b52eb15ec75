/*
 * Holds one node of a document tree: a SceneDocument item, null for the root, a parent link, a
 * child list created on first use, and the TreeController that owns it. addChild and addChildNode
 * grow the tree, while findNode and removeNode search and prune it by the identity of the item.
 * toSnapshot turns the subtree into ExportedTreeNode objects. The exported resolve methods answer
 * an expression against the item, sending it to the item's own actions for an ActionProvider or
 * ProjectDocument and to PropertyResolver otherwise.
 */
package unnamed;

import unnamed.Exported;

import java.util.ArrayList;

public class DocumentTreeNode implements Exportable
{
	private SceneDocument item = null;
	
	private TreeController owner;
	
	private DocumentTreeNode parent = null;
	
	private ArrayList<DocumentTreeNode> children = null;
	
	/**
	 * Keys for the resolve methods and for the log message in toSnapshot, filled once below.
	 */
	private static final String[] names;

	// decodes the encoded string table
	static
	{
		String[] decoded = new String[6];
		int count = 0;
		String data = "";
		int dataLength = data.length();
		char partLength = '\f';
		int position = -1;
		
		decoding:
		while(true)
		{
			// Parts of the first data string are read with this key. When that string ends, the
			// inner loop moves to the second string with key 71, and the table is stored in names
			// once that string ends too.
			int key = 123;
			position++;
			String part = data.substring(position, position + partLength);
			int pass = -1;
			
			while(true)
			{
				char[] chars = part.toCharArray();
				int index = 0;
				
				do
				{
					int mask;
					
					switch(index % 7)
					{
						case 0:
							mask = 47;
							break;
						case 1:
							mask = 41;
							break;
						case 2:
							mask = 11;
							break;
						case 3:
							mask = 67;
							break;
						case 4:
							mask = 48;
							break;
						case 5:
							mask = 60;
							break;
						default:
							mask = 34;
							break;
					}
					
					chars[index] = (char) (chars[index] ^ (key ^ mask));
					index++;
				}
				while(index < chars.length);
				
				String value = new String(chars).intern();
				
				switch(pass)
				{
					case 0:
						decoded[count++] = value;
						if((position += partLength) < dataLength)
						{
							partLength = data.charAt(position);
							break;
						}
						names = decoded;
						break decoding;
					default:
						decoded[count++] = value;
						if((position += partLength) < dataLength)
						{
							partLength = data.charAt(position);
							continue decoding;
						}
						data = "";
						dataLength = data.length();
						partLength = '\u0016';
						position = -1;
						break;
				}
				
				key = 71;
				position++;
				part = data.substring(position, position + partLength);
				pass = 0;
			}
		}
	}
	
	public TreeController getOwner() {
		return owner;
	}

	@Exported
	public Object resolve(String expr)
	{
		// With no item, as on the root made by TreeController.buildTree, null is returned.
		if(item == null) return null;
		
		if(item instanceof ActionProvider)
		{
			// Splitting on the empty pattern passes the expression on as one string per character.
			return ((ActionProvider)item).invoke(names[0], expr.split(""));
		}
		
		return PropertyResolver.resolve(expr, item);
	}
	
	@Exported
	public Object resolveAsString(String expr)
	{
		Object value = resolve(expr);
		
		// A null result, including the no-item case, becomes an empty string.
		return (value == null) ? new String("") : value.toString();
	}	
	
	@Exported
	public Object resolveAll(String expr)
	{
		if(item == null) return null;
		
		// Unlike resolve, a ProjectDocument is handled here through its action set. Any other item
		// falls back to PropertyResolver.
		if(item instanceof ActionProvider)
		{
			return ((ActionProvider)item).invoke(names[5], expr.split(""));
		}
		
		if(item instanceof ProjectDocument)
		{
			return ((ProjectDocument)item).getActions().invoke(names[4], expr.split(""));
		}
		
		return PropertyResolver.resolve(expr, item);
	}

	@Exported
	public Object resolveFirst(String expr)
	{
		if(item == null) return null;
		
		// Same dispatch as resolveAll, but with names[2] for ActionProvider and names[3] for
		// ProjectDocument.
		if(item instanceof ActionProvider)
		{
			return ((ActionProvider)item).invoke(names[2], expr.split(""));
		}
		
		if(item instanceof ProjectDocument)
		{
			return ((ProjectDocument)item).getActions().invoke(names[3], expr.split(""));
		}
		
		return PropertyResolver.resolve(expr, item);
	}	

	public boolean isLeaf()
	{
		if(children == null || children.size() <= 0) return true;
		
		return false;
	}

	public DocumentTreeNode getParent() {
		return parent;
	}

	public ArrayList<DocumentTreeNode> getChildren() {
		return children;
	}

	public void setItem(SceneDocument item) {
		this.item = item;
	}

	public void setParent(DocumentTreeNode parent) {
		this.parent = parent;
	}

	public SceneDocument getItem() {
		return item;
	}
	
	public DocumentTreeNode(TreeController owner)
	{
		this.item = null;
		this.children = null;
		this.parent = null;
		this.owner = owner;
	}	
	
	public void addChild(SceneDocument item)
	{
		DocumentTreeNode child = new DocumentTreeNode(owner);
		
		child.setItem(item);
		
		addChildNode(child);
	}
	
	public void addChildNode(DocumentTreeNode node)
	{
		if(children == null)
		{
			children = new ArrayList<DocumentTreeNode>();
		}
		
		children.add(node);
		node.setParent(this);
	}
	
	/**
	 * Checks the direct children first and then searches each child's subtree in turn. It returns
	 * the first node whose item is the same object as document, and this node's own item is never
	 * compared.
	 */
	public DocumentTreeNode findNode(SceneDocument document)
	{
		if(children == null)
		{
			return null;
		}
		
		for (DocumentTreeNode child : children) 
		{
			if(child.getItem() == document)
			{
				return child;
			}
		}
		
		for (DocumentTreeNode child : children)
		{
			DocumentTreeNode node = child.findNode(document);
			
			if(node != null)
			{
				return node;
			}
		}
		
		return null;
	}

	public void removeNode(SceneDocument document)
	{
		if(children == null)
		{
			return;
		}
		
		// The match may sit at any depth, so it is removed from its own parent's list. Only the
		// first match is removed.
		DocumentTreeNode node = findNode(document);
				
		if(node != null)
		{
			DocumentTreeNode parent = node.getParent();
			
			if(parent != null && parent.getChildren() != null)
			{
				parent.getChildren().remove(node);
			}
		}
		
		return;
	}
	
	@Override
	public ExportedTreeNode toSnapshot(boolean expand)
	{
		ExportedTreeNode node = new ExportedTreeNode();
		
		node.setContent(new ObjectTransferable(this));
		
		if(children != null)
		{
			// Children are snapshotted with expand false, so only the node this was first called
			// on is expanded. A child that throws is logged and skipped, and the rest are still
			// added.
			for(Exportable child : children)
			{
				try
				{
					node.addChild(child.toSnapshot(false));
				}
				catch (Exception e)
				{
					Logger2.log.error(names[1]);
					Logger2.log.error(Logger2.describe(e));
					
					continue;
				}
			}
		}
		
		if(expand)
		{
			node.expand();
		}
		
		return node;
	}
}
