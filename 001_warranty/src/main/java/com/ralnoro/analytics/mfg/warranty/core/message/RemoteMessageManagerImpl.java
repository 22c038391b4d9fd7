/*
 * Serves message-manager requests by building a fresh command per call and running it, with no
 * state kept between calls. The fetch methods each run one fetch command and cast its result to
 * List. The update methods replace stored items by running a delete command and then a persist
 * command, in that order. Closing does nothing.
 */
package com.ralnoro.analytics.mfg.warranty.core.message;

import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.UserIdentity;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.message.client.RemoteMessageManagerInterface;

import java.util.List;

/**
 * Implementation class of the remote message manager interface.
 */
public class RemoteMessageManagerImpl implements RemoteMessageManagerInterface {
	private static final long serialVersionUID = 0x4040L;

	public void close(SessionInfo si) {
		// do nothing
	}

	public List getLinks(SessionInfo si) throws WarrantyException {
		FetchLinkItemsCommand command = new FetchLinkItemsCommand(si);
		// The cast holds only if the reader result that postprocess unwraps from the job is a
		// List; any other type throws ClassCastException here.
		List links = (List) command.execute();
		return links;
	}

	public List getNews(SessionInfo si) throws WarrantyException {
		FetchNewsItemsCommand command = new FetchNewsItemsCommand(si);
		List news = (List) command.execute();
		return news;
	}
	
	public List getWarehouseRefreshItems(SessionInfo si) throws WarrantyException {
		FetchWarehouseRefreshItemsCommand command = new FetchWarehouseRefreshItemsCommand(si);
		return (List) command.execute();
	}

	public void updateLinks(SessionInfo si, List links) throws WarrantyException {
		// delete all existing items first
		DeleteLinkItemsCommand command = new DeleteLinkItemsCommand(si);
		// Delete must run before persist, or the new items would be removed too; a persist failure
		// surfaces after the delete has already run.
		command.execute();

		// now save the new links
		PersistLinkItemsCommand saveCommand = new PersistLinkItemsCommand(si, links);
		saveCommand.execute();
	}

	public void updateNews(SessionInfo si, List news) throws WarrantyException {
		// delete all existing items first
		DeleteNewsItemsCommand command = new DeleteNewsItemsCommand(si);
		command.execute();

		// now save the new items
		PersistNewsItemsCommand saveCommand = new PersistNewsItemsCommand(si, news);
		saveCommand.execute();
	}

	/**
	 * Read straight from the session, with no command or database access.
	 */
	public UserIdentity getUserIdentity(SessionInfo si) {
		return si.getUserIdentity();
	}
}
