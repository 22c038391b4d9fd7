package com.ralnoro.iquery.execution.util;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.util.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * This class implements a list that will store
 * its contents in memory until a certain threshold
 * is reached. Once this threshold is reached, the
 * contents of this list will be stored like a
 * {@link DefaultFileBackedList}.
 */
public class SmartFileBackedList implements FileBackedListInterface {

    /**
     * This value specifies the default value for the number
     * of elements in the list which is allowed before
     * it is converted into a {@link DefaultFileBackedList}.
     */
    private static final int DEFAULT_PAGE_OUT_THRESHOLD = 500;

    /**
     * The actual <code>java.util.List</code> which this list delegates to.
     * Memory-based until paged out, the file-backed list afterwards.
     */
    private List _component = new ArrayList();

    /**
     * The file-backed list which receives the contents once the
     * threshold is hit.
     */
    private FileBackedListInterface _fileBackedList;

    /**
     * This boolean specifies whether or not this smart list has already
     * hit the threshold and if its content is stored with a file-backed list.
     */
    private boolean _isPagedOut = false;

    /**
     * This int specifies the threshold at which the file-backed-list will page
     * itself out.
     */
    private int _pageOutThreshold = DEFAULT_PAGE_OUT_THRESHOLD;

    public SmartFileBackedList(FileBackedListInterface fileBackedList, int pageOutThreshold) throws IOException {
        _pageOutThreshold = pageOutThreshold;
        _fileBackedList = fileBackedList;
    }

    public boolean isPagedOut() {
        return _isPagedOut;
    }

    /**
     * The check runs before the element is added. With a threshold of 500, the 500th element still
     * goes into memory and the 501st add pages out first, so the in-memory list never holds more
     * than the threshold. A threshold of 0 pages out on the very first add.
     */
    public boolean add(Object arg0) {
        // if not yet paged out and the threshold is already reached, page out
        if (!_isPagedOut && size() >= _pageOutThreshold) {
            pageOut();
        }

        return _component.add(arg0);
    }

    /**
     * The elements are copied into the file-backed list before the swap so none are lost.
     * Afterwards every call goes to that list. The field is nulled and the flag set so that
     * page-out happens at most once per instance.
     */
    private void pageOut() {
        if (Logger.isInfoEnabled(this)) {
            Logger.info("Paging out smart file backed list containing " + size() + " elements",
                    this.getClass());
        }
        // page out to the file (add the current elements to it)
        _fileBackedList.addAll(_component);

        // swap out the components
        _component = _fileBackedList;
        _fileBackedList = null;
        _isPagedOut = true;
    }

    /**
     * Unlike add, this pages out when the combined size reaches the threshold. With 400 held, a
     * threshold of 500 and 100 new elements, the list pages out before adding. An empty collection
     * still pages out if the list is already at the threshold.
     */
    public boolean addAll(Collection arg0) {
        // if not yet paged out and adding the new collection reaches the threshold, page out
        if (!_isPagedOut && size() + arg0.size() >= _pageOutThreshold) {
            pageOut();
        }

        return _component.addAll(arg0);
    }

    /**
     * Positional inserts are always rejected, whether in memory or paged out.
     */
    public void add(int arg0, Object arg1) {

        throw new UnsupportedOperationException(
                IQDataServicesResourceBundle.getStringResource("SmartFileBackedList.nonSequentialAddition.txt"));
    }

    public boolean addAll(int arg0, Collection arg1) {

        throw new UnsupportedOperationException(
                IQDataServicesResourceBundle.getStringResource("SmartFileBackedList.nonSequentialAddition.txt"));
    }

    /**
     * Before page-out there is no chunk file, so the in-memory contents are not written anywhere
     * by this call.
     */
    public void flush() throws IOException {
        // only do something if the list is paged out, there is no write chunk
        // file otherwise
        if (_isPagedOut) {
            ((FileBackedListInterface) _component).flush();
        }
    }

    public void close() throws IOException {
        // only do something if the list is paged out, there is no write chunk
        // file otherwise
        if (_isPagedOut) {
            ((FileBackedListInterface) _component).close();
        }
    }

    /**
     * Callers must wait for page-out. Before it, the exception message carries the current size
     * and the threshold.
     */
    public ChunkFile getChunkFile() throws IllegalStateException {
        // return the file if the list is paged out, otherwise throw an exception
        if (_isPagedOut) {
            return ((FileBackedListInterface) _component).getChunkFile();
        }
        else {
            throw new IllegalStateException(IQDataServicesResourceBundle.getMessageString(
                    "SmartFileBackedList.notYetFileBacked.fmt.txt", new Object[]{new Integer(size()), new Integer(_pageOutThreshold)}));
        }
    }

    public String toString() {
        return ("(SmartFileBackedList size=" + size() + ", isPagedOut=" +
                _isPagedOut + ", pageOutThreshold=" + _pageOutThreshold + ")");
    }

    // Delegate to the internal component list

    public int size() {
        // Every delegate goes to whichever list is current. Removing or clearing elements never
        // brings the contents back into memory, because the paged-out flag is only ever set to
        // true.
        return _component.size();
    }

    public boolean isEmpty() {
        return _component.isEmpty();
    }

    public boolean contains(Object arg0) {
        return _component.contains(arg0);
    }

    public Iterator iterator() {
        return _component.iterator();
    }

    public Object[] toArray() {
        return _component.toArray();
    }

    public Object[] toArray(Object[] arg0) {
        return _component.toArray(arg0);
    }

    public boolean remove(Object arg0) {
        return _component.remove(arg0);
    }

    public boolean containsAll(Collection arg0) {
        return _component.containsAll(arg0);
    }

    public boolean removeAll(Collection arg0) {
        return _component.removeAll(arg0);
    }

    public boolean retainAll(Collection arg0) {
        return _component.retainAll(arg0);
    }

    public void clear() {
        _component.clear();
    }

    public Object get(int arg0) {
        return _component.get(arg0);
    }

    public Object set(int arg0, Object arg1) {
        return _component.set(arg0, arg1);
    }

    public Object remove(int arg0) {
        return _component.remove(arg0);
    }

    public int indexOf(Object arg0) {
        return _component.indexOf(arg0);
    }

    public int lastIndexOf(Object arg0) {
        return _component.lastIndexOf(arg0);
    }

    public ListIterator listIterator() {
        return _component.listIterator();
    }

    public ListIterator listIterator(int arg0) {
        return _component.listIterator(arg0);
    }

    public List subList(int arg0, int arg1) {
        return _component.subList(arg0, arg1);
    }
}
