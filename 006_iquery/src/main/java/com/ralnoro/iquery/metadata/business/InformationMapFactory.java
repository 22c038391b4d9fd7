package com.ralnoro.iquery.metadata.business;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;
import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceInterface;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.impl.InformationMapImpl2;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;
import com.ralnoro.iquery.util.LocaleUtilities;
import com.ralnoro.iquery.util.Preconditions;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.services.information.metadata.MetadataInterface;
import com.ralnoro.services.information.metadata.PathUrl;
import com.ralnoro.services.session.SessionContextInterface;

import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;

/**
 * Factory for creating Information Maps.
 *
 */
@SASScope("ALL")
@SubjectToChange
public class InformationMapFactory
{
   private static final Logger _logger = LogManager.getLogger(InformationMapFactory.class);
   /** SAS Business Metadata Logger */
   private static final Logger _mdLogger = LogManager.getLogger("com.ralnoro.iquery.metadata.business");
	
    /**
     * One instance is created when the class loads. The private constructor makes getInstance the
     * only way to obtain a factory.
     */
    private static InformationMapFactory instance = new InformationMapFactory();
	
    private InformationMapFactory()
    {
    }

    /**
     * Gets an InformationMapFactory interface
     * @return the InformationMapFactory interface
     */
    public static InformationMapFactory getInstance()
    {
        return instance;
    }

    /**
     * Reads a new Information Map from an XML element.
     * 
     * @param   session - a valid SessionContext object
     * @param   service - an IntelligentQueryMetadataServiceInterface
     * @param   xmlElement - the XML element holding the map definition
     * @param   repositoryName - name of the repository 
     * @return  InformationMap
     */
    @SASScope
    public InformationMap newInformationMap(SessionContextInterface session, IntelligentQueryMetadataServiceInterface service, Element xmlElement, String repositoryName) throws MetadataException {
        // The repository name is not passed on. Each call hands readInNewMap its own new empty
        // HashMap, so nothing in it is shared between reads.
        InformationMapImpl2 outMap = InformationMapImpl2.readInNewMap(xmlElement, new HashMap(), service, session);
        return outMap;
    }
    
    
    /**
     * Will create a new <code>InformationMap</code> using the user's current
     * locale as the <em>computational locale</em>, as reported by {@link
     * com.ralnoro.services.locale.LocaleInterface}. This locale may not reflect
     * the locales of the data, so care must be taken when working with the
     * locale-dependent View items created or imported.
     *
     * @param session
     *     The standard connection context
     * @param service
     *     An instance of the {@link com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceInterface}
     *
     * @return The new <code>InformationMap</code> instance
     *
     * @throws IllegalArgumentException
     *     If either <code>session</code> or <code>service</code> are
     *     <code>null</code>.
     *
     * @throws MetadataException
     *     If a problem occurs while the map is created.
     */
    @SASScope
    public InformationMap newInformationMap(SessionContextInterface session, IntelligentQueryMetadataServiceInterface service) throws MetadataException
    {
	// The null checks for session and service happen in the overload called next, after the locale
	// has been looked up from the session.
	Locale locale = LocaleUtilities.getDefaultComputationalLocale(session);
	return newInformationMap(session, service, locale);
    }


    /**
     * Create a new <code>InformationMap</code> <em>without</em> an existing
     * repository reference.
     *
     * @param   session
     *     The standard connection context
     * @param   service
     *     An instance of the {@link com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceInterface}
     * @param   locale
     *     The desired <em>computational </em> locale for all View items created or  imported
     *     into the new <code>InformationMap</code>
     *
     * @return  The new <code>InformationMap</code> instance
     *
     * @throws  IllegalArgumentException
     *     If any of the arguments are <code>null</code>.
     *
     * @throws  MetadataException
     *     If a problem occurs while the map is created.
     */
    @SASScope
    public InformationMap newInformationMap(SessionContextInterface session,
                                            IntelligentQueryMetadataServiceInterface service,
                                            Locale locale)
        throws MetadataException
    {
		// All three arguments are checked before any logging or creation, so nothing is built when
		// one of them is null.
		Preconditions.ensureNonNull(session, "session");
		Preconditions.ensureNonNull(service, "service");
		Preconditions.ensureNonNull(locale, "locale");

		// The guard keeps the session string from being built when debug logging is off.
		if(_logger.isDebugEnabled())
			_logger.debug(">> newInformationMap(session): " + IQModelImplUtilities.toString(session));		
		
		// This is logged at info level on every call, whatever the debug setting.
		_logger.info("API: newInformationMap(session)");

		InformationMap outMap = InformationMapImpl2.newInformationMap(service, session, locale);

		if(_logger.isDebugEnabled())
			_logger.debug("<< newInformationMap: " + IQModelImplUtilities.toString(outMap));		

		return outMap;
    }
    
    
    
    

    /**
     * Create a new <code>InformationMap</code> instance using the internal PATH of
     * a previously existing Information Map.<br>
     * For more details see {@link #newInformationMap(SessionContextInterface, IntelligentQueryMetadataServiceInterface, BriefInformationMap)}
     * 
     * @param session
     *     The standard connection context
     * @param service
     *     An instance of the {@link com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceInterface}
     * @param pathToMap
     *     The internal path to the Information Map. If the path points to an
     *     object that is not an Information Map, then a
     *     <code>MetadataException</code> will be thrown.
     *
     * @return The new <code>InformationMap</code> instance.
     *         This will be null if the path does not match any object.
     *
     * @throws MetadataException
     *     If a problem occurs while the map is read from the repository
     */
    public InformationMap newInformationMap(SessionContextInterface session,
                                               IntelligentQueryMetadataServiceInterface service,
                                               PathUrl pathToMap)
		throws MetadataException
    {
		if(_mdLogger.isInfoEnabled())
			_logger.info("API: newInformationMap(session, pathToMap)");
		
		// This stays null when no object exists at the path, so that case returns null instead of
		// throwing.
		InformationMap outMap = null;

		// first retrieve the MetadataInterface object associated with the URL
		MetadataInterface metadataObject = service.getMetadataInterface(session, pathToMap);
		if(metadataObject != null){
			// An object that exists but is not a BriefInformationMap is rejected with a
			// MetadataException naming the absolute path.
			if ( !(metadataObject instanceof BriefInformationMap) ) {// only process 'Information Map' objects
				MessageFormatter errorMsg = IQModelImplUtilities.getMessageFormatter("IntelligentQueryMetadataService.InvalidPathUrl.fmt.txt", pathToMap.getAbsolutePath());
				throw new MetadataException(errorMsg);
			}
			BriefInformationMap briefMap = (BriefInformationMap) metadataObject;
			outMap = newInformationMap(session, service, briefMap);
			
		}
		
		if(_mdLogger.isDebugEnabled())
					_logger.debug("<< newInformationMap: " + IQModelImplUtilities.toString(outMap));		

		
		return outMap;
    }

    /**
     * Create a new <code>InformationMap</code> instance using a
     * {@link BriefInformationMap}
     * 
     * @param session
     *     The standard connection context
     * @param service
     *     An instance of the {@link com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceInterface}
     * @param briefMap
     *     the Information Map
     * @return The new <code>InformationMap</code> instance
     * 
     * @throws IllegalArgumentException
     *     If <code>session</code>, <code>service</code>, or <code>briefMap</code> is
     *     <code>null</code>.
     * @throws MetadataException
     *     If a problem occurs while the map is read from the repository
     */
    public InformationMap newInformationMap(SessionContextInterface session,
                                            IntelligentQueryMetadataServiceInterface service,
                                            BriefInformationMap briefMap) throws MetadataException
    {
    	// This passes null settings and unwraps Results, so the data source table modifications
    	// are dropped and only the map is returned.
    	return newInformationMap(session, service, briefMap, null).getMap();
    }
    
    
    /**
     * Reads an Information Map from the repository.
     * 
     * @param session
     *     The standard connection context
     * @param service
     *     An instance of the {@link com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceInterface}
     * @param briefMap
     *     The Information Map to read.
     * @param settings
     *     The factory settings; not consulted by this implementation.
     * @return <ul>
     *     <li>The <code>InformationMap</code> instance, and
     *     <li>the modifications found in the map's data source tables while reading.
     *     </ul>
     *
     * @throws IllegalArgumentException
     *     If <code>session</code>, <code>service</code>, or <code>briefMap</code> is
     *     <code>null</code>.
     * @throws MetadataException
     *     If a problem occurs while the map is read from the repository
     */
    @SASScope
	public Results newInformationMap(
			SessionContextInterface session,
			IntelligentQueryMetadataServiceInterface service,
			BriefInformationMap briefMap, FactorySettings settings)
			throws MetadataException {
		Preconditions.ensureNonNull(session, "session");
		Preconditions.ensureNonNull(service, "service");
		Preconditions.ensureNonNull(briefMap, "briefMap");
		// The settings argument is never read here; every read uses only briefMap, service and
		// session.
		return InformationMapImpl2.readInNewMap(briefMap, service, session);
	}
    
	
	
	/**
     * Creates a settings object holding the default values.
     * 
     * @return the new settings object
     */
    @SASScope
	public FactorySettings newFactorySettings() {
		// Each call returns a new object, so changing one caller's settings never affects another
		// caller.
		return new Settings();
	}

	/**
     * Control object for the InformationMapFactory. The .TYPE is used to identify
     * which attribute is being set.
     */
	@SASScope
	public interface FactorySettings {
		/**
		 * These are the keys for the boolean settings held by the Settings implementation.
		 */
		enum TYPE {
			ResolveExternalResources,
			LoadAllResourceAttributes,
			LoadExternalResourcesOnly
		};
    }
	
	/**
     * This is the settings object returned from newFactorySettings. This
     * holds 3 boolean attributes.<br>
     * <br>
     * <b>Settings</b><br>
     * <i>LoadExternalResourcesOnly</i> - defaults to false.<br>
     * <i>ResolveExternalResources</i> - defaults true.<br>
     * <i>LoadAllResourceAttributes</i> - defaults false.
     */
	private class Settings implements FactorySettings {
		/**
		 * The constructor gives every TYPE constant a value, so getValue always finds an entry for
		 * the three keys.
		 */
		private HashMap<TYPE, Boolean> settings = new HashMap<TYPE, Boolean>(3);

		Settings() {
			settings.put(TYPE.ResolveExternalResources, Boolean.TRUE);
			settings.put(TYPE.LoadExternalResourcesOnly, Boolean.FALSE);
			settings.put(TYPE.LoadAllResourceAttributes, Boolean.FALSE);
		}

		/**
		 * The primitive is boxed into the map and replaces the previous value for that key.
		 */
		public void setValue(TYPE setting, boolean value) {
			settings.put(setting, value);
		}

		public boolean getValue(TYPE setting) {
			// This unboxes the stored value. It relies on the constructor having filled every key.
			return settings.get(setting).booleanValue();
		}

	}
	
	/**
	 * This pairs the map that was read with the modifications found in its data source tables.
	 */
	@SASScope
	public interface Results {
		InformationMap getMap();
		Collection<DataSourceTable.ReadModification> getDataSourceTableMods();
   }

}
