package unnamed;

import rv3D.NotNull;
import rv3D.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.regex.Pattern;

public class TreeNode3
{
	private String name = "";
	@Deprecated
	private PropertyMap attributes = new PropertyMap();
	private PropertySource styles = new PropertySource();
	protected TreeNode3 parent = null;
	@NotNull
	private final List<TreeNode3> children = new ArrayList<>();
	private String label = "";

	@Nullable
	private String tag = null;
	protected List<ProjectItem> properties;

	/** Whether the content under this node was read in. */
	private boolean loaded = false;

	public boolean isLoaded()
	{
		return loaded;
	}

	public void setLoaded(boolean loaded)
	{
		this.loaded = loaded;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public void setTag(String tag)
	{
		this.tag = tag;
	}

	public String getTag()
	{
		return tag;
	}

	public void setAttributes(PropertyMap attributes)
	{
		this.attributes = attributes;
	}

	public PropertyMap getAttributes()
	{
		return this.attributes;
	}

	public PropertySource getStyles()
	{
		return styles;
	}

	public void putStyle(String key, String value)
	{
		styles.put(key, value);
	}

	public void addStyles(PropertySource source)
	{
		if (source == null)
		{
			return;
		}
		if (this.styles == null)
		{
			styles = new PropertySource();
		}
		styles.merge(source);
	}

	@NotNull
	public List<TreeNode3> getChildren()
	{
		return children;
	}

	public TreeNode3 getChild(int index)
	{
		return children == null ? null : children.get(index);
	}

	public boolean hasChildren()
	{
		return !CollectionUtil.isEmpty(getChildren());
	}


	public boolean hasSingleChild()
	{
		if (getChildren() != null && getChildren().size() == 1)
		{
			return true;
		}
		return false;
	}

	public TreeNode3 getParent()
	{
		return parent;
	}

	public boolean hasParent()
	{
		if (parent != null)
		{
			return true;
		}
		return false;
	}

	public TreeNode3 getRoot()
	{
		return parent != null ? parent.getRoot() : this;
	}

	private void setParent(TreeNode3 newParent)
	{
		this.parent = newParent;
	}

	public void appendTo(@Nullable TreeNode3 newParent)
	{
		if (getParent() != null)
		{
			getParent().detachChild(this);
		}
		newParent.addChild(this);
	}

	public List<ProjectItem> getProperties()
	{
		return properties;
	}

	public void setProperties(List<ProjectItem> properties)
	{
		this.properties = properties;
	}

	private List<Effect> sections = null;

	public List<Effect> getSections()
	{
		return sections;
	}

	public void setSections(List<Effect> sections)
	{
		this.sections = sections;
	}

	public void addChild(TreeNode3 child)
	{
		this.children.add(child);
		child.setParent(this);
	}

	public void removeChild(int index)
	{
		this.detachChild(this.children.get(index));
	}

	public void removeAllChildren()
	{
		for (TreeNode3 child : new ArrayList<>(this.children))
		{
			this.detachChild(child);
		}
	}

	public void detachChild(TreeNode3 child)
	{
		child.setParent(null);
		this.children.remove(child);
	}

	public TreeNode3 findByName(String name, boolean deep)
	{
		for (TreeNode3 child : this.children)
		{
			if (child.getName().equals(name))
			{
				return child;
			}
			if (!deep)
			{
				return null;
			}
			TreeNode3 foundInSubTree = child.findByName(name, deep);
			if (foundInSubTree != null)
			{
				return foundInSubTree;
			}
		}
		return null;
	}

	public TreeNode3 findByTitle(String title, boolean deep)
	{
		for (TreeNode3 child : this.children)
		{
			if (child.getTitle().equals(title))
			{
				return child;
			}
			if (!deep)
			{
				return null;
			}
			TreeNode3 foundInSubTree = child.findByTitle(title, deep);
			if (foundInSubTree != null)
			{
				return foundInSubTree;
			}
		}
		return null;
	}

	public List<TreeNode3> getDescendants()
	{
		List<TreeNode3> list = new ArrayList<>();
		list.addAll(this.children);
		for (TreeNode3 node : this.children)
		{
			List<TreeNode3> descendants = node.getDescendants();
			list.addAll(descendants);
		}
		return list;
	}

	public void forEachNode(Consumer<TreeNode3> action)
	{
		this.children.forEach(x -> x.forEachNode(action));
		action.accept(this);
	}

	public String buildPath(String separator)
	{
		return this.parent == null ? this.getName()
			: this.parent.buildPath(separator) + separator
				+ this.getName();
	}

	public String getPath()
	{
		return buildPath("");
	}

	public String getFullPath()
	{
		return buildPath("");
	}

	public List<String> getAncestorNames()
	{
		List<String> names = new ArrayList<>();
		TreeNode3 node = this;
		// the root node's name is not included
		while (node.getParent() != null)
		{
			names.add(node.getName());
			node = node.getParent();
		}
		Collections.reverse(names);
		return names;
	}

	public void refresh(boolean deep)
	{
		refreshWith(deep, null, null);
	}

	private void refreshWith(boolean deep, String rootPath, String rootKind)
	{
		if (attributes == null)
		{
			this.setAttributes(new PropertyMap());
		}
		String path = "";
		if (rootPath == null)
		{
			path = getPath().replaceAll("", "");
		}
		else
		{
			path = rootPath + getName().replace("", "");
		}
		attributes.set(strings[14], path);
		List<Effect> sections = getSections();
		List<ProjectItem> properties = attributes.get(strings[5], List.class);
		if (namePattern.matcher(this.name).matches())
		{
			rootKind = this.name;
		}
		attributes.set(strings[19], rootKind);
		if (properties != null)
		{
			for (ProjectItem prop : properties)
			{
				prop.set(strings[16], path, false);
				if (namePattern.matcher(prop.getValue()).matches())
				{
					prop.set(strings[17], prop.getValue(), false);
					continue;
				}
				if (rootKind != null)
				{
					prop.set(strings[17], rootKind, false);
				}
			}
		}
		if (sections != null)
		{
			for (Effect section : sections)
			{
				section.properties.set(strings[16], path);
				if (namePattern.matcher(section.getName()).matches())
				{
					section.properties.set(strings[17], section.getName());
					continue;
				}
				if (rootKind != null)
				{
					section.properties.set(strings[17], rootKind);
				}
			}
		}
		if (deep)
		{
			final String childPath = path + "";
			for (TreeNode3 child : children)
			{
				child.refreshWith(true, childPath, rootKind);
			}
		}
	}

	public List<Effect> collectSections()
	{
		List<Effect> list = new ArrayList<>();
		List<Effect> sec = getSections();
		if (sec != null)
		{
			list.addAll(sec);
		}
		for (TreeNode3 node : children)
		{
			list.addAll(node.collectSections());
		}
		return list;
	}

	public boolean hasSections()
	{
		return getSections() != null && !getSections().isEmpty();
	}

	public List<TreeNode3> collectNodes(boolean includeSelf)
	{
		List<TreeNode3> cs = new ArrayList<>();
		if (includeSelf)
		{
			cs.add(this);
		}
		for (TreeNode3 node : children)
		{
			cs.addAll(node.collectNodes(true));
		}
		return cs;
	}

	public void clearChildren()
	{
		setSections(collectSections());
		children.clear();
	}

	public void dump()
	{
		System.out.println(
			  strings[11] + styles.get(strings[10])
			+ strings[12] + (getName() == null ? "" : getName())
			+ strings[9] + (getChildren() == null ? 0 : getChildren().size())
			+ strings[8] + styles.values().size()
			+ strings[18] + this.describeStyles()
		);
		if (getChildren() == null)
		{
			return;
		}
		for (TreeNode3 x : getChildren())
		{
			if (x != null)
			{
				x.dump();
			}
			else
			{
				Logger2.LOG.error(strings[0]);
			}
		}
	}

	public String describeStyles()
	{
		StringBuilder json = new StringBuilder();
		for (Map.Entry<String, String> entry : styles.entrySet())
		{
			json.append(
				  strings[2] + entry.getKey()
				+ strings[13] + (entry.getValue() == null ? strings[15] : entry.getValue())
			);
		}
		return json.toString();
	}

	@Override
	public String toString()
	{
		return strings[3] + this.getName() + strings[1] + this.children.size();
			
	}
	@NotNull
	public String getProperty(String key)
	{
		return styles != null ? styles.get(key) : "";
	}
	public String getTitle()
	{
		return getProperty(strings[7]);
	}
	public String getKind()
	{
		return getProperty(strings[4]);
	}

	public static Pattern namePattern;
	private static final String[] strings;
	// decodes the string table from two encoded blocks of length-prefixed segments
	static
	{
		String[] decoded = new String[20];
		int count = 0;
		String blob = "";
		int blobLength = "".length();
		char segmentLength = '\n';
		int offset = -1;
		int key = 55;
		boolean lastBlob = false;
		while (true)
		{
			++offset;
			char[] chars = blob.substring(offset, offset + segmentLength).toCharArray();
			int index = 0;
			do
			{
				chars[index] ^= key ^ (index % 7 != 0 ? (index % 7 != 1 ? (index % 7 != 2 ? (index % 7 != 3 ? (index % 7 != 4 ? (index % 7 != 5 ? 79 : 98) : 98) : 106) : 24) : 8) : 20);
				++index;
			}
			while (index < chars.length);
			decoded[count++] = new String(chars).intern();
			offset += segmentLength;
			if (offset < blobLength)
			{
				segmentLength = blob.charAt(offset);
				continue;
			}
			if (lastBlob)
			{
				break;
			}
			blob = "";
			blobLength = "".length();
			segmentLength = '\u000f';
			offset = -1;
			key = 10;
			lastBlob = true;
		}
		strings = decoded;
		namePattern = Pattern.compile(TreeNode3.strings[6]);
	}
}
