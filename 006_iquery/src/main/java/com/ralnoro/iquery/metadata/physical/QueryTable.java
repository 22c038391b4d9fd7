/*
 * Describes a table whose rows come from query text. Besides the Table members it holds what a run
 * needs: computational locale, output server and schema, libraries, session context, metadata
 * service and query connector. The text is set as a plain string, getFullQueryText can add libname
 * statements, and prepare, with or without in-memory columns, can fail with execution, generation
 * or metadata errors.
 */
package com.ralnoro.iquery.metadata.physical;

import com.ralnoro.iquery.dataretrieval.QueryConnector;
import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceInterface;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.physical.inmemory.InMemoryColumn;
import com.ralnoro.services.session.SessionContextInterface;

import java.util.List;
import java.util.Locale;

/**
 * A table defined by a query.
 */
public interface QueryTable extends Table
{
	Locale getComputationalLocale();

	void setComputationalLocale(Locale computationalLocale);

	String getOutputSchemaName();

	void setOutputSchemaName(String outputSchemaName);

	SASWorkspaceServer getOutputServer();

	void setOutputServer(SASWorkspaceServer outputServer);

	List<SASLibrary> getLibraries();

	/**
	 * Accepts a list of any SASLibrary subtype, while getLibraries returns List<SASLibrary>.
	 */
	void setLibraries(List<? extends SASLibrary> libraries);

	boolean isComplexQuery();

	void setComplexQuery(boolean complexQuery);

	String getQueryText();

	String getFullQueryText(boolean includeLibnames, boolean prepareFlag) throws MetadataException;

	void setQueryText(String queryText);

	SessionContextInterface getSessionContext();

	void setSessionContext(SessionContextInterface session);

	IntelligentQueryMetadataServiceInterface getService();

	void setService(IntelligentQueryMetadataServiceInterface service);

	void prepare() throws ExecutionException, GenerationException, MetadataException;

	/**
	 * Takes a list of any InMemoryColumn subtype; unlike the no-argument prepare, its declared
	 * exceptions are listed metadata first.
	 */
	void prepare(List<? extends InMemoryColumn> columns) throws MetadataException, ExecutionException, GenerationException;

	void setQueryConnector(QueryConnector queryConnector);

	QueryConnector getQueryConnector();
}
