package com.ralnoro.iquery.execution.util;

import com.ralnoro.iquery.IQueryServicesIllegalStateException;
import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A SmartFileBackedList is a List implementation that conditionally pages-out
 * to a FileBackedListInterface implementation. Conditionally, the
 * SmartFileBackedList either delegates directly to its component FileBackedList
 * implementation or to its ArrayList implementation. The SmartFileBackedList
 * will initially delegate to its ArrayList implementation. Its ArrayList
 * implementation will hold elements until the pageOutThreshold is reached or
 * exceeded. In the case the pageOutThreshold is reached or exceeded, the
 * SmartFileBackedList will transfer its elements to its FileBackedList
 * implementation. After the transfer, the SmartFileBackedList will delegate all
 * List method calls to its FileBackedList implementation.
 */
public class SmartFileBackedList<E> implements FileBackedListInterface<E>
{
	/**
	 * The default page-out threshold. This is the number of elements that the
	 * SmartFileBackedList can hold in memory before it pages-out into a
	 * FileBackedList.
	 */
	private static final int DEFAULT_PAGE_OUT_THRESHOLD = 500;

	/* The delegation list, either an ArrayList or a FileBackedList. */
	private List<E> _component = new ArrayList<E>();

	/*
	 * The FileBackedList that becomes the delegation _component once the
	 * pageOutThreshold is reached. NOTE: All non-pagedOut methods should
	 * delegate to _component after the _component is pagedOut, thereby
	 * finalizing this state with assignment of a null value.
	 */
	private FileBackedListInterface<E> _fileBackedList;

	/* Flag denoting SmartFileBackedList's ChunkFile storage mode. */
	private boolean _isPagedOut = false;

	/* Threshold value after which the SmartFileBackedList will page out. */
	private int _pageOutThreshold = DEFAULT_PAGE_OUT_THRESHOLD;

	private static final Logger  _logger = LogManager.getLogger(SmartFileBackedList.class);



	/**
	 * Constructs an instance of <code>SmartFileBackedList</code>.
	 * 
	 * @param fileBackedList
	 *            <code>FileBackedList</code> used when the
	 *            pageOutThreshold is met or exceeded.
	 * @param pageOutThreshold
	 *            The number of elements that the list holds in memory; when
	 *            the page out threshold is met or exceeded all subsequent list
	 *            activity will occur with respect to the encompassed
	 *            _fileBackedList.
	 * @throws IOException
	 */
	public SmartFileBackedList(FileBackedListInterface<E> fileBackedList, int pageOutThreshold) throws IOException
	{
		// The threshold is not checked; 0 or a negative value makes the first add page out, so
		// nothing is held in memory.
		_pageOutThreshold = pageOutThreshold;
		// Unused until page-out, when it receives all elements and replaces the ArrayList. It must
		// be non-null if the threshold can be reached.
		_fileBackedList = fileBackedList;
	}


	/**
	 * Tests if the <code>SmartFileBackedList</code> has been paged out.
	 * 
	 * @return returns true iff the <code>SmartFileBackedList</code> has been
	 *         paged out.
	 */
	public boolean isPagedOut()
	{
		return _isPagedOut;
	}



	public boolean add(E o)
	{
		// The check runs before appending, so memory holds up to the threshold itself. With 500,
		// adds 1 to 500 stay in the ArrayList. Add 501 moves those 500 to the file-backed list,
		// then appends.
		if ( !_isPagedOut && size() >= _pageOutThreshold )
		{
			pageOut();
		}
		return _component.add(o);
	}


	/**
	 * Page out the existing elements into the FileBackedList. We assign the
	 * _fileBackedList as the _component--changing the component's behavior in
	 * such a way that new entries are added to the FileBackedList.
	 */
	private void pageOut()
	{
		if(_logger.isInfoEnabled()){
			_logger.info("Paging out smart file backed list containing "+size()+" elements");		
		}
		// Existing elements are copied first, in order, so the file-backed list continues the same
		// sequence.
		_fileBackedList.addAll(_component);
		_component = _fileBackedList;
		// Page-out happens once: this field is cleared and _isPagedOut never returns to false, so
		// later removals or clear() leave the list file-backed.
		_fileBackedList = null;
		_isPagedOut = true;
	}



	public boolean addAll(Collection<? extends E> c)
	{
		// Unlike add, this pages out when the total merely reaches the threshold. With 500, size
		// 490 plus 10 new elements pages out, and an empty collection at size 500 also does.
		if ( !_isPagedOut && size() + c.size() >= _pageOutThreshold )
		{
			pageOut();
		}
		return _component.addAll(c);
	}



	public void add(int index, E element)
	{
		// Only appends are supported, before and after page-out.
		throw new UnsupportedOperationException(
			IQDataServicesResourceBundle.getStringResource("SmartFileBackedList.nonSequentialAddition.txt"));
	}



	public boolean addAll(int index, Collection<? extends E> c)
	{
		throw new UnsupportedOperationException(
			IQDataServicesResourceBundle.getStringResource("SmartFileBackedList.nonSequentialAddition.txt"));
	}



	public void flush() throws IOException
	{
		// Before page-out this does nothing; the file-backed list passed to the constructor is not
		// flushed.
		if ( _isPagedOut )
		{
			((FileBackedListInterface) _component).flush();
		}
	}



	public void close() throws IOException
	{
		// Before page-out this does nothing, including to the file-backed list passed to the
		// constructor.
		if ( _isPagedOut )
		{
			((FileBackedListInterface) _component).close();
		}
	}



	public ChunkFile<E> getChunkFile() throws IllegalStateException
	{
		if ( !_isPagedOut )
		{
			// The ChunkFile exists only after page-out; the message reports the current size and
			// threshold.
			throw new IQueryServicesIllegalStateException(
				IQDataServicesResourceBundle.getMessageFormatter(
					"SmartFileBackedList.notYetFileBacked.fmt.txt",
					Integer.valueOf(size()),
					Integer.valueOf(_pageOutThreshold)));
		}
		return ((FileBackedListInterface) _component).getChunkFile();
	}



	public String toString()
	{
		return 	"(SmartFileBackedList"+
			" size="+size()+
			", isPagedOut="+_isPagedOut+
			", pageOutThreshold="+_pageOutThreshold+
			")";
	}



	/* *********************************************************************
	 * List interface methods, all delegating to _component.
	 * *********************************************************************
	 */
	public int size()
	{
		return _component.size();
	}



	public boolean isEmpty()
	{
		return _component.isEmpty();
	}



	public boolean contains(Object o)
	{
		return _component.contains(o);
	}



	public Iterator<E> iterator()
	{
		// Iterators, list iterators and sublists come from the current component. One obtained
		// before page-out stays on the old ArrayList and does not see later additions.
		return _component.iterator();
	}



	public Object[] toArray()
	{
		return _component.toArray();
	}



	public <T> T[] toArray(T[] a)
	{
		return _component.toArray(a);
	}



	public boolean remove(Object o)
	{
		return _component.remove(o);
	}



	public boolean containsAll(Collection<?> c)
	{
		return _component.containsAll(c);
	}



	public boolean removeAll(Collection<?> c)
	{
		return _component.removeAll(c);
	}



	public boolean retainAll(Collection<?> c)
	{
		return _component.retainAll(c);
	}



	public void clear()
	{
		_component.clear();
	}



	public E get(int index)
	{
		return _component.get(index);
	}



	public E set(int index, E element)
	{
		return _component.set(index, element);
	}



	public E remove(int index)
	{
		return _component.remove(index);
	}



	public int indexOf(Object o)
	{
		return _component.indexOf(o);
	}



	public int lastIndexOf(Object o)
	{
		return _component.lastIndexOf(o);
	}



	public ListIterator<E> listIterator()
	{
		return _component.listIterator();
	}



	public ListIterator<E> listIterator(int index)
	{
		return _component.listIterator(index);
	}



	public List<E> subList(int fromIndex, int toIndex)
	{
		return _component.subList(fromIndex, toIndex);
	}
}
