/*
 * Holds a named group of settings entries and is itself a settings entry of type PROPERTIES, so it
 * can nest inside other lists. Each List method passes straight to one private LinkedList, which
 * keeps insertion order and allows null and duplicate entries. Its size text is the child count,
 * so callers can show how many entries a group holds.
 */
package unnamed;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

public class ItemList extends SettingEntry implements List<SettingEntry> {

  /**
   * Gives the child count as decimal text; a list holding three entries yields "3", and an empty
   * one yields "0".
   */
  @Override
  public String describeSize() {
    return String.valueOf(items.size());
  }

  /**
   * The list starts empty, and its name comes only from this argument.
   */
  public ItemList(String name) {
    super(EntryType.PROPERTIES);
    setName(name);

    items = new LinkedList<>();
  }

  /**
   * The body is empty, so any description passed in is dropped.
   */
  @Override
  public void setDescription(String value) {
  }

  @Override
  public int size() {
    return items.size();
  }

  @Override
  public boolean isEmpty() {
    return items.isEmpty();
  }

  @Override
  public boolean contains(Object o) {
    return items.contains(o);
  }

  @Override
  public Iterator<SettingEntry> iterator() {
    return items.iterator();
  }

  @Override
  public Object[] toArray() {
    return items.toArray();
  }

  @Override
  public <T> T[] toArray(T[] a) {
    return items.toArray(a);
  }

  @Override
  public boolean add(SettingEntry e) {
    return items.add(e);
  }

  @Override
  public boolean remove(Object o) {
    return items.remove(o);
  }

  @Override
  public boolean containsAll(Collection<?> c) {
    return items.containsAll(c);
  }

  @Override
  public boolean addAll(Collection<? extends SettingEntry> c) {
    return items.addAll(c);
  }

  @Override
  public boolean removeAll(Collection<?> c) {
    return items.removeAll(c);
  }

  @Override
  public boolean retainAll(Collection<?> c) {
    return items.retainAll(c);
  }

  @Override
  public void clear() {
    items.clear();
  }

  @Override
  public SettingEntry get(int index) {
    return items.get(index);
  }

  @Override
  public boolean addAll(int index, Collection<? extends SettingEntry> c) {
    return items.addAll(index, c);
  }

  @Override
  public SettingEntry set(int index, SettingEntry element) {
    return items.set(index, element);
  }

  @Override
  public void add(int index, SettingEntry element) {
    items.add(index, element);
  }

  @Override
  public SettingEntry remove(int index) {
    return items.remove(index);
  }

  @Override
  public int indexOf(Object o) {
    return items.indexOf(o);
  }

  @Override
  public int lastIndexOf(Object o) {
    return items.lastIndexOf(o);
  }

  @Override
  public ListIterator<SettingEntry> listIterator() {
    return items.listIterator();
  }

  @Override
  public ListIterator<SettingEntry> listIterator(int index) {
    return items.listIterator(index);
  }

  /**
   * Returns a view backed by the internal list, so changes made through it change this list too.
   */
  @Override
  public List<SettingEntry> subList(int fromIndex, int toIndex) {
    return items.subList(fromIndex, toIndex);
  }

  /**
   * Assigned only in the constructor; every List method reads or changes it.
   */
  private LinkedList<SettingEntry> items;
}
