/*
 * Models the top 'All' level of an OLAP hierarchy as a business-model item, answering label, name,
 * number and member queries from a LevelInterface. Setting a hierarchy builds a placeholder level
 * from the hierarchy's cube, dimension and hierarchy names. getLevel swaps the placeholder for the
 * level fetched from the OLAP server once the hierarchy is resolved, and uses the placeholder's
 * initial description to tell the two apart. Server access goes through an OLAPServerUtilities
 * that is either injected or created for one call and then dropped. The hierarchy is the only
 * related object written to and read back from the XML definition.
 */
package com.ralnoro.iquery.metadata.physical.olap;

import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.ModelItem;
import com.ralnoro.iquery.metadata.business.QualifiedLevel;
import com.ralnoro.iquery.metadata.business.impl.AbstractModelItem;
import com.ralnoro.iquery.metadata.business.impl.RelatedObjectListsHolder;
import com.ralnoro.iquery.metadata.business.impl.WritingContext;
import com.ralnoro.iquery.metadata.physical.Dimension;
import com.ralnoro.iquery.metadata.physical.Hierarchy;
import com.ralnoro.iquery.metadata.physical.Member;
import com.ralnoro.iquery.metadata.physical.oma.OMAHierarchy;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.iquery.util.impl.OLAPServerUtilities;
import com.ralnoro.storage.olap.LevelInterface;
import com.ralnoro.storage.olap.MetadataInterface;
import com.ralnoro.storage.olap.OLAPException;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Represents an 'All' Level in an OLAP Hierarchy
 */
public class AllLevel
		extends AbstractModelItem
		implements QualifiedLevel
{

	/**
	 * Declared as Hierarchy, but the constructor, setter and consumeRelatedObjects only store an
	 * OMAHierarchy, and getMembers casts it back to one.
	 */
	private Hierarchy _hierarchy;
	/**
	 * Cached level: first the placeholder from initLevel, later the server level that getLevel
	 * stores.
	 */
	private LevelInterface _level;
	private String _label;
	private String _desc;
	/**
	 * Description given to the placeholder; getLevel compares against it to detect that the cached
	 * level is still the placeholder.
	 */
	private String _initDesc;
	/**
	 * Stays null unless injected with setOLAPServerUtilities; otherwise getLevel and getMembers
	 * create an instance for one call and clear it again in their finally blocks.
	 */
	private OLAPServerUtilities _olapServerUtil = null;
    private static final Logger _logger = LogManager.getLogger( AllLevel.class );

	/**
	 * Default constructor.
	 */
	public AllLevel()
	{
	}

	/**
	 * Constructor
	 *
	 * @param hierarchy the member's hierarchy
	 */
	public AllLevel( final OMAHierarchy hierarchy )
	{
		// initLevel runs right away, so label and description hold placeholder text before the
		// server is ever queried.
		this._hierarchy = hierarchy;
		initLevel( hierarchy );
	}

	/**
	 * Set the hierarchy containing the 'All' Level.
	 *
	 * @param hierarchy
	 */
	public void setHierarchy( final OMAHierarchy hierarchy )
	{
		this._hierarchy = hierarchy;
		initLevel( hierarchy );
	}

	@Override
	protected void accumulateDirectlyReferencedItemsInDownwardDefinition( final List<? super ModelItem> intoList )
	{
		// The hierarchy is the only item this level references in its definition.
		intoList.add( this._hierarchy );
	}

	@Override
	protected String getDefinitionElementName()
	{
		return "AllLevel";
	}

	@Override
	public Hierarchy getOwningHierarchy ()
		throws MetadataException
	{
		return this._hierarchy;
	}

	/**
	 * Gets the 'All' Level description from the metadata.
	 */
	@Override
	public String getDescription()
	{
		// Errors are logged, not thrown, so the caller gets the last cached description: the
		// placeholder text or an earlier server value. A null hierarchy with no cached level makes
		// getLevel throw a MetadataException, which is also caught here.
		LevelInterface level = null;
		try
		{
			level = getLevel();
			if( level != null )
			{
				this._desc = level.getDescription();
			}
		}
		catch( MetadataException e )
		{
			if( _logger.isEnabled( Level.ERROR ) )
			{
                String msg = IQMetadataResourceBundle.getMessageString("AllLevelNoLevelFromServer.fmt.txt", getDisplayHierarchyName() );
                _logger.error(msg, e);
			}
		}
		catch (OLAPException e)
		{
			if( _logger.isEnabled( Level.ERROR ) )
			{
                String msg = IQMetadataResourceBundle.getMessageString("AllLevelNoDescription..fmt.txt", getDisplayHierarchyName() );
                _logger.error(msg, e);
			}
		}
		// May be null if no description was ever set, e.g. after the default constructor.
		return this._desc;
	}

	/**
	 * Gets the 'All' Level label from the metadata.
	 */
	@Override
	public String getLabel()
	{
		// Like getDescription, this falls back to the cached label on any error, so toString never
		// throws on server failures.
		try
		{
			LevelInterface level = getLevel();
			if( level != null )
			{
				this._label = level.getLabel();
			}
		}
		catch( MetadataException e )
		{
			if( _logger.isEnabled( Level.ERROR ) )
			{
                String msg = IQMetadataResourceBundle.getMessageString("AllLevelNoLevelFromServer.fmt.txt", getDisplayHierarchyName() );
				_logger.error(msg, e);
			}
		}
		catch (OLAPException e)
		{
			if( _logger.isEnabled( Level.ERROR ) )
			{
                String msg = IQMetadataResourceBundle.getMessageString("AllLevelNoDescription..fmt.txt", getDisplayHierarchyName() );
                _logger.error(msg, e);
			}
		}
		return this._label;
	}

	/**
	 * Gets the 'All' Level caption from the metadata.
	 */
	@Override
	public String getLevelCaption() throws MetadataException
	{
		// The caption is the description, not the label.
		return getDescription();
	}

	/**
	 * Gets the 'All' Level name from the metadata.
	 */
	@Override
	public String getLevelName() throws MetadataException
	{
		// Returns null only when getLevel yields no level, which can happen only for an unresolved
		// hierarchy whose placeholder could not be built.
		String levelName = null;
		LevelInterface level = getLevel();
		if( level != null )
		{
			try
			{
				levelName = level.getName();
			}
			catch (OLAPException e)
			{
                String msg = IQMetadataResourceBundle.getMessageString("AllLevelNoLevelName.fmt.txt", getDisplayHierarchyName() );
				MetadataException me = new MetadataException( msg );
				me.initCause( e );
				throw me;
			}
		}
		return levelName;
	}

	/**
	 * Gets the 'All' Level depth/position from the metadata.
	 */
	@Override
	public int getLevelNumber() throws MetadataException
	{
		LevelInterface level = getLevel();
		// Stays 0 when no level is available.
		int levelNumber = 0;
		if( level != null )
		{
			try
			{
				levelNumber = level.getDepth();
			}
			catch (OLAPException e)
			{
                String msg = IQMetadataResourceBundle.getMessageString("AllLevelNoLevelNumber.fmt.txt", getDisplayHierarchyName() );
				MetadataException me = new MetadataException( msg );
				me.initCause( e );
				throw me;
			}
		}
		return levelNumber;
	}

	/**
	 * Gets the 'All' Level unique name from the metadata.
	 * <p>
	 * This is the name that the Level is referenced by in an MDX Query.
	 */
	@Override
	public String getLevelUniqueName() throws MetadataException
	{
		String uniqueName = null;
		LevelInterface level = getLevel();
		if( level != null )
		{
			try
			{
				uniqueName = level.getUniqueName();
			}
			catch ( OLAPException e )
			{
                String msg = IQMetadataResourceBundle.getMessageString("AllLevelNoLevelName.fmt.txt", getDisplayHierarchyName() );
				_logger.error(msg, e);
				MetadataException me = new MetadataException( msg );
				me.initCause( e );
				throw me;
			}
		}
		return uniqueName;
	}

	/**
	 * Returns a java.util.List of the members of this level.
	 *
	 * @return java.util.List of members of this level
	 *
	 * @throws MetadataException
	 * 		when unable to get the member list from the OLAP Server
	 */
	@Override
	public List<Member> getMembers()
		throws MetadataException {


		// Checked here as well as in getLevel, so a missing hierarchy fails before any list is
		// created.
		if ( this._hierarchy == null ) {
			throw new MetadataException( IQMetadataResourceBundle.getMessageFormatter("AllLevelNoHierarchySetError.txt") );
		}

		List<Member> members = new ArrayList<Member>();
		LevelInterface level = getLevel();

		if ( level != null ) {

			String myLevelName = null;
			try {
				myLevelName = level.getName();
			}
			catch ( OLAPException e ) {
				MessageFormatter msg = IQMetadataResourceBundle.getMessageFormatter("AllLevelNoLevelName.fmt.txt", getDisplayHierarchyName() );
				MetadataException me = new MetadataException( msg );
				me.initCause( e );
				throw me;
			}

			// A null level name would make the member lookup meaningless, so it is treated the
			// same as a failed lookup.
			if ( myLevelName == null )	{
				MessageFormatter msg = IQMetadataResourceBundle.getMessageFormatter("AllLevelNoLevelName.fmt.txt", getDisplayHierarchyName() );
				throw new MetadataException( msg );
			}

			// Same per-call pattern as in getLevel: a created instance is bound to the owning
			// dimension's metadata and then discarded, while an injected one is kept.
			boolean isTempOlapServerUtil = false;
			if ( _olapServerUtil == null ) {
				_olapServerUtil = OLAPServerUtilities.getInstance();
				_olapServerUtil.setOlapMetadata( _hierarchy.getOwningDimension() );
				isTempOlapServerUtil = true;
			}

			try {
				String myCubeName = _hierarchy.getCubeName();
				MetadataInterface metaI = _olapServerUtil.getOlapMetadata();
				// The hierarchy is cast to OMAHierarchy, which holds for every hierarchy this
				// class stores.
				members = _olapServerUtil.getMembers( metaI, myCubeName, _hierarchy.getOwningDimension(), (OMAHierarchy)_hierarchy, myLevelName );
			}
			finally {
				// Only a locally created instance is cleared, so an injected one survives for
				// later calls.
				if ( isTempOlapServerUtil ) {
					_olapServerUtil = null;
				}
			}
		}

		return members;

	}

	/**
	 * For the 'All' Level to a physical value we always return a null value.
	 */
	@Override
	public String getSasFormat() throws MetadataException
	{
		return null;
	}

	/**
	 * Gets the cube name.
	 */
	@Override
	public String getCubeName() throws MetadataException
	{
		// Unlike getMembers, these delegating getters do not check for a null hierarchy.
		return this._hierarchy.getCubeName();
	}

	/**
	 * Gets the dimension name.
	 */
	@Override
	public String getDimensionName() throws MetadataException
	{
		return this._hierarchy.getDimensionName();
	}

	/**
	 * Gets the dimension containing this level.
	 */
	@Override
	public Dimension getOwningDimension() throws MetadataException
	{
		return this._hierarchy.getOwningDimension();
	}

	/**
	 * Gets the 'All' Level unique name from the metadata.
	 * <p>
     * This is the name that the Level is referenced by in an MDX query.
	 */
	@Override
	public String getUniqueName() throws MetadataException
	{
		return getLevelUniqueName();
	}

	/**
	 * Some servers provide a name for the 'All' Member of a Level (Hierarchy).
	 * <p>
	 * Returns the Default Member's unique name from the OLAP server, or a
	 * null value when no level is available.
	 *
	 * @return String - a unique name for the Default Member
	 *
	 * @throws MetadataException
	 * 		when failing to get the Default Member's name from the OLAP Server
	 */
	@Override
	public String getUniqueNameWithHierarchyAllMember() throws MetadataException
	{
		LevelInterface level = getLevel();
		String memberName = null;

		if( level != null )
		{
			try
			{
				// The default member of the level's hierarchy supplies the name for the 'All'
				// member.
				memberName = level.getHierarchy().getDefaultMember().getUniqueName();
			}
			catch( OLAPException e )
			{
                String msg = IQMetadataResourceBundle.getMessageString("AllLevelNoDefaultMemberName.fmt.txt", getDisplayHierarchyName() );
				MetadataException me = new MetadataException( msg );
				me.initCause( e );
				throw me;
			}
			// A level that exists but has no default member name is an error, unlike the no-level
			// case, which returns null.
			if ( memberName == null )
			{
                String msg = IQMetadataResourceBundle.getMessageString("AllLevelDefaultMemberNameNull.fmt.txt", getDisplayHierarchyName() );
				MetadataException me = new MetadataException( msg );
				throw me;
			}
		}

		return memberName;
	}

	/**
	  * The 'All' Level is never part of a measure dimension.
	 */
	@Override
	public boolean isInMeasureDimension() throws MetadataException
	{
		return false;
	}

	/**
	 * Returns the expression type code of an OLAP Level.
	 */
	@Override
	public int getExpressionType() {
		// Fixed code returned for every instance.
		return 3;
	}

	@Override
	public void replaceResource(BusinessModelResource oldResource, BusinessModelResource newResource, BusinessModel model) throws MetadataException {
		// can't be defined by a model resource, so we ignore..
	}

	@Override
	public void replaceResource(BusinessModelResource oldResource, BusinessModelResource newResource, BusinessModel model, boolean recursive) throws MetadataException {
		// can't be defined by a model resource, so we ignore..
	}

	@Override
	public void consumeRelatedObjects( final RelatedObjectListsHolder rilsHolder ) throws SAXException
	{
		super.consumeRelatedObjects( rilsHolder );
		// Rebuilding from XML restores only the hierarchy; _level stays null until getLevel builds
		// or fetches it.
		this._hierarchy = (OMAHierarchy)rilsHolder.consumeObject( "Hierarchy" );
	}

	@Override
	protected void writeDefinition (Element thisElement, WritingContext writingContext)
		throws MetadataException
	{
		super.writeDefinition (thisElement, writingContext);

		// Written under the same "Hierarchy" tag that consumeRelatedObjects reads back.
		writeRelatedObject( this._hierarchy, thisElement, writingContext, "Hierarchy" );
	}


	/**
	 * An injected instance is used as is: getLevel and getMembers neither bind it to the owning
	 * dimension nor clear it.
	 */
	public void setOLAPServerUtilities( final OLAPServerUtilities olapServerUtil )
	{
		_olapServerUtil = olapServerUtil;
	}

	private LevelInterface getLevel() throws MetadataException
	{
		LevelInterface level = null;
		boolean resetDescription = false;

		// A cached level whose description differs from the placeholder's is treated as the real
		// server level and returned at once.
		if( this._level != null )
		{
			// If reading the description fails, it stays empty; unless the initial description is
			// also empty, the cached level is then returned as real.
			String description = "";
			try
			{
				description = this._level.getDescription();
			}
			catch( OLAPException oe )
			{
				if( _logger.isEnabled( Level.ERROR ) )
				{
					_logger.error(oe.getLocalizedMessage(), oe);
				}
			}

			if( description.equals( this._initDesc ) == false )
			{
				return this._level;
			}
			// The cached level is still the placeholder, so after a successful fetch the cached
			// label and description are replaced as well.
			resetDescription = true;
		}

		if ( this._hierarchy == null )
		{ 
			throw new MetadataException( IQMetadataResourceBundle.getMessageFormatter("AllLevelNoHierarchySetError.txt") );
		}
		
		// An unresolved hierarchy cannot be queried, so the placeholder is returned, built here if
		// it does not exist yet.
		if ( this._hierarchy.isUnresolved() )
		{
			if ( this._level == null )
			{
				initLevel(this._hierarchy);
			}
			level = this._level;
		}
		else
		{

			String myCubeName = this._hierarchy.getCubeName();
			String myDimensionName = this._hierarchy.getDimensionName();
			String myHierarchyName = this._hierarchy.getUniqueName();

			// A locally created instance lives only for this call, which keeps one dimension's
			// metadata binding from leaking into later calls.
			boolean closeDownOlapServerUtil = false;
			if ( _olapServerUtil == null )
			{
				_olapServerUtil = OLAPServerUtilities.getInstance();
				_olapServerUtil.setOlapMetadata( this._hierarchy.getOwningDimension() );
				closeDownOlapServerUtil = true;
			}

			try
			{
				// The level name argument is null, which selects the hierarchy's 'All' level.
				level = _olapServerUtil.getLevelFromOlapServer( myCubeName, myDimensionName, myHierarchyName, null );
			}
			finally
			{
				if ( closeDownOlapServerUtil )
				{
					_olapServerUtil = null;
				}
			}

			// For a resolved hierarchy this method never returns null; a missing server level
			// becomes an exception.
			if( level == null )
			{
                MessageFormatter msg = IQMetadataResourceBundle.getMessageFormatter("AllLevelNoLevelFromServer.fmt.txt", getDisplayHierarchyName() );
				throw new MetadataException( msg );
			}
			this._level = level;
			// Without this, getDescription and getLabel could return the "(Initial)" placeholder
			// text if the server read fails.
			if( resetDescription )
			{
				try
				{
					this._desc = this._level.getDescription();
					this._label = this._level.getLabel();
				}
				catch( OLAPException oe )
				{
					if( _logger.isEnabled( Level.ERROR ) )
					{
						_logger.error(oe.getLocalizedMessage(), oe);
					}
				}
			}
		}

		return level;

	}

	/**
	 * Name used only in error messages, so it never throws: empty for no hierarchy, the label for
	 * an unresolved one, and the unique name otherwise, falling back to the label.
	 */
	private String getDisplayHierarchyName()
	{
		String hierName = "";
		if( this._hierarchy != null )
		{
			if( this._hierarchy.isUnresolved())
			{
				hierName = this._hierarchy.getLabel();
			}
			else
			{
				try {
					hierName = this._hierarchy.getUniqueName();
				} catch (MetadataException e) {
					if( _logger.isEnabled( Level.ERROR ) )
					{
						_logger.error(e.getLocalizedMessage(), e);
					}
					hierName = this._hierarchy.getLabel();
				}
			}
		}
		return hierName;
	}

	@Override
	protected void replaceDirectReferences(Object oldObject, Object newObject) {	
		// Only the hierarchy reference is swapped; the cached level is not rebuilt for the new
		// hierarchy.
		_hierarchy = (Hierarchy)replace(_hierarchy,oldObject,newObject);
	}

	/*
	 * Create the placeholder level object
	 */
	private void initLevel(Hierarchy hierarchy)
	{
		// Example: with resource text V and dimension Time, the label becomes "V Time" and the
		// description "V for Time(Initial)".
		String levelValue = IQMetadataResourceBundle.getStringResource("AllLevelAllValue.txt");
		try {
			String dimName = hierarchy.getDimensionName();			
			StringBuffer descr = new StringBuffer(levelValue);
			descr.append(" for ").append(dimName).append("(Initial)");
			StringBuffer label = new StringBuffer(levelValue);
			label.append(" ").append(dimName);
			this._label = label.toString();
			this._desc = descr.toString();
			// The "(Initial)" suffix is what lets getLevel tell the placeholder from a server
			// level.
			this._initDesc = this._desc;
			// If getDimensionName throws, _level is left unset, and the label and description keep
			// their earlier values.
			this._level = new com.ralnoro.storage.olap.sasmdx.Level(null, null, null, null, 
					hierarchy.getCubeName(), dimName, hierarchy.getHierarchyName(), 
					this._label, null, this._label, 2, 1, 1, this._desc);
		} catch (MetadataException e) {
			if( _logger.isEnabled( Level.ERROR ) )
			{
				String msg = IQMetadataResourceBundle.getStringResource("AllLevelNoHierarchyName.txt");
				_logger.error(msg, e);
			}
		}
		catch (OLAPException e)
		{
			if( _logger.isEnabled( Level.ERROR ) )
			{
				_logger.error(e.getLocalizedMessage(), e);
			}
		}

	}

	@Override
	public String toString()
	{
		// Can reach the OLAP server through getLevel, but errors are logged and the cached label
		// is returned.
		return this.getLabel();
	}
}
