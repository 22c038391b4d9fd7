package com.ralnoro.iquery.metadata.impl.olap.olapserver;

import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.BusinessModelResourceReferencer;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.expr.ExpressionUtil;
import com.ralnoro.iquery.metadata.impl.Utils;
import com.ralnoro.iquery.metadata.physical.Dimension;
import com.ralnoro.iquery.metadata.physical.Hierarchy;
import com.ralnoro.iquery.metadata.physical.Member;
import com.ralnoro.iquery.util.Logger;
import com.ralnoro.storage.olap.Filter;
import com.ralnoro.storage.olap.MemberInterface;
import com.ralnoro.storage.olap.MetadataInterface;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.sasmdx.Metadata;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * Implements Member using the OLAP Server
 */
public class OlapServerMember
    implements Member {
    /**
     * Attribute names read from the XML element by the element constructor. DOM getAttribute
     * returns an empty string for a missing attribute, so none of these fields comes back null
     * from there.
     */
    private static String ATTR_HOSTNAME = "hostname";
    private static String ATTR_PORT = "port";
    private static String ATTR_USERID = "userid";
    private static String ATTR_PASSWORD = "password";
    private static String ATTR_CUBENAME = "cubename";
    private static String ATTR_DIMENSIONNAME = "dimensionname";
    private static String ATTR_UNIQUENAME = "uniquename";
    private static String ATTR_HIERALLMEMBER = "hierallmember";
    private static String ATTR_UNIQHIERALLMEMBER = "uniqhierallmember";
    private static String ATTR_ISINMEASUREDIMENSION = "isInMeasureDimension";

    /**
     * Every getter that queries the server goes through this member. The one-argument constructor
     * sets it directly; the element constructor fetches it from the server.
     */
    private MemberInterface _member = null;
    /**
     * Passed to ExpressionUtil.getExprType by getExpressionType. Nothing in this class changes it,
     * so the expression type is the same for every instance.
     */
    private int _dataType = 2;
    /**
     * Built by the element constructor from the connection attributes, or supplied through
     * setConnectionInfo.
     */
    private MetadataInterface _metadata = null;
    private String _hostname = null;
    private String _port = null;
    private String _userID = "";
    private String _password = "";
    private String MDXExpression = null;
    private java.lang.String coreMDXExpression = null;

    private Dimension _ourOwningDimensionObject = null;
    private Hierarchy _ourOwningHierarchyObject = null;
    private boolean _isInMeasureDimension = false;
    private String _cubeName = null;
    private String _dimensionName = null;
    /**
     * While this is null, getUniqueName and isInMeasureDimension call getDimensionName, which
     * fills this and the related fields. Once it is non-null, that resolution never runs again.
     */
    private String _uniqueName = null;
    private String _hierAllMember = null;
    private String _uniqueNameOfHierAllMember = null;
    /**
     * Child wrappers, built on the first getChildrenMembers call and reused afterwards.
     */
    private List _membersList = null;
    
    // Listeners
    private List listeners = new ArrayList();

    /**
     * Constructor
     * @param mi the MemberInterface object
     */
    public OlapServerMember(MemberInterface mi) throws MetadataException {
        _member = mi;
    }
    
    /**
     * Builds a member from an XML element. The owning Dimension is looked up
     * in the given map by the value of the given attribute, and the member
     * itself is fetched from the OLAP server described by the element's
     * connection attributes.
     */
    public OlapServerMember(Element element,
                            Map objects,
                            String attributeName) throws MetadataException {

        // The owning Dimension is checked before any connection is opened, so a bad reference
        // fails without contacting the server. The MetadataException thrown below is caught by the
        // generic catch at the end and reaches the caller wrapped in another MetadataException.
        try {
            // Cache the owning Dimension if we have one
            String dimensionID = element.getAttribute(attributeName);
            Object dimension = objects.get(dimensionID);
            // A missing key and a value that is not a Dimension are both rejected.
            if (dimension != null && dimension instanceof Dimension) {
                _ourOwningDimensionObject = (Dimension)dimension;
            } else {
                String[] messageArgs = new String[] {
                    dimensionID,
                    Utils.toString(dimension)};
                throw new MetadataException(
                    IQMetadataResourceBundle.getMessageString(
                        "CanNotParseExp.fmt.txt",
                        messageArgs));
            }
            
            // Initialize connection parameters
            _hostname           = element.getAttribute(ATTR_HOSTNAME);
            _port       = element.getAttribute(ATTR_PORT);
            _userID              = element.getAttribute(ATTR_USERID);
            _password       = element.getAttribute(ATTR_PASSWORD);
            _cubeName           = element.getAttribute(ATTR_CUBENAME);
            _dimensionName      = element.getAttribute(ATTR_DIMENSIONNAME);
            _uniqueName = element.getAttribute(ATTR_UNIQUENAME);
            _hierAllMember = element.getAttribute(ATTR_HIERALLMEMBER);;
            _uniqueNameOfHierAllMember = element.getAttribute(ATTR_UNIQHIERALLMEMBER);
            // Only "YES", in any letter case, gives true. An absent attribute reads as "" and
            // gives false.
            _isInMeasureDimension = element.getAttribute(ATTR_ISINMEASUREDIMENSION).equalsIgnoreCase("YES") ? true : false;

            // The password value is masked and never written to the log.
            if (Logger.isDebugEnabled(this)) {
                Logger.debug("_hostname = " + _hostname,
                    this);
                Logger.debug("_port = " + _port,
                    this);
                Logger.debug("_userID = " + _userID,
                    this);
                Logger.debug("_password = ********",
                    this);
                Logger.debug("_cubeName = " + _cubeName,
                    this);
                Logger.debug("_dimensionName = " + _dimensionName,
                    this);
                Logger.debug("_uniqueName = " + _uniqueName,
                    this);
                Logger.debug("_hierAllMember = " + _hierAllMember,
                    this);
                Logger.debug("_uniqueNameOfHierAllMember = " + _uniqueNameOfHierAllMember,
                    this);
                Logger.debug("_isInMeasureDimension = " + _isInMeasureDimension,
                    this);
            }

            // Create an instance of Metadata implementation, using connection info above
            _metadata = new Metadata(_hostname, Integer.parseInt(_port), _userID, _password);

            // Search the Metadata for the member with the given unique name
            Filter filter = new Filter();
            // The Metadata connection just built needs a numeric port attribute. An empty or
            // non-numeric one throws NumberFormatException, which is rethrown as
            // MetadataException.
            filter.setCubeName(_cubeName);
            filter.setUniqueMemberName(_uniqueName);
            MemberInterface[] members = _metadata.getMembers(filter, 0, -1);

            // Using the first returned member is ok, since the unique member name is unique
            if (members != null) {
                // An empty array makes this index throw, and the generic catch wraps that. A null
                // array leaves _member as it was.
                _member = members[0];
            }
        } catch (OLAPException olapException) {
            // OLAPException is caught before the generic Exception so it is wrapped directly.
            throw new MetadataException(olapException, null);
        } catch (Exception exception) {
            throw new MetadataException(exception, null);
        }
    }

	/**
	 *
	 * @return String - short (last name part of the Unique Name value) Member name
	 *  E.g. for [EAST].[EAST].[COACH].[HIGH FASHION CUSTOMERS] returns 'HIGH FASHION CUSTOMERS'
	 * @throws MetadataException
	 */
	public String getMemberName()
		   throws MetadataException {

        try {
            return _member.getName();
        } catch (OLAPException exception) {
            throw new MetadataException(exception, null);
        }
	}

	/**
	 *
	 * @return String- unique MDX expression (Unique Name ) for this Member : that is
	 *   [<root_dimension name uncorrelated>].[..].[..].[<this_member name uncorrelated> ].
	 * @throws MetadataException
	 */
	public String getMemberUniqueName()
		   throws MetadataException {

        try {
            return _member.getUniqueName();
        } catch (OLAPException exception) {
            throw new MetadataException(exception, null);
        }
	}

	/**
	 *
	 * @return String - label for this Member
	 */
	public String getLabel() {

        // The empty string is the fallback: on an OLAPException the error is logged and "" is
        // returned instead of throwing.
        String label = "";

        try {
            label = _member.getLabel();
        } catch (OLAPException exception) {
            Logger.error(
                IQMetadataResourceBundle.getStringResource("UnknownError.txt"),
                this,
                exception);
        }

        return label;
    }

	/**
	 *
	 * @return String - description for this Member
	 */
	public String getDescription() {

        // As in getLabel, a failure is logged and "" is returned.
        String description = "";

        try {
            description = _member.getDescription();
        } catch (OLAPException exception) {
            Logger.error(
                IQMetadataResourceBundle.getStringResource("UnknownError.txt"),
                this,
                exception);
        }

        return description;
    }

	/**
	 *
	 * @return String - caption for this Member
	 * @throws MetadataException
	 */
	public String getMemberCaption()
		   throws MetadataException {

        try {
            // The caption is the member label. Unlike getLabel, a failure here is thrown rather
            // than logged.
            return _member.getLabel();
        } catch (OLAPException exception) {
            throw new MetadataException(exception, null);
        }
	}

	/**
	 *
	 * @return integer - number of children below this Member (0 if no children)
	 * @throws MetadataException
	 */
	public int getChildrenCardinality()
		   throws MetadataException {

        try {
            return _member.getChildCount();
        } catch (OLAPException exception) {
            throw new MetadataException(exception, null);
        }
	}

	/**
	 * @return integer - level depth of this Member's parent Member
	 * @throws MetadataException
	 */
	public int getParentLevel()
		   throws MetadataException {

        try {
            // Depth of the parent's level, not of this member's own level.
            return _member.getParentMember().getLevel().getDepth();
        } catch (OLAPException exception) {
            throw new MetadataException(exception, null);
        }
	}

	/**
	 *
	 * @return String - MDX expression (Unique Name) for this Member's immediate parent Member
	 * @throws MetadataException
	 */
	public String getParentUniqueName()
		   throws MetadataException {
        try {
            return _member.getParentMember().getUniqueName();
        } catch (OLAPException exception) {
            throw new MetadataException(exception, null);
        }
	}

	/**
	 * Convenience method for debugging/logging messages.
	 */
    public String toString() {
        // On failure the error is logged and null is returned, so callers concatenating this may
        // see "null".
        try{
            return getMemberUniqueName();
        }
        catch( MetadataException exc ) {
            Logger.error(
                IQMetadataResourceBundle.getStringResource("UnknownError.txt"),
                this,
                exc);
        }

        // Failure
        return null;
    }
    
    /**
     * Sets the connection information that this
     * member queries from
     * @param metaData the MetadataInterface implemntation
     * @param hostname the host name of the machine
     * @param port the port of the OLAP Server
     * @param userID the user ID for authentication
     * @param password the password for authentication
     * @param cubeName name of the cube
     */
    public void setConnectionInfo(
    	MetadataInterface metaData,
    	String hostname,
    	String port,
    	String userID,
    	String password,
    	String cubeName) {
        // Only stores the values; _member is not fetched again from the new connection.
        _metadata = metaData;
        _hostname = hostname;
        _port = port;
        _userID = userID;
        _password = password;
        _cubeName = cubeName;
    }

    /**
     * @return all children members belowthis member, empty list no children exist
     */
    public List getChildrenMembers()
        throws MetadataException {

        // If members have already been cached, use that
        if (_membersList != null) {
            // The cached list itself is returned, so every caller shares one list, and later
            // changes on the server are not seen.
            return _membersList;
        }

        try {
            MemberInterface[] children = null;
            children = _member.getChildren();
            // A member with no children yields an empty list. Each child is wrapped with the
            // one-argument constructor, so it has no owning Dimension or connection info.
            _membersList = new ArrayList(children.length);
            for (int i = 0; i < children.length; i++) {
                _membersList.add(new OlapServerMember(children[i]));
            }

            return _membersList;
        } catch (OLAPException olapException) {
            throw new MetadataException(olapException, null);
        } catch (Exception exception) {
            throw new MetadataException(exception, null);
        }
    }

    /**
     * @see Expression.getExpressionType
     *
     * @return an integer specifying the expression type for this expression.
     */
    public int getExpressionType() {
        // _dataType is fixed, so this always returns the same type.
        return ExpressionUtil.getExprType(this._dataType);
    }

    /**
     * @see BusinessModelResourceReferencer.getResources(Class, int)
     */
    public List getResources(Class resourceType, int scope) {
        /* Business model items cannot access physical resources */
        return new ArrayList();
    }
    
    /**
     * @see BusinessModelItem#getDirectlyReferencedItems()
     */
    public List getDirectlyReferencedItems() {
        /* Business model items cannot access physical resources */
        return new ArrayList();
    }

    /**
     * @see BusinessModelResourceReferencer.replaceResource
     */
    public void replaceResource(BusinessModelResource oldResource, BusinessModelResource newResource, BusinessModel businessModel)
        throws com.ralnoro.iquery.metadata.MetadataException{

        // The four-argument form has an empty body, so neither form changes this member.
        replaceResource(oldResource, newResource, businessModel, true);

    }

    public void replaceResource(BusinessModelResource oldResource, BusinessModelResource newResource, BusinessModel businessModel, boolean updateTset)
        throws com.ralnoro.iquery.metadata.MetadataException{
    }
    
    /**
     * A member read from the OLAP server is never an unresolved reference.
     * @return false
     */
    public boolean isUnresolved() {
        return false;
    }

    /**
     * A member is identified by its unique name (see toString).
     */
    public String getIdentityString() {
        return toString();
    }

    /**
     * OLAP Server members are always unusable.
     * @return false
     */
    public boolean isUsableInQuery() {
        // OLAP Server members are always unusable
        return getReasonsUnusable().size() == 0;
    }

    /**
     *
     * @return a list of Reason objects describing why this expression is not usable in a query.
     */
    public List getReasonsUnusable() {
        // Always exactly one Reason, so isUsableInQuery always returns false.
        List reasonsUnusable = new ArrayList();

        // OLAP Server members are always unusable
        reasonsUnusable.add(new Reason(
                null,
                2,
                20,
                "ObjectNotValid.txt",
                null));

        return reasonsUnusable;
    }
    /**
     * Returns the DimensionName
     * @return String
     */
    public String getDimensionName()
        throws MetadataException {

        // The _uniqueName is being used here to determine if the other 'common'
        // members have already been resolved. They should never be null after
        // getUniqueName is called
        if (_uniqueName == null &&
            _ourOwningDimensionObject != null) {
            // Resolution runs only when an owning Dimension is set. A dimension type of 1 marks
            // the member as belonging to the measure dimension.
            _isInMeasureDimension =
                _ourOwningDimensionObject.getDimensionType() == 1;

            // Without an owning Hierarchy, _hierAllMember keeps its previous value (null after the
            // one-argument constructor), and the name below then ends in "[null]".
            if (_ourOwningHierarchyObject != null) {
                 _hierAllMember =
                     _ourOwningHierarchyObject.getAllMember();
            }
            // This server call comes after the fields above are set. If it throws, _uniqueName
            // stays null, so the next call retries the whole resolution.
            _uniqueName = this.getMemberUniqueName();
            // For dimension Product and all-member All Product this gives "[Product].[All
            // Product]".
            _uniqueNameOfHierAllMember =
                "[" +
                _ourOwningDimensionObject.getDimensionName() +
                "].[" + _hierAllMember + "]";
            _dimensionName = _ourOwningDimensionObject.getDimensionName();
        }

        // With no owning Dimension this returns whatever _dimensionName already holds. The element
        // constructor sets _uniqueName from the attribute, so its attribute values are kept and
        // never re-resolved.
        return _dimensionName;
    }

    /**
     *
     * Returns a boolean value specifying whether or not the member should be categorized 
     * with the measures in the list.
     * @return true if the member should be categorized with the measures in the list.
     * Otherwise it should be categorized with the dimensions.
     */
    public boolean isInMeasureDimension()
        throws MetadataException {

        // Resolve the dimension-related fields first so the flag reflects the owning Dimension.
        if (_uniqueName == null) {
            // Lazy init
            getDimensionName();
        }

        return _isInMeasureDimension;
    }

    /**
     *
     * @param newDimension the Dimension to which this Member belongs
     */
    public void setOwningDimension(Dimension newDimension)
        throws MetadataException {

        // If the fields are already resolved, a new Dimension does not trigger resolution again
        // because _uniqueName is already set.
        _ourOwningDimensionObject = newDimension;
    }
    
    
    /**
     *
     * @return the Dimension to which the Member Unique Name belongs to.
     * Null should be returned if the Member does not have a parent Dimension that is configured in the Business Model.
     */
    public Dimension getOwningDimension()
        throws MetadataException{
        return _ourOwningDimensionObject;
    }
    
    /**
     *
     * @param newHierarchy - the Hierarchy to which this
     * Member/UniqueName belongs to.
     */
    public void setOwningHierarchy(Hierarchy newHierarchy)
        throws MetadataException {

        _ourOwningHierarchyObject = newHierarchy;
    }

    /**
     *
     * @return String  the Cube Name this Member belongs to.
     */
    public String getCubeName()
        throws MetadataException {

        return _cubeName;
    }

    /**
     *
     * @return String  the unique name of this member - for example
     * [product].[Description].[coach].[coach classic].  This value is
     * used in the "axis" part of an MDX expression.
     */
    public String getUniqueName()
        throws MetadataException {

        // Still null after this if no owning Dimension is set.
        if (_uniqueName == null) {
            getDimensionName();
        }

        return _uniqueName;
    }


    /**
     *
     * @return the unique name of this Member (same as getUniqueName()).
     *
     */
    public String getUniqueNameWithHierarchyAllMember()
        throws MetadataException {
        return getUniqueName();
    }


    /**
     * Clones this Member
     * @return a new OlapServerMember
     */
    public Object clone()
        throws CloneNotSupportedException {

        return super.clone();
    }

    /**
     * @see BusinessModelItem#addListener(java.beans.PropertyChangeListener)
     */
    public void addListener(PropertyChangeListener listener) {
        Utils.addListener(listeners, listener);
    }

    /**
     * @see BusinessModelItem#removeListener(java.beans.PropertyChangeListener)
     */
    public void removeListener(PropertyChangeListener listener) {
        Utils.removeListener(listeners, listener);
    }

    /**
     * @see BusinessModelItem#getListeners
     */
    public List getListeners(){
        // A copy, so callers cannot add or remove listeners through the returned list.
        return new ArrayList(this.listeners);
    }
    
    /**
     * Notifies listeners that the definition of this object has changed.
     */
     public void propertyChange(PropertyChangeEvent event) {
         // Every incoming change is passed on as a definition-changed event carrying no old or new
         // value.
         Utils.fireChangeEvent(
             listeners,
             this,
             BusinessModelResourceReferencer.EVENT_OBJECT_DEFINITION_CHANGED,
             null,
             null);
     }
}
