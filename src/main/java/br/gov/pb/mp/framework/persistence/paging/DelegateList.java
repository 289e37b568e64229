/*
 * List that forwards every operation to the wrapped elements list and adds no behaviour of its
 * own, so subclasses can fill or replace elements and override chosen methods. With the
 * no-argument constructor elements starts null, so a list must be set before any forwarded call.
 * Equality and hash code are those of the wrapped list.
 */
package br.gov.pb.mp.framework.persistence.paging;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public class DelegateList implements List, Serializable {

	private static final long serialVersionUID = 192847940832675726L;
	
    /**
     * Shared with subclasses, which may replace it; every method reads it at call time.
     */
    protected List elements;

	public DelegateList() {
    }

	public DelegateList(List list) {
        elements = list;
    }

	public boolean add(Object o) {

		return elements.add(o);
    }

	/**
	 * The List overloads of addAll, containsAll, removeAll and retainAll are chosen at compile
	 * time for List arguments, and they forward to the same calls as their Collection versions.
	 */
	public boolean addAll(List c) {

		return elements.addAll(c);
    }

	public void clear() {

    	elements.clear();
    }

	public boolean contains(Object o) {

		return elements.contains(o);
    }

	public boolean containsAll(List c) {

		return elements.containsAll(c);
    }

	public boolean isEmpty() {

		return elements.isEmpty();
    }

	public Iterator iterator() {

		return elements.iterator();
    }

	public boolean remove(Object o) {

		return elements.remove(o);
    }

	public boolean removeAll(List c) {

		return elements.removeAll(c);
    }

	public boolean retainAll(List c) {

		return elements.retainAll(c);
    }

	public int size() {

		return elements.size();
    }

	public Object[] toArray() {

		return elements.toArray();
    }

	public Object[] toArray(Object[] a) {

		return elements.toArray(a);
    }

	public void add(int index, Object element) {

		elements.add(index, element);
    }

	public boolean addAll(Collection c) {

		return elements.addAll(c);
    }

	public boolean addAll(int index, Collection c) {

		return elements.addAll(index, c);
    }

	public boolean containsAll(Collection c) {

		return elements.containsAll(c);
    }

	public boolean equals(Object o) {

		return elements.equals(o);
    }

	public Object get(int index) {

		return elements.get(index);
    }

	public int hashCode() {

		return elements.hashCode();
    }

	public int indexOf(Object o) {

		return elements.indexOf(o);
    }

	public int lastIndexOf(Object o) {

		return elements.lastIndexOf(o);
    }

	public ListIterator listIterator() {

		return elements.listIterator();
    }

	public ListIterator listIterator(int index) {

		return elements.listIterator(index);
    }

	public Object remove(int index) {

		return elements.remove(index);
    }

	public boolean removeAll(Collection c) {

		return elements.removeAll(c);
    }

	public boolean retainAll(Collection c) {

		return elements.retainAll(c);
    }

	public Object set(int index, Object element) {

		return elements.set(index, element);
    }

	public List subList(int from, int to) {

		// The view is returned directly, not wrapped in a DelegateList.
		return elements.subList(from, to);
    }



}
