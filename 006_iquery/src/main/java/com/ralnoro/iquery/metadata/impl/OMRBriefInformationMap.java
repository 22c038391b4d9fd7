/*
 * Wraps a repository Transformation as a lightweight information-map metadata object, deriving its
 * type and its relational or OLAP structure from the transformation's public type. copyTo and
 * delete carry the transformation's stored source text with them: copyTo gives the copy its own
 * text store and the same transformation sources, and delete removes the text entity after the
 * base object. Usage-version checks guard copy and delete, and upgradeFromPreviousVersion re-saves
 * older maps through a full information map. The localization methods share a lazily built full
 * map, and endLocalization saves and disposes it.
 */
package com.ralnoro.iquery.metadata.impl;

import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceFactory;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.StructureOfData;
import com.ralnoro.iquery.metadata.business.BriefInformationMap;
import com.ralnoro.iquery.metadata.business.InformationMap;
import com.ralnoro.iquery.metadata.business.InformationMapFactory;
import com.ralnoro.iquery.metadata.business.impl.IQUsageVersions;
import com.ralnoro.iquery.metadata.business.impl.InformationMapImpl2;
import com.ralnoro.iquery.util.AssociationListUtil;
import com.ralnoro.metadata.remote.AssociationList;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.Text;
import com.ralnoro.metadata.remote.TextStore;
import com.ralnoro.metadata.remote.Transformation;
import com.ralnoro.metadata.remote.impl.TransformationImpl;
import com.ralnoro.metadata.remote.impl.TransformationImpl_Stub;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.OMIRepositoryInterface;
import com.ralnoro.services.information.RepositoryInterface;
import com.ralnoro.services.information.VersionIncompatibleException;
import com.ralnoro.services.information.metadata.FolderInterface;
import com.ralnoro.services.information.metadata.FolderUtil;
import com.ralnoro.services.information.metadata.Metadata;
import com.ralnoro.services.information.metadata.MetadataInterface;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.storage.editableproperties.MultiLocaleProperties;
import com.ralnoro.storage.editableproperties.PropertyList;
import com.ralnoro.storage.editableproperties.PropertyMap;
import com.ralnoro.storage.editableproperties.UnexpectedLocalizationException;
import com.ralnoro.util.UsageVersion;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class OMRBriefInformationMap extends Metadata implements BriefInformationMap, MultiLocaleProperties
{
	private static final long serialVersionUID = 1L;

	public static final UsageVersion OLDEST_VERSION = IQUsageVersions.VERSION_ZERO;
	public static final UsageVersion CURRENT_VERSION = IQUsageVersions.CURRENT_VERSION;

	/**
	 * Null only after the no-argument constructor; getType then reports plain "InformationMap" and
	 * delete falls back to the base delete alone.
	 */
	private Transformation _transform;
	/**
	 * Full information map built on demand by initializeInformationMap and shared by every
	 * localization method until endLocalization disposes it and sets it back to null.
	 */
	private InformationMapImpl2 _infoMap;
	/**
	 * True between beginLocalization and endLocalization; while true, setLocalizableProperties
	 * holds changes in _infoMap instead of saving each one at once.
	 */
	private boolean _isLocalizationActive = false;

	private static final Logger _logger = LogManager
			.getLogger(OMRBriefInformationMap.class);

	public OMRBriefInformationMap() throws RemoteException
	{
		super();
	}

	public OMRBriefInformationMap(Transformation transform)
	throws RemoteException
	{
		super(transform);
		_transform = transform;
		// Declares the range of usage versions this class accepts; copyTo and delete call
		// isCompatible before they change anything.
		setCompatibility(OLDEST_VERSION, CURRENT_VERSION);
	}

	public OMRBriefInformationMap(TransformationImpl transform)
	throws RemoteException
	{
		super(transform);
		_transform = transform;
		setCompatibility(OLDEST_VERSION, CURRENT_VERSION);
	}

	public OMRBriefInformationMap(TransformationImpl_Stub transform)
	throws RemoteException
	{
		super(transform);
		_transform = transform;
		setCompatibility(OLDEST_VERSION, CURRENT_VERSION);
	}

	public MetadataInterface copyTo(FolderInterface folder, String name)
	throws ServiceException, RemoteException
	{
		checkPulse(true);
		// The version check comes before the base copy, so a map saved by newer software is never
		// copied.
		if (!isCompatible())
			versionNotCompatible();
		MetadataInterface mi = super.copyTo(folder, name);
		// The base copy must yield this same class, because the copy's _transform field is read
		// directly below; any other result, including null, is reported by its class name.
		if (!(mi instanceof OMRBriefInformationMap))
		{
			Object[] args =
			{ (mi == null) ? "null" : mi.getClass().getName() };
			String msg = IQMetadataResourceBundle.getMessageString(
					"OMRBriefInformationMap.CopiedObjectIsWrongType.fmt.txt",
					args);
			throw new ServiceException(msg);
		}
		OMRBriefInformationMap newBriefInfoMap = (OMRBriefInformationMap) mi;
		Transformation toTransform = newBriefInfoMap._transform;

		try
		{
			Transformation fromTransform = this._transform;
			// Only TextStore entries of the source-code association are kept, and only the first
			// is copied: its text goes into a new TextStore created in the copy's repository under
			// the copy's name, so the copy gets its own text entity.
			List<TextStore> associationList =
				AssociationListUtil.filteredSnapshot(
						fromTransform.getSourceCodes(true), TextStore.class);
			if (associationList.size() > 0)
			{
				TextStore fromTextStore = associationList.get(0);
				RepositoryInterface repos = newBriefInfoMap.getRepository();
				MetadataInterface smartObject = repos.newMetadata(null, name,
				"TextStore");

				TextStore toTextStore = (TextStore) smartObject
				.getRepositoryEntity();
				toTextStore.setStoredText(fromTextStore.getStoredText());
				toTransform.setSourceCode(toTextStore);
			}
			// The sources are handed over as the association list read from this transformation,
			// without creating new source objects.
			AssociationList transformationSources = fromTransform
			.getTransformationSources(true);
			toTransform.setTransformationSources(transformationSources);
		}
		catch (MdException e)
		{
			_logger.error("", e);
			throw new ServiceException(e, null);
		}
		return newBriefInfoMap;
	}

	/**
	 * Produce a VersionIncompatibleException with a message indicating that this
	 * map was saved with programs at a higher version level than the version
	 * that is in use now.
	 *
	 * @throws VersionIncompatibleException
	 */
	private void versionNotCompatible() throws VersionIncompatibleException
	{
		// Starts empty so the message can still be built when the remote name lookup fails.
		String name = "";
		try
		{
			name = getName();
		}
		catch (RemoteException e)
		{
			// ignore
		}
		if (_logger.isDebugEnabled())
		{
			UsageVersion version = null;
			try
			{
				version = getUsageVersion();
			}
			catch (RemoteException e)
			{
				// ignore
			}
			_logger.debug("Tried to operate on map named " + name
					+ " but failed because it is version " + version + " and"
					+ " tried using it with software that recognizes version "
					+ CURRENT_VERSION);
		}
		String msg = IQMetadataResourceBundle.getMessageString(
		"OMRBriefInformationMap.SavedWithMoreRecentSoftware.fmt.txt", name);
		throw new VersionIncompatibleException(msg);
	}

	public String getType() throws RemoteException
	{
		checkPulse(true);
		String outType;
		// Example: a public type of "InformationMap.OLAP" yields "InformationMap.OLAP"; any other
		// public type, null included, yields "InformationMap.Relational".
		if (_transform == null)
		{
			outType = "InformationMap";
		}
		else if (isOLAP())
		{
			outType = "InformationMap.OLAP";
		}
		else
		{
			outType = "InformationMap.Relational";
		}
		return outType;
	}

	public void delete() throws ServiceException, RemoteException
	{
		checkPulse(true);

		if (!isCompatible())
			versionNotCompatible();

		if (_transform == null)
		{
			super.delete();
		}
		else
		{
			try
			{
				// The source text and the repository are captured before the base delete, and the
				// text entity is removed afterwards in a separate call; with no source text that
				// call gets an empty list.
				List omrObjectsToDelete = new ArrayList();
				Text text = _transform.getSourceCode();

				if (text != null)
					omrObjectsToDelete.add(text);

				OMIRepositoryInterface repos = (OMIRepositoryInterface) getRepository();

				super.delete();

				repos.deleteEntities(omrObjectsToDelete);
			}
			catch (MdException e)
			{
				throw new ServiceException(e, null);
			}
		}
	}

	public void superDelete() throws ServiceException, RemoteException
	{
	}

	public StructureOfData getStructure() throws ServiceException,
	RemoteException
	{
		checkPulse(true);
		// Exactly one of the two flags is set, both taken from the same isOLAP result.
		boolean olap = isOLAP();
		StructureOfData structure = new StructureOfData();
		structure.setIsRelational(!olap);
		structure.setIsOLAP(olap);
		return structure;
	}

	private boolean isOLAP() throws RemoteException
	{
		String publicType = _transform.getPublicType();
		return "InformationMap.OLAP".equals(publicType);
	}

	public void upgradeFromPreviousVersion() throws ServiceException,
	RemoteException
	{
		UsageVersion usageVersion = getUsageVersion();
		// Only maps whose usage version is below INFOMAP_UPGRADE_VERSION are re-saved; at or above
		// it the method does nothing.
		if (usageVersion.compareTo(IQUsageVersions.INFOMAP_UPGRADE_VERSION) < 0)
		{
			try
			{
				SessionContextInterface session = _repository.getUserContext()
				.getSessionContext();
				InformationMap map = InformationMapFactory.getInstance()
				.newInformationMap(session,
						IntelligentQueryMetadataServiceFactory.newService(),
						this);
				// Both options allow the save to raise the stored version, which the upgrade
				// needs.
				Map saveOptions = new HashMap(3);
				saveOptions.put("AllowMajorVersionIncrease", "true");
				saveOptions.put("AllowMinorVersionIncrease", "true");
				FolderInterface OwningFolder = null;
				// A failure to find the parent is only logged at debug level; the null folder then
				// leads to the shared data folder below.
				try
				{
					OwningFolder = this.getParent();
				}
				catch (ServiceException e)
				{
					if (_logger.isDebugEnabled())
						_logger.debug("Problem getting parent folder for map "
								+ map.getLabel()
								+ " during upgrade from version " + usageVersion);
				}
				catch (RemoteException e)
				{
					if (_logger.isDebugEnabled())
						_logger.debug("Problem getting parent folder for map "
								+ map.getLabel()
								+ " during upgrade from version " + usageVersion);
				}

				// Without a known parent the map is saved into the shared data folder, and its
				// name is checked against that folder first.
				if (OwningFolder == null)
				{
					OwningFolder = FolderUtil.makeSharedDataFolder(this);
					// The containing folder has been unavailable,
					// so validate it.
					this.validateNameAndFolder(OwningFolder);
				}
				map.save(OwningFolder, "Version upgrade", saveOptions);
			}
			catch (MetadataException e)
			{
				throw new ServiceException(e);
			}
		}
	}

	public FolderInterface getOwningFolder() throws ServiceException,
	RemoteException
	{
		checkPulse(true);

		FolderInterface folder = null;
		Transformation t = (Transformation) getRepositoryEntity();
		try
		{
			// Errors reading the transformation's trees surface as ServiceException before the
			// parent folders are looked at.
			t.getTrees(true);
		}
		catch (MdException e)
		{
			throw new ServiceException(e);
		}

		List parentFolders = this.getParents();
		this.getContainer();
		// Exactly one parent folder is required; with, say, two parents the message carries "2",
		// and with none it carries "0".
		if (parentFolders.size() == 1)
		{
			folder = (FolderInterface) parentFolders.get(0);
		}
		else
		{
			String reasonMsg = IQMetadataResourceBundle
			.getMessageString(
					"InformationMapImpl2.NotExactlyOneFolderContainingMap.fmt.txt",
					Integer.toString(parentFolders.size()));
			throw new ServiceException(reasonMsg);
		}
		return folder;
	}

	/**
	 * Builds the full map at most once; later calls reuse it until endLocalization clears it.
	 * Remote and metadata failures are rethrown as the unchecked UnexpectedLocalizationException.
	 */
	private void initializeInformationMap()
	{
		try
		{
			if (_infoMap == null)
			{
				SessionContextInterface session = _repository.getUserContext()
				.getSessionContext();
				_infoMap = (InformationMapImpl2) InformationMapFactory.getInstance()
				.newInformationMap(session,
						IntelligentQueryMetadataServiceFactory.newService(),
						this);
			}
		}
		catch (RemoteException e)
		{
			throw new UnexpectedLocalizationException(e);
		}
		catch (MetadataException e)
		{
			throw new UnexpectedLocalizationException(e);
		}
	}

	/**
	 * Opens a batch: sets made until endLocalization are held in the shared map and saved once.
	 */
	public void beginLocalization() throws UnexpectedLocalizationException
	{
		initializeInformationMap();
		_isLocalizationActive = true;
	}

	public PropertyList getLocalizableProperties(Locale locale)
	throws UnexpectedLocalizationException
	{
		PropertyList list = new PropertyList();
		initializeInformationMap();
		// Replaces the empty list created above with the full map's properties for the locale.
		list = _infoMap.getLocalizableProperties(locale);
		return list;
	}

	public void setLocalizableProperties(Locale locale, PropertyMap map)
	throws UnexpectedLocalizationException
	{
		// Inside a batch the change stays in memory; outside one, the map is built, changed, then
		// saved and disposed at once by endLocalization.
		if (_isLocalizationActive)
		{
			_infoMap.setLocalizableProperties(locale, map);
		}
		else
		{
			initializeInformationMap();
			_infoMap.setLocalizableProperties(locale, map);
			endLocalization();
		}
	}

	public PropertyList getLocalizableProperties()
	{
		// Passes a null locale through to the full map.
		return getLocalizableProperties(null);
	}

	public void setLocalizableProperties(PropertyMap map)
	{
		setLocalizableProperties(null, map);
	}

	public Collection<Locale> getLocales()
	{
		// Builds the shared map if needed but leaves it in place; it is saved and disposed only by
		// endLocalization.
		initializeInformationMap();
		return _infoMap.getLocales();
	}

	/**
	 * Needs _infoMap to exist, as left by beginLocalization, a getter or a set. The finally block
	 * disposes and clears it even when the save fails, so the next call starts from a fresh map.
	 */
	public void endLocalization() throws UnexpectedLocalizationException
	{
		try
		{
			_infoMap.save("Saved with Multi Locale Properties");
			_isLocalizationActive = false;
		}
		catch (MetadataException e)
		{
			throw new UnexpectedLocalizationException(e);
		}
		finally
		{
			_infoMap.dispose();
			_infoMap = null;
			_isLocalizationActive = false;
		}
	}
}
