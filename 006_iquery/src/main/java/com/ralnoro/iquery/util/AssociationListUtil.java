package com.ralnoro.iquery.util;

import com.ralnoro.metadata.remote.AssociationList;
import com.ralnoro.metadata.remote.CMetadata;
import com.ralnoro.metadata.remote.MdException;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;

public class AssociationListUtil
{

	/**
	 * Returns a snapshot copy of the association list.
	 * Copying is retried while the list throws ConcurrentModificationException.
	 */
	public static List<Object> get(final AssociationList acList)
	{
		// If the list changes while toArray runs, it throws ConcurrentModificationException.
		// RedoAction hands that back to RetryUtil so the copy is attempted again.
		RetryUtil.Actor<Object[]> actor = new RetryUtil.Actor<Object[]>()
			{
				public Object[] action() throws RetryUtil.RedoAction
				{
					try
					{
						return acList.toArray();
					}
					catch (ConcurrentModificationException e)
					{
						throw new RetryUtil.RedoAction(e);
					}
				}
			};
		Object[] array;
		try
		{
			array = RetryUtil.tryAction(actor);
		}
		catch (RetryUtil.ActionFailed e)
		{
			// When retrying gives up, the failure comes out unchecked, carrying the original
			// cause.
			throw new IllegalStateException(e.getCause());
		}

		ArrayList<Object> acListSnapshot = new ArrayList<Object>(array.length);
		for (Object o : array)
		{
			acListSnapshot.add(o);
		}
		return acListSnapshot;
	}

	/**
	 * Returns a snapshot copy of the association list,
	 * filtered by a subtype.
	 */
	public static <T> List<T> filteredSnapshot(final AssociationList acList, Class<T> type)
	{
		RetryUtil.Actor<Object[]> actor = new RetryUtil.Actor<Object[]>()
			{
				public Object[] action() throws RetryUtil.RedoAction
				{
					try
					{
						return acList.toArray();
					}
					catch (ConcurrentModificationException e)
					{
						throw new RetryUtil.RedoAction(e);
					}
				}
			};
		Object[] array;
		try
		{
			array = RetryUtil.tryAction(actor);
		}
		catch (RetryUtil.ActionFailed e)
		{
			throw new IllegalStateException(e.getCause());
		}

		ArrayList<T> acListSnapshot = new ArrayList<T>(array.length);
		for (Object o : array)
		{
			// Nulls and elements not of the given type are dropped. With Object.class, only nulls
			// are removed.
			if (o != null && type.isAssignableFrom(o.getClass()))
			{
				T obj = type.cast(o);
				acListSnapshot.add(obj);
			}
		}
		return acListSnapshot;
	}

	
	/**
	 * Set the contents of the association list to the provided contents.
	 * @param asList
	 * @param sources
	 */
	public static void set(AssociationList asList, List<?> sources) throws RemoteException, MdException
	{
		asList.clear();
		asList.addAll(sources);
		// Changes reach the parent only through updateMetadataAll. A list without a parent changes
		// in memory only.
		if (asList.getParent() != null) asList.getParent().updateMetadataAll();
	}

	/**
	 * Returns a modifiable copy of the provided Association List.
	 */
	public static AssociationList copy(CMetadata newParent,  AssociationList oldAsList) throws RemoteException, MdException
	{

		// Filtering by Object.class leaves out null entries, so the copy never holds nulls.
		List<Object> objects = filteredSnapshot(oldAsList, Object.class);

		AssociationList newList = new AssociationList(oldAsList.getAssociationType(), oldAsList.getAssociationName(),
				oldAsList.getIsPredAssoc(), oldAsList.getProperties(), newParent);
		newList.addAll(objects);
		if (newList.getParent() != null) newList.getParent().updateMetadataAll();
		return newList;
	}

	/**
	 * Tries to set the state of a modified list back to unchanged,
	 * and updates the parent so the change persists.
	 * @param asList
	 */
	public static void setStateUnchanged(AssociationList asList) throws RemoteException, MdException
	{
		// Only state 1 is reset to 0. Any other state is left as it is, and the parent is not
		// updated.
		if(asList.getState() == 1)
		{
			asList.setState(0);
			if (asList.getParent() != null) asList.getParent().updateMetadataAll();
		}
	}
	
	/**
	 * Adds the provided object to the association list, and makes sure the new state persists.
	 * @param asList
	 * @param object
	 */
	public static boolean add(AssociationList asList, Object object) throws RemoteException, MdException
	{
		boolean added = asList.add(object);
		// The parent is updated only when the list actually changed. The same applies in remove.
		if (added && asList.getParent() != null) asList.getParent().updateMetadataAll();
		return added;
	}
	

	/**
	 * Removes the provided object from the association list, and makes sure the new state persists.
	 * @param asList
	 * @param object
	 */
	public static boolean remove(AssociationList asList, Object object) throws RemoteException, MdException
	{
		boolean deleted = asList.remove(object);
		if (deleted && asList.getParent() != null) asList.getParent().updateMetadataAll();
		return deleted;
	}

	/**
	 * Clears out the association list.  Is smart enough to keep the changes persistant.
	 * @param asList
	 */
	public static void clear(AssociationList asList) throws RemoteException, MdException
	{
		asList.clear();
		if (asList.getParent() != null) asList.getParent().updateMetadataAll();
	}
	

	/**
	 * Convenience method to test if an object is a AssociationList and then get a copy
	 * @param mayBeAssociationList
	 * @return if the object is an association list then the copy of the object; otherwise it gets passed back unchanged.
	 */
	public static List getCopyIfASL(List mayBeAssociationList)
	{
		List inputList;
		if(mayBeAssociationList instanceof AssociationList)
		{
			// An AssociationList comes back as a new list without nulls. Any other list, including
			// null, is returned as the same instance.
			inputList = AssociationListUtil.filteredSnapshot((AssociationList)mayBeAssociationList, Object.class);
		}
		else
		{
			inputList = mayBeAssociationList;
		}
		return inputList;
	}
}
