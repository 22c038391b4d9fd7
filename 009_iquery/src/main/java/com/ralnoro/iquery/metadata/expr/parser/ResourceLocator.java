package com.ralnoro.iquery.metadata.expr.parser;

import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessItem;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.DataSource;
import com.ralnoro.iquery.metadata.business.DataSourceCube;
import com.ralnoro.iquery.metadata.business.DataSourceTable;
import com.ralnoro.iquery.metadata.business.QualifiedColumn;
import com.ralnoro.iquery.metadata.expr.ResourceIdentificationException;
import com.ralnoro.iquery.metadata.expr.ResourceScope;
import com.ralnoro.iquery.metadata.physical.Dimension;
import com.ralnoro.iquery.metadata.physical.Hierarchy;
import com.ralnoro.iquery.metadata.physical.Level;
import com.ralnoro.iquery.metadata.physical.Measure;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * This class locates (resolves) resource identifiers that are contained in an
 * expression.
 * <p>
 * A resource can be a business item, a data source, a column,
 * an OLAP dimension, hierarchy, level or measure.
 * <p>
 * A resource is resolved either as a business item or as a physical item.
 * This class navigates the necessary trees and attempts to resolve each
 * resource within the proper scope, based on the caller's desired scope.
 *
 */
class ResourceLocator {

    /*
     * Instance variables
     */
    
    BusinessModel	   _businessModel;					// Business Model on which we are resolving the resources
    /**
     * Set for each identifier by determineBusinessModelToUse and read by every lookup that builds
     * a BusinessModelChain, so it only has meaning during one resolveResource call.
     */
    BusinessModel	   _businessModelToUseForThisResource;	// The business model that will be used to resolve the current resource
    ResourceScope		_scope;							// ResourceScope under which the resources are to be resolved
    ExpressionIdentifierList _exprList;						// ExpressionIdentifierList with the resources to resolve
    /**
     * Collects errors from every identifier in the list, so a single exception can report all of
     * them.
     */
    List				_errors;							// Collection of errors

    /*
     * Misc static variables
     */
    
    private static final String RESOURCE_RESOLUTION_ERROR = "ResourceLocator.ResourceResolutionError.txt";
    private static final String INVALID_RESOURCE_ERROR    = "ResourceLocator.InvalidResourceError.txt";
    private static final String METADATA_ERROR            = "ResourceLocator.MetadataException.txt";
    private static final String GENERIC_ERROR = "ResourceLocator.GenericError.txt";
    
    /*
     * Constructor
     */
    
    ResourceLocator(BusinessModel businessModel, ExpressionIdentifierList exprList, ResourceScope resourceScope) {
        _businessModel = businessModel;
        _exprList = exprList;
        _scope    = resourceScope;

        // Starts empty for each instance; a non-empty list after the loop is what becomes the
        // thrown exception.
        _errors = new ArrayList();
    }

    /**
     * Helper method to create an instance and call the appropriate resolve method.  
     * <b>This static method should be used to generate instances of this class.</b>  
     * 
     * @param 	businessModel The business model on which the resources are to be resolved.
     * @param 	exprList ExpressionIdentifierList containing the resources that are to be resolved.
     * @param 	scope resource scope restriction under which the resources are to be
     * 			resolved (business or physical).
     * @throws 	ResourceIdentificationException Thrown if one or more errors locating the resources.
     */
    static void resolveResources(BusinessModel businessModel, ExpressionIdentifierList exprList, ResourceScope scope) throws MetadataException {
        // A new instance per call keeps the errors list and the per-resource model from carrying
        // over between runs.
        new ResourceLocator(businessModel, exprList, scope).resolveResources();
    }

    /**
     * Process the ExpressionIdentifierList and try to resolve the resources.
     * 
     * @throws ResourceIdentificationException ResourceIdentificationException containing
     * any errors detected.
     */
    private void resolveResources() throws MetadataException {
        
        // Get the collection of ResourceIdentifer objects.  There should be a single
        // ResourceIdentifier for every resource referenced in the expression.
        // This class will walk down this collection and resolve the resources/
        Collection resourceIdentifiers = _exprList.getResourceIdentifiers();
        
        // Walk through the collection of resources, try to resolve each of them.
        for (Iterator i = resourceIdentifiers.iterator(); i.hasNext();) {
            
            // Declared outside the try so the metadata catch can report which identifier failed.
            ResourceIdentifier resourceId = null;
            try {
                resourceId = (ResourceIdentifier)i.next();
                resolveResource(resourceId);
            } catch (ResourceIdentificationException re) {
                // A failed identifier only adds errors. The loop goes on, so all bad references
                // are reported together.
                _errors.addAll(re.getErrors());
            } catch (MetadataException e) {
                // i18n/iquery error info
                _errors.add(generateMetadataError(e.getMessage(), resourceId));
            }
            
        }

        // If we gathered up errors, throw a ResourceIdentificationException with all the errors
        if (_errors.size() > 0) {
            // i18n/iquery error info
            throw new ResourceIdentificationException(IQMetadataResourceBundle.getStringResource(GENERIC_ERROR), _errors);
        }
    }
    
    /**
     * Determine the business model that will be used to resolve a particular resource.  
     * Initially we will use the business model that was passed into the ResourceLocator
     * constructor, but _businessModelToUseForThisResource will be set to the business model that will be used to
     * resolve the resource.
     * 
     * @param   resourceId ResourceIdentifier that wherein the business model id exists (if there is one)
     */
    private void determineBusinessModelToUse(ResourceIdentifier resourceId) throws ResourceIdentificationException, MetadataException {
        
        // Get the most base resource identifier - it may be the business model
        // id (if there is one).
        ResourceIdentifier parentResource = resourceId;
        // Walk to the root, because only the first segment of a dotted reference can name a
        // business model.
        while (parentResource.hasParent()) {
            parentResource = parentResource.getParent();
        }

        // Set the instance variable for the parent business model, it'll be needed in later methods
        _businessModelToUseForThisResource = _businessModel;
        
        // We have to check to see if this resource has a business model id
        _businessModelToUseForThisResource = getMatchingBusinessModel(parentResource.getResourceString());
        // getMatchingBusinessModel starts its chain from _businessModelToUseForThisResource, which
        // is why that field is set to the passed model just before the lookup. A match means the
        // root was a model id. The root is dropped and its child becomes the new, unqualified
        // root. For example, "M2.T.C" with M2 in the chain resolves "T.C" against M2 and M2's base
        // models.
        if (_businessModelToUseForThisResource != null && parentResource.hasChild()) {
            parentResource.getChild().setParent(null);
        } else {
            // No model prefix applies here. Restore the passed model so later lookups have a
            // chain to search.
            _businessModelToUseForThisResource = _businessModel;
        }
    }
    
    /**
     * Navigates through the tree of business and physical objects attempting to 
     * resolve the resources in ExpressionIdentifierList.  One of the methods here (or
     * calls to other methods) should ultimately resolve	the resource (i.e. isntantiate and set 
     * a Resource object for the ResourceIdentifier) or take no action for invalid 
     * ResourceIdentifiers or ResourceScope.
     * 
     * @param resourceId ResourceIdentifier to be resolved.
     * @throws MetadataException Thrown if any metadata errors are detected.
     */
    private void resolveResource(ResourceIdentifier resourceId) throws ResourceIdentificationException, MetadataException {
        
        // Determine the model on which we are going to resolve this resource
        determineBusinessModelToUse(resourceId);
        // Prompt references in business scope never fall back to physical lookup, and physical
        // references in physical scope never try business lookup.
        if (resourceId.isPromptResource() && _scope.isBusiness()) {
        	resolveBusinessResource(resourceId);
        } else if (resourceId.isPhysicalResource() && _scope.isPhysical()) {
            resolvePhysicalResource(resourceId);
        } else if (_scope.isBusiness()) {
            // A scope may be both business and physical. Business is tried first, and physical
            // only after the business lookup fails. If the scope is neither, the identifier is
            // left without a resource and no error is raised.
            try {
            	resolveBusinessResource(resourceId);
            } catch (ResourceIdentificationException re) {
            	if (_scope.isPhysical()) {	
            		resolvePhysicalResource(resourceId);
            	}
            	else {
            		throw re;
            	}
            }
        } else if (_scope.isPhysical()) {
        	resolvePhysicalResource(resourceId);
        }
    }
    
    /**
     * Resolves a resource id to a business item for the current scope.
     * 
     * @param resourceId ResourceIdentifier to be resolved.
     * @throws ResourceIdentificationException Thrown if resource cannot be found using the specified resource id.
     * @throws MetadataException Thrown if any metadata errors are detected.
     */
    private void resolveBusinessResource(ResourceIdentifier resourceId) throws ResourceIdentificationException, MetadataException {
        
        // Local variable setup
        BusinessItem businessItem = null;
        String       businessId   = null;
        Resource     resource     = null;
        
        // Get the resource id itself, we'll use this to find the appropriate BusinessItem
        businessId   = resourceId.getResourceString();
        
        // Try to resolve the resource
        if (resourceId.hasParent() == false) {
            // If this resource doesn't have a parent, the business item's id
            // isn't qualified.  Search the entire business model
            // chain for the business item until it is located or until all of the
            // models in the chain have been searched.
            
            // Build the chain of models that we may have to search
            BusinessModelChain models = this.new BusinessModelChain(_businessModelToUseForThisResource);
            
            // Attempt to find the business item by searching the entire model chain
            while (models.hasBusinessModel()) {
                // The chain runs from the current model through its base models, so an item in a
                // derived model shadows one with the same id in a base model.
                BusinessModel model = models.getBusinessModel();
                businessItem = model.getBusinessItemByID(businessId);
                if (businessItem != null) {
                    break;
                }
            }
            
        } else {
            // The parent identifies a business model in the chain; try to get
            // the business item from it directly.
            ResourceIdentifier parentIdentifier = resourceId.getParent();
            // The qualifier must be the id of a model in the chain. An unknown qualifier leaves
            // businessItem null and ends in a resolution error.
            String dataSourceId = parentIdentifier.getResourceString();
            
            // Resolve the parent id and try to get the business item from it.
            BusinessModel model = getMatchingBusinessModel(dataSourceId);
            if (model != null) {
                businessItem = model.getBusinessItemByID(businessId);
            }
        }
        
        // Did we find a business item?
        if (businessItem != null) {
            resource = new Resource(businessItem);
            resourceId.setResource(resource);
            
        } else {
            // We were unable to find a resource to which to resolve the resource id, so we have an error
            throw generateResourceResolutionError(resourceId);
        }
        
    }
    
    /**
     * Resolve a resource to a physical resource for the current scope.  We should only get here if the current
     * scope dictates physical resources
     * 
     * @param resourceId ResourceIdentifier to be resolved.
     * @throws ResourceIdentificationException Thrown if resource cannot be found using the specified resource id.
     * @throws MetadataException Thrown if any metadata errors are detected.
     */
    private void resolvePhysicalResource(ResourceIdentifier resourceId) throws ResourceIdentificationException, MetadataException {
        // Relational is tried first. Its error is discarded, so only the OLAP outcome reaches the
        // caller.
        try {
            resolveRelationalResource(resourceId);
        } catch (ResourceIdentificationException rie) {
            resolveOLAPResource(resourceId);
        }
    }
 
    /**
     * Resolve a resource to a relational database resource.  
     * 
     * @param resourceId ResourceIdentifier to be resolved.
     * @throws ResourceIdentificationException Thrown if resource cannot be found using the specified resource id.
     * @throws MetadataException Thrown if any metadata errors are detected.
     */
    private void resolveRelationalResource(ResourceIdentifier resourceId) throws ResourceIdentificationException, MetadataException {
        // A dotted reference is tried as a column before it is tried as a table. Column resolution
        // resolves the root as a table and sets its resource even when no column then matches.
        try {
            resolveColumn(resourceId);
        } catch (ResourceIdentificationException rie) {
            resolveTable(resourceId);
        }
    }
    
    /**
     * Resolve a resource id to a physical column for the current scope.
     * 
     * @param resourceId ResourceIdentifier to be resolved.
     * @throws ResourceIdentificationException Thrown if resource cannot be found using the specified resource id.
     * @throws MetadataException Thrown if any metadata errors are detected.
     */
    private void resolveColumn(ResourceIdentifier resourceId) throws ResourceIdentificationException, MetadataException {
        
        // Local variables
        Resource  resource  = null;
        
        // We should always be able to get the table id from the parent of a column id, if not throw an exception.
        if (resourceId.hasParent() == true) {           
            // First get the parent resource id - should be the table id
            ResourceIdentifier tableId = resourceId;
            // The root, not the direct parent, names the table. Everything below the root forms
            // the column name.
            while (tableId.hasParent()) {
                tableId = tableId.getParent();
            }
            
            // Now get the business table based on the id we found above
            resolveTable(tableId);
            
            // Get the resource from the parent, ensure we have an instance of DataSourceTable
            resource = tableId.getResource();
            // resolveTable throws when nothing is found, so this check mainly rejects data sources
            // that are not DataSourceTable.
            if (resource != null && 
                    resource.getBusinessModelResource() instanceof DataSourceTable) {
            
                // Now match the id string against each of the table's columns
                QualifiedColumn column = getMatchingColumn((DataSourceTable)resource.getBusinessModelResource(), tableId);
                
                // column should now point to our matching column
                resource = new Resource(column);
                resourceId.setResource(resource);
                
            } else {
                throw generateResourceResolutionError(resourceId);
            }
            
        } else {
            // If there is no parent at all fail - invalid
            throw generateResourceResolutionError(resourceId);
        }
        
    }
    
    /**
     * Resolve a resource id to a data source for the current scope.
     * 
     * @param resourceId ResourceIdentifier to be resolved.
     * @throws ResourceIdentificationException Thrown if resource cannot be found using the specified resource id.
     * @throws MetadataException Thrown if any metadata errors are detected.
     */
    private void resolveTable(ResourceIdentifier resourceId) throws ResourceIdentificationException, MetadataException {
        
        // Local variable setup
        DataSource dataSource = null;
        String     tableId     = null;
        Resource   resource     = null;
        
        // Get the table id from the resource identifier, we'll use this to find the data source
        tableId = resourceId.getResourceString();
        
        // Try to resolve the resource
        if (resourceId.hasParent() == false) {
            // Without a qualifying parent, search the entire model chain for
            // the data source until it is located or until all of the models
            // in the chain have been searched.
            BusinessModelChain models = this.new BusinessModelChain(_businessModelToUseForThisResource);
            
            // The first match in the chain wins, derived model before base models.
            while (models.hasBusinessModel()) {
                BusinessModel model = models.getBusinessModel();
                dataSource = model.getDataSourceByID(tableId);
                if (dataSource != null) {
                    break;
                }
            }
            
        } else {
            // The parent identifies a business model in the chain; try to get
            // the data source from it directly.
            ResourceIdentifier parentIdentifier = resourceId.getParent();
            // The qualifier must be a model id in the chain. If it is not, dataSource stays null
            // and a resolution error follows.
            String dataSourceId = parentIdentifier.getResourceString();
            
            // Resolve the parent id and try to get the data source from it.
            BusinessModel model = getMatchingBusinessModel(dataSourceId);
            if (model != null) {
                dataSource = model.getDataSourceByID(tableId);
            }
        }
        
        // Did we find a data source?
        if (dataSource != null) {
            resource = new Resource(dataSource);
            resourceId.setResource(resource);
            
        } else {
            // We were unable to find a resource to which to resolve the resource id, so we have an error
            throw generateResourceResolutionError(resourceId);
        }
        
    }
    
    /**
     * Locates the BusinessModel in the chain of business models that has a
     * particular ID.
     * @param 	id A String representation of the id that we need to find
     * @return 	The BusinessModel with the matching ID, or null if no matching
     * 			business model was found.
     * @throws MetadataException
     */
    private BusinessModel getMatchingBusinessModel(String id) throws MetadataException {
        BusinessModel matchingModel = null;
        
        // Build the model chain of the current business model and its base models
        BusinessModelChain models = this.new BusinessModelChain(_businessModelToUseForThisResource);
        
        // Iterate through the model chain until we find a matching id
        while (models.hasBusinessModel()) {
            BusinessModel model = models.getBusinessModel();
            // Ids are compared exactly, unlike column labels, which ignore case. Returns null when
            // no model in the chain has this id.
            if (model.getID().equals(id)) {
                matchingModel = model;
                break;
            }
        }
        
        return matchingModel;
    }
    
    /**
     * Locates the QualifiedColumn which corresponds to the ResourceIdentifier and its children
     * specified in the DataSourceTable.
     * @param   table DataSourceTable containing possible matching columns
     * @param   resourceId ResourceIdentifier containing the columns qualified name
     * @return  QualifiedColumn corresponding to the resourceId qualified name
     * @throws 	ResourceIdentificationException Thrown if no matching column is found
     * @throws MetadataException
     */
    private QualifiedColumn getMatchingColumn(DataSourceTable table, ResourceIdentifier resourceId) throws ResourceIdentificationException, MetadataException {
        QualifiedColumn matchingColumn = null;
        
        // We have a ResourceIdentifier and its children for the column.  
        // Go to the bottom of the column hierarchy and build the unqualified name.
        ResourceIdentifier childResource = resourceId.getChild();
        // Joins every descendant of the table identifier with dots. For example, T -> LIB -> COL
        // gives "LIB.COL", which is compared case-insensitively with each column label.
        StringBuffer columnName = new StringBuffer();
        while (childResource != null) {
            columnName.append(childResource.getResourceString());
            childResource = childResource.getChild();
            if (childResource != null) {
                columnName.append('.');
            }
        }
        
        // columnName should now contain QualifiedColumn string.  Compare it with the
        // labels of all the columns in the DataSourceTable.
        Collection columns = table.getColumns();
        for (Iterator i = columns.iterator(); i.hasNext();) {
            QualifiedColumn c = (QualifiedColumn)i.next();
            String fullyQualifiedColumn = c.getLabel();
            if (columnName.toString().equalsIgnoreCase(fullyQualifiedColumn)) {
                matchingColumn = c;
                break;
            }
        }
        
        // If we didn't find a match, then throw a resolution error
        if (matchingColumn == null) {
            // Built from the table identifier: the message names the deepest segment, but the
            // start and end positions are those of the table identifier.
            throw generateResourceResolutionError(resourceId);
        }
        
        return matchingColumn;
    }
    
    /**
     * Resolve a resource id to an OLAP resource for the current scope.
     * 
     * @param resourceId ResourceIdentifier to be resolved.
     * @throws ResourceIdentificationException Thrown if resource cannot be found using the specified resource id.
     * @throws MetadataException Thrown if any metadata errors are detected.
     */
    private void resolveOLAPResource(ResourceIdentifier resourceId) throws ResourceIdentificationException, MetadataException {
        
        // Classification is by depth only. One segment is a dimension, two a hierarchy or measure,
        // three a level, and four a measure. Five or more segments match nothing and leave the
        // identifier unresolved without an error.
        if (isDimension(resourceId)) {
            
            resolveDimension(resourceId);
            
        } else if (isHierarchy(resourceId)) { 
            
            // Two segments fit both a hierarchy and a measure. The hierarchy is tried first, and
            // the measure only if that fails.
            try {
                resolveHierarchy(resourceId);
            } catch (ResourceIdentificationException rise) {
                if (isMeasure(resourceId)) {
                    resolveMeasure(resourceId);
                } else {
                    throw rise;
                }
            }
            
        } else if (isMeasure(resourceId)) {
            
            resolveMeasure(resourceId);
            
        } else if (isLevel(resourceId)) {
            
            resolveLevel(resourceId);
            
        }
        
    }
    
    /**
     * Does this ResourceIdentifier represent an OLAP Dimension.
     * 
     * @param   id ResourceIdentifier
     * @return  boolean boolean indicating whether this ResourceIdentifier is a dimension.
     */
    private boolean isDimension(ResourceIdentifier id) {
        // Null yields false, which lets isHierarchy, isLevel and isMeasure pass getParent()
        // results straight in.
        return (id != null) ? (!id.hasParent()) : false;
    }

    /**
     * Does this ResourceIdentifier represent an OLAP Hierarchy.
     * 
     * @param   id ResourceIdentifier
     * @return  boolean boolean indicating whether this ResourceIdentifier is a hierarchy.
     */
    private boolean isHierarchy(ResourceIdentifier id) {
        return (id != null) ? isDimension(id.getParent()) : false;
    }

    /**
     * Does this ResourceIdentifier represent an OLAP Level.
     * 
     * @param   id ResourceIdentifier
     * @return  boolean boolean indicating whether this ResourceIdentifier is a level.
     */
    private boolean isLevel(ResourceIdentifier id) {
        return (id != null) ? isHierarchy(id.getParent()) : false;
    }
    
    /**
     * Does this ResourceIdentifier represent an OLAP Measure.
     * 
     * @param   id ResourceIdentifier   
     * @return  boolean boolean indicating whether this ResourceIdentifier is a measure.
     */
    private boolean isMeasure(ResourceIdentifier id) {
        // True for two segments (dimension.measure) and for four
        // (dimension.hierarchy.level.measure).
        return (id != null) ? isDimension(id.getParent()) || isLevel(id.getParent()) : false;
    }
    
    /**
     * Helper method to resolve Dimension.
     * 
     * @param resourceId ResourceIdentifier to be resolved.
     * @throws ResourceIdentificationException Thrown if resource cannot be found using the specified resource id.
     * @throws MetadataException Thrown if any metadata errors are detected.
     */
    private void resolveDimension(ResourceIdentifier resourceId) throws ResourceIdentificationException, MetadataException {
        
        // Local variable setup
        Resource  resource  = null;
        // The DataSourceCube class object used below is loaded once into a static field and reused
        // on later calls.
        Dimension dimension = null;
        
        // Cubes of the business model
        List cubes = _businessModelToUseForThisResource.getObjects(true, dataSourceCubeClass == null ? (dataSourceCubeClass = classForName("com.ralnoro.iquery.metadata.business.DataSourceCube")) : dataSourceCubeClass);
        
        // Search the dimensions of the first cube
        if (cubes != null && cubes.size() != 0) {
            String dimensionName = resourceId.getResourceString();     
            // Only the first cube returned is searched, so a dimension that exists only in another
            // cube is not found. Labels are compared case-sensitively.
            List dimensions = ((DataSourceCube)cubes.get(0)).getDimensions();
            for (Iterator i = dimensions.iterator(); i.hasNext();) {
                Dimension d = (Dimension)i.next();
                if (dimensionName.equals(d.getLabel())) {
                    dimension = d;
                    break;
                }
            }

            // Did we find a dimension
            if (dimension != null) {
                // A match that is not a BusinessModelResource gives an invalid-resource error,
                // distinct from the not-found error below.
                if (dimension instanceof BusinessModelResource) {
                    resource = new Resource(dimension);
                    resourceId.setResource(resource);
                } else {
                    throw generateInvalidResourceError(resourceId);
                }
            } else {
                throw generateResourceResolutionError(resourceId);
            }

        } else {
            throw generateResourceResolutionError(resourceId);
        }
        
    }
    
    /**
     * Helper method to resolve Hierarchy.
     * 
     * @param idenfitier ResourceIdentifier to be resolved.
     * @throws ResourceIdentificationException Thrown if resource cannot be found using the specified resource id.
     * @throws MetadataException Thrown if any metadata errors are detected.
     */
    private void resolveHierarchy(ResourceIdentifier idenfitier) throws ResourceIdentificationException, MetadataException {
    
        Resource  resource   = null;
        Hierarchy hierarchy  = null;
        String  hierarchyId = idenfitier.getResourceString();
        // The parent is resolved as a dimension first. If that fails, its error, positioned at the
        // parent, propagates instead of one for the hierarchy.
        ResourceIdentifier parentIdentifier = idenfitier.getParent();
        
        // Resolve the parent id, should be a dimension
        resolveDimension(parentIdentifier);
        
        // Get the dimension to which we should have resolved the id
        Dimension dimension = (Dimension) parentIdentifier.getResource().getBusinessModelResource();

        // Get the hierarchies, then find the one sought
        List hierarchies = dimension.getHierarchies();
        // Labels are compared case-sensitively, and the first match wins.
        for (Iterator i = hierarchies.iterator(); i.hasNext();) {
            Hierarchy h = (Hierarchy)i.next();
            if (hierarchyId.equals(h.getLabel())) {
                hierarchy = h;
                break;
            }
        }
        
        //  Did we find a hierarchy
        if (hierarchy != null) {
            if (hierarchy instanceof BusinessModelResource) {
                resource = new Resource(hierarchy);
                idenfitier.setResource(resource);
            } else {
                throw generateInvalidResourceError(idenfitier);
            }
        } else {
            throw generateResourceResolutionError(idenfitier);
        }

    }
    
    /**
     * Resolve a resource id to an OLAP measure for the current scope.  The measure is
     * looked up among the measures of the cube that owns the root dimension.
     * 
     * @param resourceId ResourceIdentifier to be resolved.
     * @throws ResourceIdentificationException Thrown if resource cannot be found using the specified resource id.
     * @throws MetadataException Thrown if any metadata errors are detected.
     */
    private void resolveMeasure(ResourceIdentifier resourceId) throws ResourceIdentificationException, MetadataException {
        
        // Local variable setup
        Resource    resource     = null;
        Measure       measure       = null;
        ResourceIdentifier dimensionId = null;
        
        // Get the parent dimension id - there should always be one
        ResourceIdentifier parentIdentifier = resourceId;
        // Both measure shapes have the dimension as their root, so walking to the root finds it
        // for two- and four-segment references alike.
        while (parentIdentifier.hasParent()) {
            parentIdentifier = parentIdentifier.getParent();
        }
        dimensionId = parentIdentifier;
                
        // Get the dimension to which we should have resolved the id
        resolveDimension(dimensionId);
        Dimension dimension = (Dimension) dimensionId.getResource().getBusinessModelResource();
        
        // Get the measures of the owning cube, then find the one sought
        Iterator measures  = dimension.getOwningCube().getMeasures().iterator();
        // Measures come from the dimension's owning cube, so in the four-segment form the
        // hierarchy and level segments are not checked against it.
        String   measureId = resourceId.getResourceString();
        while (measures.hasNext()) {
            Measure m = (Measure)measures.next();
            if (measureId.equals(m.getLabel())) {
                measure = m;
                break;
            }
        }

        //  Did we find a measure
        if (measure != null) {
            if (measure instanceof BusinessModelResource) {
                resource = new Resource(measure);
                resourceId.setResource(resource);
            } else {
                throw generateInvalidResourceError(resourceId);
            }
        } else {
            throw generateResourceResolutionError(resourceId);
        }
        
    }
    
    /**
     * Resolve a resource id to an OLAP level for the current scope.
     * 
     * @param resourceId ResourceIdentifier to be resolved.
     * @throws ResourceIdentificationException Thrown if resource cannot be found using the specified resource id.
     * @throws MetadataException Thrown if any metadata errors are detected.
     */
    private void resolveLevel(ResourceIdentifier resourceId) throws ResourceIdentificationException, MetadataException {
        
        // Local variable setup
        Resource  resource  = null;
        Level     level     = null;
        String  levelId   = resourceId.getResourceString();
        // Resolving the parent as a hierarchy also resolves the grandparent as a dimension, so
        // each step leaves a resource on its own identifier.
        ResourceIdentifier parentIdentifier = resourceId.getParent();
                
        // First resolve the parent id, should be a hierarchy
        resolveHierarchy(parentIdentifier);
        
        // Get the hierarchy to which we should have resolved the id
        Hierarchy hierarchy = (Hierarchy) parentIdentifier.getResource().getBusinessModelResource();
        
        // Get the levels, then find the one sought
        List levels = hierarchy.getLevels();
        for (Iterator i = levels.iterator(); i.hasNext();) {
            Level l = (Level)i.next();
            if (levelId.equals(l.getLabel())) {
                level = l;
                break;
            }
        }

        //  Did we find a level
        if (level != null) {
            if (level instanceof BusinessModelResource) {
                resource = new Resource(level);
                resourceId.setResource(resource);
            } else {
                throw generateInvalidResourceError(resourceId);
            }
        } else {
            throw generateResourceResolutionError(resourceId);
        }               
        
    }
    
    /**
     * Generates a ResourceIdentificationException detailing a metadata error that occurred
     * while resolving a resource.
     * 
     * @param msg Message of the metadata error.
     * @param resourceId ResourceIdentifier that couldn't be resolved.
     * @return ResourceIdentificationException to be thrown at a later date.
     */
    private ResourceIdentificationException generateMetadataError( String msg, ResourceIdentifier resourceId) throws MetadataException {

        // Get the most nested identifier, this will give us the string we need to display in the error
        ResourceIdentifier mostNestedIdentifier = resourceId;
        // The message names the deepest descendant, while the start and end positions come from
        // resourceId itself.
        mostNestedIdentifier = getMostNestedIdentifier(resourceId);
        
        // The argument order must match the METADATA_ERROR message: metadata message, resource
        // name, start, end.
        Object messageArgs[] = {
        		msg,
				mostNestedIdentifier.toString(),					// Name of resource in error
                new Integer(resourceId.getStartIndex()),			// Starting position of the error
                new Integer(resourceId.getEndIndex())				// Ending position of the error
        };
        
        // i18n/iquery error info
        return new ResourceIdentificationException(IQMetadataResourceBundle.getMessageString(METADATA_ERROR, messageArgs), _scope, resourceId.getStartIndex(), resourceId.getEndIndex());
    }
    
    /**
     * Generates a ResourceIdentificationException detailing that a resource couldn't be resolved.
     * 
     * @param resourceId ResourceIdentifier that couldn't be resolved.
     * @return ResourceIdentificationException to be thrown at a later date.
     */
    private ResourceIdentificationException generateResourceResolutionError(ResourceIdentifier resourceId) throws MetadataException {
        
        // Get the most nested identifier, this will give us the string we need to display in the error
        ResourceIdentifier mostNestedIdentifier = resourceId;
        // RESOURCE_RESOLUTION_ERROR takes resource name, start and end, with no leading message
        // text as in the metadata error.
        mostNestedIdentifier = getMostNestedIdentifier(resourceId);
        
        // Generate error
        Object messageArgs[] = {
                mostNestedIdentifier.toString(),					// Name of resource in error
                new Integer(resourceId.getStartIndex()),	// Starting position of the error
                new Integer(resourceId.getEndIndex())		// Ending position of the error
        };
        
        // i18n/iquery error info
        return new ResourceIdentificationException(IQMetadataResourceBundle.getMessageString(RESOURCE_RESOLUTION_ERROR, messageArgs), _scope, resourceId.getStartIndex(), resourceId.getEndIndex());
    }
    
    /**
     * Generates a ResourceIdentificationException detailing that a resource wasn't
     * a valid BusinessModelResource.
     * 
     * @param resourceId ResourceIdentifier that couldn't be resolved.
     * @return ResourceIdentificationException to be thrown at a later date.
     */
    private ResourceIdentificationException generateInvalidResourceError(ResourceIdentifier resourceId) {
            
        // Get the most nested identifier, this will give us the string we need to display in the error
        ResourceIdentifier mostNestedIdentifier = resourceId;
        // Same argument layout as the resolution error, but the INVALID_RESOURCE_ERROR text
        // reports a found item that is not a BusinessModelResource.
        mostNestedIdentifier = getMostNestedIdentifier(resourceId);
        
        // Generate error
        Object messageArgs[] = {
                mostNestedIdentifier.toString(),			// Name of resource in error
                new Integer(resourceId.getStartIndex()),	// Starting position of the error
                new Integer(resourceId.getEndIndex())		// Ending position of the error
        };
            // i18n/iquery error info
        return new ResourceIdentificationException(IQMetadataResourceBundle.getMessageString(INVALID_RESOURCE_ERROR, messageArgs), _scope, resourceId.getStartIndex(), resourceId.getEndIndex());
    }
    
    /**
     * Get the most nested ResourceIdentifier.
     * 
     * @param resourceId ResourceIdentifier from which to get the most nested ResourceIdentifier
     * @return ResourceIdentifier this will be a child with no descendants
     */
    private ResourceIdentifier getMostNestedIdentifier(ResourceIdentifier resourceId) {
        ResourceIdentifier mostNestedIdentifier = resourceId;
        // An identifier with no child is returned itself.
        while (mostNestedIdentifier.hasChild()) {
            mostNestedIdentifier = mostNestedIdentifier.getChild();
        }
        return mostNestedIdentifier;
    }

    /**
     * Retrieve a Class object by name.  This should only used for loading classes that actually
     * exist.
     * 
     * @param name String of a class name this should be the fully qualified class name
     *        as returned by Class.getName().
     * @return Class represented by the given name.
     */
    static Class classForName(String name) {
        try {
            return Class.forName(name);
        }
        catch (ClassNotFoundException e) {
            // Turns the checked exception into an Error so callers such as resolveDimension need
            // not declare it. A missing class therefore escapes the catches in resolveResources
            // rather than being collected as a resolution error.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
    
    /*
     * Class representing a chain of business models: a business model
     * followed by its base models.
     */
    
    class BusinessModelChain {
        /**
         * Holds the current model, not the one after it.
         */
        BusinessModel next;
        int    cursor;
        
        BusinessModelChain(BusinessModel models) {
            this.next = models;
            cursor = 0;
        }
        
        boolean hasBusinessModel() {
            // cursor only shows whether getBusinessModel has been called yet. After that, each
            // call here moves one model up the chain, so callers must call getBusinessModel
            // exactly once per true result. For example, with model A whose base is B: has -> A,
            // get, has -> B, get, has -> false.
            if (cursor != 0) {
                // Once the cursor has been moved we have to move the "current"
                // business model up the chain
                
                next = next.getBaseModel();
            }
            
            // The next pointer should offer the next "current" business model, 
            // if it isn't null
            return (next != null);
        }
        
        BusinessModel getBusinessModel() {
            // Only whether cursor is zero matters; its count is not otherwise used.
            ++cursor;
            return next;
        }
    }
    
    /***** Static ivars *****/
    
    static Class dataSourceCubeClass;
}
