/*
 * Keeps a document tree for one Controller and turns dialog events into tree changes and
 * TreeListener notifications. buildTree runs from the constructor and again on add and insert
 * events; it makes a root with no item and one direct child per document. handleAddNode appends
 * under the root, and handleRemoveNode prunes at any depth. Each handler reads its values from the
 * EventData by keys in names, changes rootNode, then puts itself and the controller into a
 * TreeEvent sent to every registered listener. export snapshots the whole tree with the root
 * expanded.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.EventListenerList;

public class TreeController implements DialogListener
{
	protected Controller state;
	protected ApplicationState context;
		
	protected DocumentTreeNode rootNode;
	private XmlProperties model;
	/**
	 * getListeners returns a fresh copy of these registrations, so a listener that removes itself
	 * during a notification loop does not disturb that loop.
	 */
	private final EventListenerList listeners;
	
	public XmlProperties getModel()
	{
		return model;
	}
	
	public ApplicationState getContext()
	{
		return context;
	}

	public Controller getState()
	{
		return state;
	}	
	
	public TreeController(Controller container, ApplicationState context, List<SceneDocument> documents)
	{
		super();
		this.model = new XmlProperties();
		
		this.listeners = new EventListenerList();
		this.rootNode = null;
		
		this.state = null;
					
		this.state = container;
		
		this.context = context;
		
		// Building here leaves rootNode set once construction ends, which export relies on.
		buildTree(documents);
	}
	
	public void addListener(TreeListener listener)
	{		
		// EventListenerList accepts the same listener twice, so this identity check keeps a
		// listener from being notified more than once per event.
		final TreeListener[] collection = listeners.getListeners(TreeListener.class);
			
		for(int i = 0; i < collection.length; i++)
		{
			if(collection[i] == listener) return;
		}
				
		listeners.add(TreeListener.class, listener);
	}
	
	private NodeTree tableView;

	public NodeTree getTableView()
	{
		return tableView;
	}

	/** The tree showing this controller's documents: it hears the changes of the tree. */
	public void setTableView(NodeTree tableView)
	{
		this.tableView = tableView;
		if(tableView != null) addListener(tableView);
	}

	public void removeListener(TreeListener listener)
	{
		listeners.remove(TreeListener.class, listener);
	}
	
	public TreeListener[] getListeners()
	{
		TreeListener[] listeners = this.listeners.getListeners(TreeListener.class);
		
		return listeners;
	}
	
	public ExportedTreeNode export()
	{
		return rootNode.toSnapshot(true);
	}
	
	/**
	 * Replaces the whole tree, so nodes obtained from the previous tree no longer belong to it. A
	 * null list leaves a root with no children.
	 */
	public void buildTree(List<SceneDocument> documents)
	{
		this.rootNode = new DocumentTreeNode(this);
		this.rootNode.setItem(null);
		
		if(documents != null)
		{
			for(SceneDocument document : documents)
			{
				DocumentTreeNode node = new DocumentTreeNode(this);
				
				node.setItem(document);
				
				rootNode.addChildNode(node);
			}
		}
	}

	/**
	 * Kept apart from names. The static block sets it to null, and only the setter changes it
	 * afterward.
	 */
	private static String[] stringTable;

	private static final String[] names;

	// decodes the encoded string table
	static
	{
		String[] decoded = new String[8];
		int count = 0;
		String data = "";
		int dataLength = data.length();
		setStringTable((String[]) null);
		char partLength = '\b';
		int position = -1;
		
		decoding:
		while(true)
		{
			// Each part is XORed character by character with key ^ mask, the mask chosen by index
			// % 7. The first data string uses this key, and the second string uses key 63.
			int key = 81;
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
							mask = 100;
							break;
						case 1:
							mask = 27;
							break;
						case 2:
							mask = 10;
							break;
						case 3:
							mask = 23;
							break;
						case 4:
							mask = 34;
							break;
						case 5:
							mask = 55;
							break;
						default:
							mask = 86;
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
						partLength = '\u0010';
						position = -1;
						break;
				}
				
				key = 63;
				position++;
				part = data.substring(position, position + partLength);
				pass = 0;
			}
		}
	}

	public static void setStringTable(String[] stringTable)
	{
		TreeController.stringTable = stringTable;
	}

	public static String[] getStringTable()
	{
		return TreeController.stringTable;
	}

	@Override
	public void handleAdd(EventData event)
	{
		// The new list replaces the tree outright, and listeners only hear that the view changed.
		// A missing list skips both steps.
		Controller controller = (Controller) event.get(names[0]);
		
		ArrayList<SceneDocument> list = (ArrayList<SceneDocument>) event.get(names[6]);
		
		if(list == null) return;
		else buildTree(list);
		
		if(getListeners() != null && getListeners().length > 0)
		{
			TreeEvent treeEvent = new TreeEvent();
			
			treeEvent.put(names[4], this);
			
			treeEvent.put(names[0], controller);
			
			for(TreeListener listener : getListeners())
			{
				listener.onViewChanged(treeEvent);
			}
		}
	}
	
	@Override
	public void handleSelect(EventData event)
	{
		// The controller is read, but the tree stays unchanged and no listener is notified.
		Controller controller = (Controller) event.get(names[0]);
		
		/* no necessary action */
		
		return;
	}

	@Override
	public void handleReset(EventData event)
	{
		Controller controller = (Controller) event.get(names[0]);
		
		/* nothing to do now */
		
		return;
	}

	@Override
	public void handleView(EventData event)
	{
		// Nothing in the tree changes. This only relays a view change, using the same keys as
		// handleAdd.
		Controller controller = (Controller) event.get(names[0]);
		
		/* notify tree listeners */
		
		if(getListeners() != null && getListeners().length > 0)
		{
			TreeEvent treeEvent = new TreeEvent();
			
			treeEvent.put(names[4], this);
			
			treeEvent.put(names[0], controller);
			
			for(TreeListener listener : getListeners())
			{
				listener.onViewChanged(treeEvent);
			}
		}		
		return;
	}	

	/**
	 * These lifecycle callbacks do nothing for this controller.
	 */
	@Override
	public void onStart(EventData event)
	{
	}
		
	@Override
	public void onFinish(EventData event)
	{
	}
	
	@Override
	public void onPause(EventData event)
	{
	}
	
	@Override
	public void onInit(EventData event)
	{
	}
	
	@Override
	public void onResume(EventData event)
	{
	}
	
	@Override
	public void onStop(EventData event)
	{
	}
	
	@Override
	public void onClose(EventData event)
	{
	}
	
	@Override
	public void onOpen(EventData event)
	{
	}
	
	@Override
	public void onSave(EventData event)
	{
	}
	
	@Override
	public void onDelete(EventData event)
	{
	}
	
	@Override
	public void onError(EventData event)
	{
	}
	
	@Override
	public void onExpand(EventData event)
	{
	}
	
	@Override
	public void onCollapse(EventData event)
	{
	}
	
	@Override
	public void onRefresh(EventData event)
	{
	}
	@Override
	public void handleAddNode(EventData event)
	{
		Controller controller = (Controller) event.get(names[0]);
				
		// The document comes under names[5] and is attached directly to the root. Without a
		// document, no listener is told anything.
		SceneDocument document = (SceneDocument) event.get(names[5]);
		
		if(document != null)
		{						
			rootNode.addChild(document);
		}
		else return;
		
		if(getListeners() != null && getListeners().length > 0)
		{
			TreeEvent treeEvent = new TreeEvent();
			
			treeEvent.put(names[4], this);
			
			treeEvent.put(names[0], controller);
			// The value under names[1] is passed on unchanged for listeners.
			treeEvent.put(names[1], event.get(names[1]));
			
			for(TreeListener listener : getListeners())
			{
				listener.onNodeAdded(treeEvent);
			}
		}
		return;
	}

	@Override
	public void handleUpdateNode(EventData event)
	{
		// No node changes here, so an update only sends the notification.
		Controller controller = (Controller) event.get(names[0]);
			
		if(getListeners() != null && getListeners().length > 0)
		{
			TreeEvent treeEvent = new TreeEvent();
			
			treeEvent.put(names[4], this);
			
			treeEvent.put(names[0], controller);
			treeEvent.put(names[1], event.get(names[1]));
			
			for(TreeListener listener : getListeners())
			{
				listener.onNodeUpdated(treeEvent);
			}
		}
		return;
	}

	@Override
	public void handleRemoveNode(EventData event)
	{
		Controller controller = (Controller) event.get(names[0]);
		
		// Here names[1] holds the document itself, and the same value goes on to listeners.
		SceneDocument document = (SceneDocument) event.get(names[1]);
		
		if(document != null)
		{						
			// removeNode searches the whole tree by identity. Listeners are notified even when the
			// document was not found.
			rootNode.removeNode(document);
		}
		else return;
		
		if(getListeners() != null && getListeners().length > 0)
		{
			TreeEvent treeEvent = new TreeEvent();
			
			treeEvent.put(names[4], this);
			
			treeEvent.put(names[0], controller);
			treeEvent.put(names[1], event.get(names[1]));
			
			for(TreeListener listener : getListeners())
			{
				listener.onNodeRemoved(treeEvent);
			}
		}
		return;
	}

	@Override
	public void handleEnd(EventData event)
	{
		// Unlike the other handlers, the controller is read under names[2], this object is put
		// under names[7], and listeners get onEnd.
		Controller controller = (Controller) event.get(names[2]);
			
		if(getListeners() != null && getListeners().length > 0)
		{
			TreeEvent treeEvent = new TreeEvent();
			
			treeEvent.put(names[7], this);
			
			treeEvent.put(names[0], controller);
			
			for(TreeListener listener : getListeners())
			{
				listener.onEnd(treeEvent);
			}
		}
	}
	
	@Override
	public void handleInsert(EventData event)
	{
		Controller controller = (Controller) event.get(names[0]);
		
		// Handled like handleAdd, except that the list comes under names[3].
		ArrayList<SceneDocument> list = (ArrayList<SceneDocument>) event.get(names[3]);
		
		if(list == null) return;
		else buildTree(list);
		
		if(getListeners() != null && getListeners().length > 0)
		{
			TreeEvent treeEvent = new TreeEvent();
			
			treeEvent.put(names[4], this);
			
			treeEvent.put(names[0], controller);
			
			for(TreeListener listener : getListeners())
			{
				listener.onViewChanged(treeEvent);
			}
		}
	}

}
