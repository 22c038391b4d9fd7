/*
 * Defines a fixed set of nineteen resource kinds. Each kind ties a physical resource kind to an
 * OMA usage-modeling type number, a public type name and flags for parent, child and search
 * support. Lazily built static tables map implementation classes to kinds, used by getType and
 * createUnresolvedPhysicalResource, and map kinds to their allowed parent kinds, used by
 * getParentTypes and isSuitableParentType. Ordinals index _ordinalLookup, which drives compareTo,
 * first, last, predecessor and successor. Level with QualifiedLevel, and Measure with
 * CalculatedMeasure, count as equal under equals and hashCode, so each pair shares hash-map
 * entries.
 */
package com.ralnoro.iquery.metadata.resourceutil.physical;

import com.ralnoro.iquery.IQueryServicesRuntimeException;
import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.impl.AbstractBase;
import com.ralnoro.iquery.metadata.business.impl.AbstractEnumerationObject;
import com.ralnoro.iquery.metadata.business.impl.ResourceRelationshipInterface;
import com.ralnoro.iquery.metadata.physical.PhysicalResource;
import com.ralnoro.iquery.util.impl.MessageFormatter;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An enumeration type to maintain an association between ExternalResource
 * subtypes and their OMA and public API equivalents.
 *
 */
public class ExternalResourceType extends AbstractEnumerationObject
		implements Comparable<ExternalResourceType> {

	/**
	 * Every member in registration order, filled through registerInstance. The copy-on-write list
	 * lets enumeration and the metadata-type search iterate without locking.
	 */
	private static final CopyOnWriteArrayList<ExternalResourceType> allDefined = new CopyOnWriteArrayList<ExternalResourceType>();

	/**
	 * Indexed by ordinal and sized 19 to hold ordinals 0 through 18. A new member needs a new
	 * ordinal and a bigger array, or its constructor fails with ArrayIndexOutOfBoundsException
	 * while the class initializes. It must stay declared before the members, because each
	 * constructor writes into it and static fields initialize in source order.
	 */
	private static ExternalResourceType[] _ordinalLookup = new ExternalResourceType[19];
	
	// ordinals for the members of the enumeration
	private static final int WORKSPACESERVER_ORDINAL = 0;
	private static final int LIBRARY_ORDINAL = 1;
	private static final int RELATIONALSCHEMA_ORDINAL = 2;
	private static final int DATABASESCHEMA_ORDINAL = 3;
	private static final int TABLE_ORDINAL = 4;
	private static final int COLUMN_ORDINAL = 5;
	private static final int STOREDPROCESS_ORDINAL = 6;
	private static final int OLAPSERVER_ORDINAL = 7;
	private static final int OLAPSCHEMA_ORDINAL = 8;
	private static final int CUBE_ORDINAL = 9;
	private static final int MEASURE_ORDINAL = 10;
	private static final int DIMENSION_ORDINAL = 11;
	private static final int HIERARCHY_ORDINAL = 12;
	private static final int LEVEL_ORDINAL = 13;
	private static final int QUALIFIED_LEVEL_ORDINAL = 14;
	private static final int PROMPT_ORDINAL = 15;
	private static final int CALCULATED_MEASURE_ORDINAL = 16;
	private static final int CALCULATED_MEMBER_ORDINAL = 17;
	private static final int NAMED_SET_ORDINAL = 18;
	
	/**
	 * Position in the defining order, 0 to 18. It serves as the array index, as the basis of
	 * compareTo and as the hash code.
	 */
	private final int ordinal;

	// the corresponding value that the association represents in the OMA type
	// enumeration OMAUsageModeling
	private final int _omaUsageModelingType;

	// the corresponding value that the association represents in the public API
	private final String _publicType;

	private final boolean _hasParentType;
	private final boolean _hasChildType;
	private final boolean _searchable;
	/**
	 * Implementation class name that createUnresolvedPhysicalResource loads when the class table
	 * has no entry for this member.
	 */
	private final String _className;

	public static final ExternalResourceType WorkspaceServer = new ExternalResourceType(
			"WorkspaceServer", WORKSPACESERVER_ORDINAL, 0,
			"ApplicationServer", false, true, true);

	/**
	 * Shares OMA type 2 and public type with DatabaseSchema, so a lookup by metadata type can
	 * return only whichever of the two comes first in allDefined.
	 */
	public static final ExternalResourceType RelationalSchema = new ExternalResourceType(
			"RelationalSchema", RELATIONALSCHEMA_ORDINAL, 2, "DatabaseSchema",
			true, true, true);

	public static final ExternalResourceType DatabaseSchema = new ExternalResourceType(
			"DatabaseSchema", DATABASESCHEMA_ORDINAL, 2, "DatabaseSchema",
			true, true, true);

	public static final ExternalResourceType Library = new ExternalResourceType(
			"Library", LIBRARY_ORDINAL, 3, "Library", true, true, true);

	public static final ExternalResourceType Table = new ExternalResourceType(
			"Table", TABLE_ORDINAL, 4, "Table", true, true, true);

	public static final ExternalResourceType Column = new ExternalResourceType(
			"Column", COLUMN_ORDINAL, 5, "Column", true, false, false);

	public static final ExternalResourceType StoredProcess = new ExternalResourceType(
			"StoredProcess", STOREDPROCESS_ORDINAL, 12, "StoredProcess", true, false,
			true);

	public static final ExternalResourceType OLAPServer = new ExternalResourceType(
			"OLAPServer", OLAPSERVER_ORDINAL, 0, "ApplicationServer", false,
			true, true);

	public static final ExternalResourceType OLAPSchema = new ExternalResourceType(
			"OLAPSchema", OLAPSCHEMA_ORDINAL, 6, "OLAPSchema", true, true, true);

	public static final ExternalResourceType Cube = new ExternalResourceType(
			"Cube", CUBE_ORDINAL, 7, "Cube", true, true, true);

	public static final ExternalResourceType Measure = new ExternalResourceType(
			"Measure", MEASURE_ORDINAL, 11, "Measure", true, false, false);

	public static final ExternalResourceType Dimension = new ExternalResourceType(
			"Dimension", DIMENSION_ORDINAL, 8, "Dimension", true, true, false);

	public static final ExternalResourceType Hierarchy = new ExternalResourceType(
			"Hierarchy", HIERARCHY_ORDINAL, 9, "Hierarchy", true, true, false);

	public static final ExternalResourceType Level = new ExternalResourceType(
			"Level", LEVEL_ORDINAL, 10, "Level", true, false, false);

	/**
	 * Shares OMA type 10 and public type with Level, and equals treats the two as the same member.
	 */
	public static final ExternalResourceType QualifiedLevel = new ExternalResourceType(
			"QualifiedLevel", QUALIFIED_LEVEL_ORDINAL, 10, "Level", true, false, false);

	/**
	 * The only member built with an explicit class name and no OMA type, so it has no OMR type and
	 * is instantiated by name.
	 */
	public static final ExternalResourceType Prompt = new ExternalResourceType(
			"Prompt", PROMPT_ORDINAL, "com.ralnoro.iquery.metadata.physical.jfs.JFSPrompt", "Prompt",
			true, false, false);
	
	public static final ExternalResourceType CalculatedMeasure = new ExternalResourceType(
			"CalculatedMeasure", CALCULATED_MEASURE_ORDINAL, 14, "CalculatedMeasure",
			true, false, false);
	
	public static final ExternalResourceType CalculatedMember = new ExternalResourceType(
			"CalculatedMember", CALCULATED_MEMBER_ORDINAL, 16, "CalculatedMember",
			true, false, false);
	
	public static final ExternalResourceType NamedSet = new ExternalResourceType(
			"NamedSet", NAMED_SET_ORDINAL, 15, "NamedSet", true, false, false);


	/**
	 * Maps exact implementation classes to members, and several classes can map to one member.
	 * Insertion order matters, because createUnresolvedPhysicalResource takes the first class
	 * found for a member.
	 */
	private static final Map<Class<?>, ExternalResourceType> _lookupEnumTypeByClass = new LinkedHashMap<Class<?>, ExternalResourceType>();

	/**
	 * Keyed through the overridden equals and hashCode, so Level and QualifiedLevel share one
	 * entry, as do Measure and CalculatedMeasure.
	 */
	private static final Map<ExternalResourceType, ExternalResourceType[]> _parentTypeLookupByType = new HashMap<ExternalResourceType, ExternalResourceType[]>();

	/**
	 * Derives the class name from the OMA type through OMAUsageModeling.getOMATypeName.
	 */
	private ExternalResourceType(String name, int position,
			int repositoryResourceDefsType, String publicType, boolean hasParentType,
			boolean hasChildType, boolean searchable) {
		this(name, OMAUsageModeling.getOMATypeName(repositoryResourceDefsType), 
				position, repositoryResourceDefsType, publicType, hasParentType, hasChildType, searchable);
	}

	/**
	 * For members without an OMA type: stores -1 as the type and keeps the given class name.
	 */
	private ExternalResourceType(String name, int position,
			String className, String publicType, boolean hasParentType,boolean hasChildType,boolean searchable) {

		this(name, className, position, -1, publicType, hasParentType, hasChildType, searchable);
	}

	private ExternalResourceType(String name, String className, int position,
			int repositoryResourceDefsType, String publicType, boolean hasParentType,
			boolean hasChildType, boolean searchable) {
		// The message key is built from the name; for example, "Table" gives
		// "ExternalResourceType.type.Table.txt".
		super("ExternalResourceType.type." + name + ".txt", name, name);

		ordinal = position;
		_ordinalLookup[position] = this;
		_omaUsageModelingType = repositoryResourceDefsType;
		_publicType = publicType;
		_hasParentType = hasParentType;
		_hasChildType = hasChildType;
		_searchable = searchable;
		_className = className;
	}

	public String getPublicType() {
		return _publicType;
	}

	public String getOMRType() {
		if (_omaUsageModelingType == -1) {
			return null;
		}
		return OMAUsageModeling.getOMATypeName(_omaUsageModelingType);
	}

	/**
	 * Returns the name of the association to this object type from the passed
	 * in parent type
	 * 
	 * @param parentType parent Type
	 * @return the name of the OMA assocation
	 */
	public String getOMAParentAssocationToTypeName(ExternalResourceType parentType) {
		if (_omaUsageModelingType == -1) {
			return null;
		}
		// A null parent passes -1 as the parent OMA type to the association lookup.
		int parentResourceDefsType = parentType == null ? -1 : parentType._omaUsageModelingType;
		return OMAUsageModeling.getAssociationName(parentResourceDefsType, _omaUsageModelingType);
	}

	/**
	 * Returns the name of the association to the passed in target type from
	 * this object type
	 * 
	 * @param targetType child Type
	 * @return the name of the OMA assocation
	 */
	public String getOMAChildAssociationToTypeName(ExternalResourceType targetType) {
		return getAssociationToTypeName(targetType);
	}

	/**
	 * Returns the name of the association to the passed in target type from
	 * this object type
	 * 
	 * @param targetType child Type
	 * @return the name of the OMA assocation
	 */
	public String getAssociationToTypeName(ExternalResourceType targetType) {
		if (_omaUsageModelingType == -1) {
			return null;
		}
		// A null target passes -1 as the target OMA type; this type's number always comes first,
		// the reverse of the parent lookup.
		int targetOMAType = targetType == null ? -1 : targetType._omaUsageModelingType;
		return OMAUsageModeling.getAssociationName(_omaUsageModelingType, targetOMAType);
	}

	/**
	 * Returns whether this type has parent types for the model hierarchy.
	 */
	public boolean hasParentType() {
		return _hasParentType;
	}

	/**
	 * Retrieve the list of parent types that this type can have.
	 */
	public ExternalResourceType[] getParentTypes() {
		// The map is filled on first use while holding its lock, so callers that arrive together
		// fill it only once.
		synchronized (_parentTypeLookupByType) {
		if (_parentTypeLookupByType.size() == 0) {
			_parentTypeLookupByType.put(WorkspaceServer, new ExternalResourceType[0]);
			_parentTypeLookupByType.put(DatabaseSchema, new ExternalResourceType[] { Library });
			_parentTypeLookupByType.put(RelationalSchema, new ExternalResourceType[] { WorkspaceServer });
			_parentTypeLookupByType.put(Library, new ExternalResourceType[] { WorkspaceServer, Library });
			_parentTypeLookupByType.put(Table, new ExternalResourceType[] { DatabaseSchema, Library });
			_parentTypeLookupByType.put(Column, new ExternalResourceType[] { Table });

			_parentTypeLookupByType.put(OLAPServer, new ExternalResourceType[0]);
			_parentTypeLookupByType.put(OLAPSchema, new ExternalResourceType[] { OLAPServer });
			_parentTypeLookupByType.put(Cube, new ExternalResourceType[] { OLAPSchema });
			_parentTypeLookupByType.put(Measure, new ExternalResourceType[] { Cube });
			_parentTypeLookupByType.put(Dimension, new ExternalResourceType[] { Cube });
			_parentTypeLookupByType.put(Hierarchy, new ExternalResourceType[] { Dimension });
			_parentTypeLookupByType.put(Level, new ExternalResourceType[] { Hierarchy });
			// QualifiedLevel equals Level, so this put replaces the value in Level's existing
			// entry. Both arrays hold only Hierarchy, so lookups stay the same; the same holds for
			// Measure and CalculatedMeasure.
			_parentTypeLookupByType.put(QualifiedLevel, new ExternalResourceType[] { Hierarchy });

			_parentTypeLookupByType.put(StoredProcess, new ExternalResourceType[] { WorkspaceServer, OLAPServer });
			_parentTypeLookupByType.put(Prompt, new ExternalResourceType[0]);
			
			_parentTypeLookupByType.put(CalculatedMeasure, new ExternalResourceType[] { Cube });
			_parentTypeLookupByType.put(CalculatedMember, new ExternalResourceType[] { Hierarchy });
			_parentTypeLookupByType.put(NamedSet, new ExternalResourceType[] { Hierarchy });

		}

		// Returns the stored array itself, not a copy.
		return _parentTypeLookupByType.get(this);
		}
	}

	/**
	 * Returns whether this type has child types for the model hierarchy.
	 */
	public boolean hasChildType() {
		return _hasChildType;
	}

	/**
	 * Returns whether this type is searchable.
	 */
	public boolean isTypeSearchable() {
		return _searchable;
	}

	public static String getMetadataTypeForPhysicalResource(PhysicalResource res) throws RuntimeException {
		String returnType = "Root"; // returned for a null resource
		if (res != null) {
			// getMetadataType throws IQueryServicesRuntimeException when the resolved type has no
			// OMA type.
			ExternalResourceType type = getType(res);
			returnType = type.getMetadataType(res);
		}
		return returnType;
	}

	public static ExternalResourceType getExternalResourceTypeForMetadataType(String metadataType) {
		ExternalResourceType returnValue = null;

		// Linear scan in registration order that returns the first match. Members sharing an OMA
		// type, such as Level and QualifiedLevel (10), can only ever yield the one found first.
		for (ExternalResourceType type : allDefined) {
			String OMATypeName = OMAUsageModeling.getOMATypeName(type._omaUsageModelingType);
			if (OMATypeName.equals(metadataType)) {
				returnValue = type;
				break;
			}
		}

		return returnValue;
	}

	/**
	 * The child's parent list is looked up through equals, but each listed parent is compared to
	 * parent by identity. For example, (Column, Table) and (Table, Library) give true, and a null
	 * child gives false.
	 */
	public static boolean isSuitableParentType(ExternalResourceType child, ExternalResourceType parent) {
		boolean returnValue = false;
		if (child != null) {
			ExternalResourceType[] targetParents = child.getParentTypes();
			if (targetParents != null) {
				for (int i = 0; i < targetParents.length && !returnValue; i++) {
					if (targetParents[i] == parent) {
						returnValue = true;
					}
				}
			}
		}
		return returnValue;
	}

	/**
	 * Returns the ExternalResourceType associated with the given resource.
	 */
	public static ExternalResourceType getType(PhysicalResource res) {

		ExternalResourceType returnValue = null;

		if (res != null) {
			if (res instanceof ResourceRelationshipInterface) {
				// Resources that know their own kind answer directly. Others are looked up by
				// exact runtime class, so a subclass of a listed class is not found and raises the
				// runtime exception below.
				returnValue = ((ResourceRelationshipInterface) res).getResourceType();
			} else {
				returnValue = getEnumTypeByClass(res.getClass());
				if (returnValue == null) {

					MessageFormatter formatter = IQMetadataResourceBundle.getMessageFormatter("ExternalResourceType.invalidResource.fmt.txt",
							res.getLabel(), res.getClass());
					throw new IQueryServicesRuntimeException(formatter);
				}
			}
		}
		return returnValue;
	}

	/**
	 * Static synchronized like lookupEnumTypeByClass, so both hold the class lock and the nested
	 * call re-enters it.
	 */
	private static synchronized ExternalResourceType getEnumTypeByClass(Object key) {
		return lookupEnumTypeByClass().get(key);
	}

	/**
	 * @return the class table, filled lazily on the first call
	 */
	private static synchronized Map<Class<?>, ExternalResourceType> lookupEnumTypeByClass() {
		// The table is filled on the first call, and later calls see it non-empty.
		if (_lookupEnumTypeByClass.isEmpty()) {
			initLookupEnumTypeByClass();
		}
		return _lookupEnumTypeByClass;
	}

	private static void initLookupEnumTypeByClass() {

		// Insertion order decides which class createUnresolvedPhysicalResource picks. For Table it
		// is OMATable, ahead of DataSourceTableImpl2 and the in-memory tables; for Column it is
		// OMAColumn, and for Library it is OMASASLibrary.
		_lookupEnumTypeByClass.put(com.ralnoro.iquery.metadata.physical.oma.OMASASWorkspaceServer.class,
				WorkspaceServer);
		_lookupEnumTypeByClass.put(com.ralnoro.iquery.metadata.physical.oma.OMASASOlapServer.class,
				OLAPServer);
		_lookupEnumTypeByClass.put(com.ralnoro.iquery.metadata.physical.oma.OMASASLibrary.class,
				Library);
		_lookupEnumTypeByClass.put(com.ralnoro.iquery.metadata.physical.oma.OMADatabaseSchema.class,
				DatabaseSchema);
		_lookupEnumTypeByClass.put(com.ralnoro.iquery.metadata.physical.oma.OMATable.class,
				Table);
		_lookupEnumTypeByClass.put(com.ralnoro.iquery.metadata.business.impl.DataSourceTableImpl2.class,
				Table);
		_lookupEnumTypeByClass.put(com.ralnoro.iquery.metadata.physical.oma.OMAColumn.class,
				Column);
		_lookupEnumTypeByClass.put(com.ralnoro.iquery.metadata.business.impl.QualifiedColumnImpl.class,
				Column);
		_lookupEnumTypeByClass.put(com.ralnoro.iquery.metadata.physical.oma.OMAOlapSchema.class,
				OLAPSchema);
		_lookupEnumTypeByClass.put(com.ralnoro.iquery.metadata.physical.oma.OMACube.class,
				Cube);
		_lookupEnumTypeByClass.put(com.ralnoro.iquery.metadata.physical.oma.OMADimension.class,
				Dimension);
		_lookupEnumTypeByClass.put(com.ralnoro.iquery.metadata.physical.oma.OMAHierarchy.class,
				Hierarchy);
		_lookupEnumTypeByClass.put(com.ralnoro.iquery.metadata.physical.oma.OMALevel.class,
				Level);
		_lookupEnumTypeByClass.put(com.ralnoro.iquery.metadata.physical.oma.OMAQualifiedLevel.class,
				QualifiedLevel);
		_lookupEnumTypeByClass.put(com.ralnoro.iquery.metadata.physical.oma.OMAMeasure.class,
				Measure);
		_lookupEnumTypeByClass.put(com.ralnoro.iquery.metadata.physical.oma.OMACalculatedMeasure.class,
				CalculatedMeasure);
		_lookupEnumTypeByClass.put(com.ralnoro.iquery.metadata.physical.jfs.JFSStoredProcess.class,
				StoredProcess);
		_lookupEnumTypeByClass.put(com.ralnoro.iquery.metadata.physical.oma.OMARelationalSchema.class,
				RelationalSchema);
		_lookupEnumTypeByClass.put(com.ralnoro.iquery.metadata.physical.oma.OMANamedSet.class,
				NamedSet);
		_lookupEnumTypeByClass.put(com.ralnoro.iquery.metadata.physical.oma.OMACalculatedMember.class,
				CalculatedMember);
		_lookupEnumTypeByClass.put(com.ralnoro.iquery.metadata.physical.inmemory.InMemoryQueryTable.class,
				Table);
		_lookupEnumTypeByClass.put(com.ralnoro.iquery.metadata.physical.inmemory.InMemoryTable.class,
				Table);
		_lookupEnumTypeByClass.put(com.ralnoro.iquery.metadata.physical.inmemory.InMemoryColumn.class,
				Column);
		_lookupEnumTypeByClass.put(com.ralnoro.iquery.metadata.physical.inmemory.InMemorySASLibrary.class,
				Library);

	}

	// Comparable interface implementation

	@Override
	public int compareTo(ExternalResourceType arg) {
		// Ordinals lie in 0 to 18, so the difference cannot overflow. For example, Cube (9)
		// against Table (4) gives 5.
		return ordinal - arg.ordinal;
	}

	/**
	 * Returns the first member of the enumeration (or null if no members are
	 * defined).
	 */
	public static ExternalResourceType first() {
		// Slot 0, which holds WorkspaceServer once the members exist.
		return _ordinalLookup[0];
	}

	/**
	 * Returns the last member of the enumeration (or null if no members are
	 * defined).
	 */
	public static ExternalResourceType last() {
		// Last slot, ordinal 18, which holds NamedSet.
		return _ordinalLookup[_ordinalLookup.length - 1];
	}

	/**
	 * Answers the enumeration member defined just before (considering the
	 * defining order) the receiver (or null if the receiver is the first).
	 */
	public ExternalResourceType predecessor() {
		// Relies on ordinals being contiguous, so that ordinal - 1 always names a member.
		return this == first() ? null : _ordinalLookup[ordinal - 1];
	}

	/**
	 * Answers the enumeration member defined just after (considering the
	 * defining order) the receiver (or null if the receiver is the last).
	 */
	public ExternalResourceType successor() {
		// Likewise, ordinal + 1 stays within the array because last() is checked first.
		return this == last() ? null : _ordinalLookup[ordinal + 1];
	}

	@Override
	protected void registerInstance() {
		// Adds this member to allDefined, the list behind enumeration, fromPersistentForm and the
		// metadata-type search.
		allDefined.add(this);
	}

	/**
	 * Returns an enumeration suitable for walking through the registered
	 * enumeration members.
	 */

	public static Enumeration<ExternalResourceType> enumeration() {
		return new AbstractEnumerationObject.AEOEnumerator<ExternalResourceType>(allDefined);
	}

	@Override
	public Enumeration<ExternalResourceType> enumerateSiblings() {
		return enumeration();
	}

	public static ExternalResourceType fromPersistentForm(String type) {
		// Resolves a stored form against allDefined using the superclass helper.
		return fromPersistentForm(type, allDefined);
	}

	/**
	 * Creates an unresolved Physical Resource based on the ExternalResourceType
	 * @return an unresolved PhysicalResource
	 * @throws MetadataException
	 */
	public PhysicalResource createUnresolvedPhysicalResource() throws MetadataException {

		Map<Class<?>, ExternalResourceType> typeByClass = lookupEnumTypeByClass();

		Class<?> targetClass = null;

		Iterator<Class<?>> iterator = typeByClass.keySet().iterator();

		// Stops at the first class whose member is this by identity. So QualifiedLevel gets
		// OMAQualifiedLevel, not OMALevel, even though the two members are equal under equals.
		while (iterator.hasNext() && targetClass == null) {
			Class<?> key = iterator.next();

			ExternalResourceType value = typeByClass.get(key);

			if (this == value) {
				targetClass = key;
			}
		}

		try {
			// A member with no entry in the class table uses the class name it was built with.
			if (targetClass == null) {
				// Prompt is the only member with no class-table entry, so only it reaches this and
				// loads its literal class name.
				targetClass = Class.forName(_className);
			}
			// Needs an accessible no-argument constructor; failures land in the reflection catches
			// below. The new object is then marked unresolved through AbstractBase.
			PhysicalResource returnValue = (PhysicalResource) targetClass.newInstance();
			((AbstractBase) returnValue).setUnresolved();
			return returnValue;

		}

		catch (InstantiationException e) {

			MessageFormatter msgFormatter = IQMetadataResourceBundle.getMessageFormatter("ExternalResourceType.createUnresolvedPhysicalResource.InstantiationException.txt",
					targetClass.getName());

			throw new MetadataException(msgFormatter, e);

		} catch (IllegalAccessException e) {

			MessageFormatter msgFormatter = IQMetadataResourceBundle.getMessageFormatter("ExternalResourceType.createUnresolvedPhysicalResource.IllegalAccessException.txt",
					targetClass.getName());
			throw new MetadataException(msgFormatter, e);

		} catch (ClassNotFoundException e) {

			// targetClass is still null when Class.forName fails, so the message uses _className
			// instead of targetClass.getName().
			MessageFormatter msgFormatter = IQMetadataResourceBundle.getMessageFormatter("ExternalResourceType.createUnresolvedPhysicalResource.InstantiationException.txt",
					_className);
			throw new MetadataException(msgFormatter, e);

		}
	}

	/**
	 * 
	 * @param res the PhysicalResource for which we want the metadata type
	 * @return A suitable metadata type
	 */
	public String getMetadataType(PhysicalResource res) {
		// Throws rather than returning null when this member has no OMA type; res only feeds the
		// error message.
		String returnType = getOMRType();
		if (returnType == null) {
			MessageFormatter message = IQueryServicesRuntimeException.newMessage(IQMetadataResourceBundle.defaultBundle,
					"ExternalResourceType.unableToDetermineMetadataType.fmt.txt", new Object[] { res, res.getClass().getName() });
			IQueryServicesRuntimeException e = new IQueryServicesRuntimeException(message);
			throw e;
		}
		return returnType;
	}

	@Override
	public int hashCode() {
		// Kept consistent with equals: QualifiedLevel hashes as Level (13) and CalculatedMeasure
		// as Measure (10), so equal members share a hash.
		return this == QualifiedLevel ? LEVEL_ORDINAL : this == CalculatedMeasure ? MEASURE_ORDINAL : ordinal;
	}

	@Override
	public boolean equals(Object obj) {
		// exact equality check first; otherwise Level matches QualifiedLevel
		// and Measure matches CalculatedMeasure
		boolean isEqual = super.equals(obj);

		if (!isEqual) {
			// The check is symmetric: Level.equals(QualifiedLevel) and
			// QualifiedLevel.equals(Level) are both true, while Level against any other member
			// stays false.
			if (this == Level || obj == Level) {
				isEqual = this == QualifiedLevel || obj == QualifiedLevel;
			} else if (this == Measure || obj == Measure) {
				isEqual = this == CalculatedMeasure || obj == CalculatedMeasure;
			}
		}

		return isEqual;
	}
}
