/*
 * Turns remote metadata repository objects into wrapper objects and reuses those wrappers through
 * a cache kept per session. Two static tables are filled once when the class initializes. Both are
 * keyed by each concrete implementation class and its _Stub class: one gives the wrapper class to
 * build, the other the remote interface the wrapper's constructor takes. Server contexts and
 * logical servers map to null and get their wrapper from a logical server's class identifier
 * instead. The public methods fetch the session's OMAResourceCache through getCache and look the
 * object up there; only on a miss is a wrapper built, reflectively in newOMAWrapper or directly in
 * getOMAServerObject, and then cached if it is not null.
 */
package com.ralnoro.iquery.metadata.physical;

import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.physical.oma.OMAResourceImpl;
import com.ralnoro.iquery.metadata.physical.oma.OMASASOlapServer;
import com.ralnoro.iquery.metadata.physical.oma.OMASASWorkspaceServer;
import com.ralnoro.iquery.metadata.physical.oma.OMASoftwareServer;
import com.ralnoro.iquery.util.Logger;
import com.ralnoro.metadata.remote.CMetadata;
import com.ralnoro.metadata.remote.LogicalServer;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.ServerContext;
import com.ralnoro.metadata.remote.ServiceType;
import com.ralnoro.metadata.remote.UniqueKey;
import com.ralnoro.services.session.SessionContextInterface;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Creates wrapper objects for the remote objects representing metadata
 * resources.  This uses class loading and mappings to get the correct wrapper
 * classes.
 */
public class OMAResourceFactory
{
	/**
	 * Each of these static fields holds a Class object loaded by name through loadClass the first
	 * time an initializer or method needs it, and is reused afterwards; a null field means not
	 * loaded yet. The ...ImplClass and ...ImplStubClass fields are the keys of both tables, and
	 * the oma... fields are the wrapper classes those keys map to.
	 */
	static Class logicalServerImplClass;
	static Class logicalServerImplStubClass;
	static Class serverContextImplClass;
	static Class serverContextImplStubClass;
	static Class columnImplClass;
	static Class omaColumnClass;
	static Class columnImplStubClass;
	static Class tcpipConnectionImplClass;
	static Class omaConnectionClass;
	static Class tcpipConnectionImplStubClass;
	static Class loginImplClass;
	static Class omaLoginClass;
	static Class loginImplStubClass;
	static Class physicalTableImplClass;
	static Class omaTableClass;
	static Class physicalTableImplStubClass;
	static Class machineImplClass;
	static Class omaMachineClass;
	static Class machineImplStubClass;
	static Class sasLibraryImplClass;
	static Class omaSasLibraryClass;
	static Class sasLibraryImplStubClass;
	static Class databaseSchemaImplClass;
	static Class omaDatabaseSchemaClass;
	static Class databaseSchemaImplStubClass;
	static Class cubeImplClass;
	static Class omaCubeClass;
	static Class cubeImplStubClass;
	static Class olapSchemaImplClass;
	static Class omaOlapSchemaClass;
	static Class olapSchemaImplStubClass;
	static Class dimensionImplClass;
	static Class omaDimensionClass;
	static Class dimensionImplStubClass;
	static Class hierarchyImplClass;
	static Class omaHierarchyClass;
	static Class hierarchyImplStubClass;
	static Class levelImplClass;
	static Class omaLevelClass;
	static Class levelImplStubClass;
	static Class measureImplClass;
	static Class omaMeasureClass;
	static Class measureImplStubClass;
	static Class textStoreImplClass;
	static Class omaCalculatedMeasureClass;
	static Class textStoreImplStubClass;
	static Class indexImplClass;
	static Class omaIndexClass;
	static Class indexImplStubClass;
	static Class uniqueKeyImplClass;
	static Class omaUniqueKeyClass;
	static Class uniqueKeyImplStubClass;
	static Class foreignKeyImplClass;
	static Class omaForeignKeyClass;
	static Class foreignKeyImplStubClass;
	/**
	 * These hold the remote interfaces that become the first constructor parameter type of each
	 * wrapper; they appear only as values in jomaImplToJomaInterfaceMappings.
	 */
	static Class logicalServerClass;
	static Class columnClass;
	static Class tcpipConnectionClass;
	static Class loginClass;
	static Class physicalTableClass;
	static Class machineClass;
	static Class sasLibraryClass;
	static Class databaseSchemaClass;
	static Class cubeClass;
	static Class olapSchemaClass;
	static Class dimensionClass;
	static Class hierarchyClass;
	static Class levelClass;
	static Class measureClass;
	static Class textStoreClass;
	static Class indexClass;
	static Class uniqueKeyClass;
	static Class foreignKeyClass;
	/**
	 * Loaded only in newOMAWrapper, where a unique key whose primary flag is nonzero is wrapped by
	 * this class instead of the one the table gives.
	 */
	static Class omaPrimaryKeyClass;
	/**
	 * Second constructor parameter type for every wrapper built reflectively.
	 */
	static Class sessionContextInterfaceClass;
	/**
	 * Returned by mapLogicalServer for the two logical server class identifiers it recognizes.
	 */
	static Class omaSasWorkspaceServerClass;
	static Class omaSasOlapServerClass;

    /**
     * Keyed by the exact runtime class of a repository object, giving the wrapper class to
     * instantiate. A key that is present with a null value marks a type wrapped indirectly through
     * a logical server, which is why newOMAWrapper checks containsKey as well as get. A class that
     * is absent from the table yields no wrapper at all.
     */
    private static final Map jomaImplToOurClassMappings = new HashMap();
	static {
		// Logical servers and server contexts map to null on purpose, because newOMAWrapper picks
		// their wrapper at run time from the logical server's class identifier. Every loadClass
		// call in these initializers throws NoClassDefFoundError if a named class is missing, so
		// one absent class makes initialization of the whole factory fail.
		jomaImplToOurClassMappings.put(logicalServerImplClass == null ? logicalServerImplClass = loadClass("com.ralnoro.metadata.remote.impl.LogicalServerImpl") : logicalServerImplClass, null);
		jomaImplToOurClassMappings.put(logicalServerImplStubClass == null ? logicalServerImplStubClass = loadClass("com.ralnoro.metadata.remote.impl.LogicalServerImpl_Stub") : logicalServerImplStubClass, null);
		jomaImplToOurClassMappings.put(serverContextImplClass == null ? serverContextImplClass = loadClass("com.ralnoro.metadata.remote.impl.ServerContextImpl") : serverContextImplClass, null);
		jomaImplToOurClassMappings.put(serverContextImplStubClass == null ? serverContextImplStubClass = loadClass("com.ralnoro.metadata.remote.impl.ServerContextImpl_Stub") : serverContextImplStubClass, null);
		// The ternary loads the field only while it is still null, so the implementation entry and
		// the stub entry for the same type share one Class object; for example, ColumnImpl and
		// ColumnImpl_Stub both map to the same OMAColumn class.
		jomaImplToOurClassMappings.put(columnImplClass == null ? columnImplClass = loadClass("com.ralnoro.metadata.remote.impl.ColumnImpl") : columnImplClass, omaColumnClass == null ? omaColumnClass = loadClass("com.ralnoro.iquery.metadata.physical.oma.OMAColumn") : omaColumnClass);
		jomaImplToOurClassMappings.put(columnImplStubClass == null ? columnImplStubClass = loadClass("com.ralnoro.metadata.remote.impl.ColumnImpl_Stub") : columnImplStubClass, omaColumnClass == null ? omaColumnClass = loadClass("com.ralnoro.iquery.metadata.physical.oma.OMAColumn") : omaColumnClass);
		jomaImplToOurClassMappings.put(tcpipConnectionImplClass == null ? tcpipConnectionImplClass = loadClass("com.ralnoro.metadata.remote.impl.TCPIPConnectionImpl") : tcpipConnectionImplClass, omaConnectionClass == null ? omaConnectionClass = loadClass("com.ralnoro.iquery.metadata.physical.oma.OMAConnection") : omaConnectionClass);
		jomaImplToOurClassMappings.put(tcpipConnectionImplStubClass == null ? tcpipConnectionImplStubClass = loadClass("com.ralnoro.metadata.remote.impl.TCPIPConnectionImpl_Stub") : tcpipConnectionImplStubClass, omaConnectionClass == null ? omaConnectionClass = loadClass("com.ralnoro.iquery.metadata.physical.oma.OMAConnection") : omaConnectionClass);
		jomaImplToOurClassMappings.put(loginImplClass == null ? loginImplClass = loadClass("com.ralnoro.metadata.remote.impl.LoginImpl") : loginImplClass, omaLoginClass == null ? omaLoginClass = loadClass("com.ralnoro.iquery.metadata.physical.oma.OMALogin") : omaLoginClass);
		jomaImplToOurClassMappings.put(loginImplStubClass == null ? loginImplStubClass = loadClass("com.ralnoro.metadata.remote.impl.LoginImpl_Stub") : loginImplStubClass, omaLoginClass == null ? omaLoginClass = loadClass("com.ralnoro.iquery.metadata.physical.oma.OMALogin") : omaLoginClass);
		jomaImplToOurClassMappings.put(physicalTableImplClass == null ? physicalTableImplClass = loadClass("com.ralnoro.metadata.remote.impl.PhysicalTableImpl") : physicalTableImplClass, omaTableClass == null ? omaTableClass = loadClass("com.ralnoro.iquery.metadata.physical.oma.OMATable") : omaTableClass);
		jomaImplToOurClassMappings.put(physicalTableImplStubClass == null ? physicalTableImplStubClass = loadClass("com.ralnoro.metadata.remote.impl.PhysicalTableImpl_Stub") : physicalTableImplStubClass, omaTableClass == null ? omaTableClass = loadClass("com.ralnoro.iquery.metadata.physical.oma.OMATable") : omaTableClass);
		jomaImplToOurClassMappings.put(machineImplClass == null ? machineImplClass = loadClass("com.ralnoro.metadata.remote.impl.MachineImpl") : machineImplClass, omaMachineClass == null ? omaMachineClass = loadClass("com.ralnoro.iquery.metadata.physical.oma.OMAMachine") : omaMachineClass);
		jomaImplToOurClassMappings.put(machineImplStubClass == null ? machineImplStubClass = loadClass("com.ralnoro.metadata.remote.impl.MachineImpl_Stub") : machineImplStubClass, omaMachineClass == null ? omaMachineClass = loadClass("com.ralnoro.iquery.metadata.physical.oma.OMAMachine") : omaMachineClass);
		jomaImplToOurClassMappings.put(sasLibraryImplClass == null ? sasLibraryImplClass = loadClass("com.ralnoro.metadata.remote.impl.SASLibraryImpl") : sasLibraryImplClass, omaSasLibraryClass == null ? omaSasLibraryClass = loadClass("com.ralnoro.iquery.metadata.physical.oma.OMASASLibrary") : omaSasLibraryClass);
		jomaImplToOurClassMappings.put(sasLibraryImplStubClass == null ? sasLibraryImplStubClass = loadClass("com.ralnoro.metadata.remote.impl.SASLibraryImpl_Stub") : sasLibraryImplStubClass, omaSasLibraryClass == null ? omaSasLibraryClass = loadClass("com.ralnoro.iquery.metadata.physical.oma.OMASASLibrary") : omaSasLibraryClass);
		jomaImplToOurClassMappings.put(databaseSchemaImplClass == null ? databaseSchemaImplClass = loadClass("com.ralnoro.metadata.remote.impl.DatabaseSchemaImpl") : databaseSchemaImplClass, omaDatabaseSchemaClass == null ? omaDatabaseSchemaClass = loadClass("com.ralnoro.iquery.metadata.physical.oma.OMADatabaseSchema") : omaDatabaseSchemaClass);
		jomaImplToOurClassMappings.put(databaseSchemaImplStubClass == null ? databaseSchemaImplStubClass = loadClass("com.ralnoro.metadata.remote.impl.DatabaseSchemaImpl_Stub") : databaseSchemaImplStubClass, omaDatabaseSchemaClass == null ? omaDatabaseSchemaClass = loadClass("com.ralnoro.iquery.metadata.physical.oma.OMADatabaseSchema") : omaDatabaseSchemaClass);
		jomaImplToOurClassMappings.put(cubeImplClass == null ? cubeImplClass = loadClass("com.ralnoro.metadata.remote.impl.CubeImpl") : cubeImplClass, omaCubeClass == null ? omaCubeClass = loadClass("com.ralnoro.iquery.metadata.physical.oma.OMACube") : omaCubeClass);
		jomaImplToOurClassMappings.put(cubeImplStubClass == null ? cubeImplStubClass = loadClass("com.ralnoro.metadata.remote.impl.CubeImpl_Stub") : cubeImplStubClass, omaCubeClass == null ? omaCubeClass = loadClass("com.ralnoro.iquery.metadata.physical.oma.OMACube") : omaCubeClass);
		jomaImplToOurClassMappings.put(olapSchemaImplClass == null ? olapSchemaImplClass = loadClass("com.ralnoro.metadata.remote.impl.OLAPSchemaImpl") : olapSchemaImplClass, omaOlapSchemaClass == null ? omaOlapSchemaClass = loadClass("com.ralnoro.iquery.metadata.physical.oma.OMAOlapSchema") : omaOlapSchemaClass);
		jomaImplToOurClassMappings.put(olapSchemaImplStubClass == null ? olapSchemaImplStubClass = loadClass("com.ralnoro.metadata.remote.impl.OLAPSchemaImpl_Stub") : olapSchemaImplStubClass, omaOlapSchemaClass == null ? omaOlapSchemaClass = loadClass("com.ralnoro.iquery.metadata.physical.oma.OMAOlapSchema") : omaOlapSchemaClass);
		jomaImplToOurClassMappings.put(dimensionImplClass == null ? dimensionImplClass = loadClass("com.ralnoro.metadata.remote.impl.DimensionImpl") : dimensionImplClass, omaDimensionClass == null ? omaDimensionClass = loadClass("com.ralnoro.iquery.metadata.physical.oma.OMADimension") : omaDimensionClass);
		jomaImplToOurClassMappings.put(dimensionImplStubClass == null ? dimensionImplStubClass = loadClass("com.ralnoro.metadata.remote.impl.DimensionImpl_Stub") : dimensionImplStubClass, omaDimensionClass == null ? omaDimensionClass = loadClass("com.ralnoro.iquery.metadata.physical.oma.OMADimension") : omaDimensionClass);
		jomaImplToOurClassMappings.put(hierarchyImplClass == null ? hierarchyImplClass = loadClass("com.ralnoro.metadata.remote.impl.HierarchyImpl") : hierarchyImplClass, omaHierarchyClass == null ? omaHierarchyClass = loadClass("com.ralnoro.iquery.metadata.physical.oma.OMAHierarchy") : omaHierarchyClass);
		jomaImplToOurClassMappings.put(hierarchyImplStubClass == null ? hierarchyImplStubClass = loadClass("com.ralnoro.metadata.remote.impl.HierarchyImpl_Stub") : hierarchyImplStubClass, omaHierarchyClass == null ? omaHierarchyClass = loadClass("com.ralnoro.iquery.metadata.physical.oma.OMAHierarchy") : omaHierarchyClass);
		jomaImplToOurClassMappings.put(levelImplClass == null ? levelImplClass = loadClass("com.ralnoro.metadata.remote.impl.LevelImpl") : levelImplClass, omaLevelClass == null ? omaLevelClass = loadClass("com.ralnoro.iquery.metadata.physical.oma.OMALevel") : omaLevelClass);
		jomaImplToOurClassMappings.put(levelImplStubClass == null ? levelImplStubClass = loadClass("com.ralnoro.metadata.remote.impl.LevelImpl_Stub") : levelImplStubClass, omaLevelClass == null ? omaLevelClass = loadClass("com.ralnoro.iquery.metadata.physical.oma.OMALevel") : omaLevelClass);
		jomaImplToOurClassMappings.put(measureImplClass == null ? measureImplClass = loadClass("com.ralnoro.metadata.remote.impl.MeasureImpl") : measureImplClass, omaMeasureClass == null ? omaMeasureClass = loadClass("com.ralnoro.iquery.metadata.physical.oma.OMAMeasure") : omaMeasureClass);
		jomaImplToOurClassMappings.put(measureImplStubClass == null ? measureImplStubClass = loadClass("com.ralnoro.metadata.remote.impl.MeasureImpl_Stub") : measureImplStubClass, omaMeasureClass == null ? omaMeasureClass = loadClass("com.ralnoro.iquery.metadata.physical.oma.OMAMeasure") : omaMeasureClass);
		// Text store objects, implementation and stub alike, are wrapped as OMACalculatedMeasure
		// rather than by a wrapper named after them.
		jomaImplToOurClassMappings.put(textStoreImplClass == null ? textStoreImplClass = loadClass("com.ralnoro.metadata.remote.impl.TextStoreImpl") : textStoreImplClass, omaCalculatedMeasureClass == null ? omaCalculatedMeasureClass = loadClass("com.ralnoro.iquery.metadata.physical.oma.OMACalculatedMeasure") : omaCalculatedMeasureClass);
		jomaImplToOurClassMappings.put(textStoreImplStubClass == null ? textStoreImplStubClass = loadClass("com.ralnoro.metadata.remote.impl.TextStoreImpl_Stub") : textStoreImplStubClass, omaCalculatedMeasureClass == null ? omaCalculatedMeasureClass = loadClass("com.ralnoro.iquery.metadata.physical.oma.OMACalculatedMeasure") : omaCalculatedMeasureClass);
		jomaImplToOurClassMappings.put(indexImplClass == null ? indexImplClass = loadClass("com.ralnoro.metadata.remote.impl.IndexImpl") : indexImplClass, omaIndexClass == null ? omaIndexClass = loadClass("com.ralnoro.iquery.metadata.physical.oma.OMAIndex") : omaIndexClass);
		jomaImplToOurClassMappings.put(indexImplStubClass == null ? indexImplStubClass = loadClass("com.ralnoro.metadata.remote.impl.IndexImpl_Stub") : indexImplStubClass, omaIndexClass == null ? omaIndexClass = loadClass("com.ralnoro.iquery.metadata.physical.oma.OMAIndex") : omaIndexClass);
		// Unique keys map to OMAUniqueKey here; newOMAWrapper replaces this with OMAPrimaryKey
		// when the key is flagged as primary.
		jomaImplToOurClassMappings.put(uniqueKeyImplClass == null ? uniqueKeyImplClass = loadClass("com.ralnoro.metadata.remote.impl.UniqueKeyImpl") : uniqueKeyImplClass, omaUniqueKeyClass == null ? omaUniqueKeyClass = loadClass("com.ralnoro.iquery.metadata.physical.oma.OMAUniqueKey") : omaUniqueKeyClass);
		jomaImplToOurClassMappings.put(uniqueKeyImplStubClass == null ? uniqueKeyImplStubClass = loadClass("com.ralnoro.metadata.remote.impl.UniqueKeyImpl_Stub") : uniqueKeyImplStubClass, omaUniqueKeyClass == null ? omaUniqueKeyClass = loadClass("com.ralnoro.iquery.metadata.physical.oma.OMAUniqueKey") : omaUniqueKeyClass);
		jomaImplToOurClassMappings.put(foreignKeyImplClass == null ? foreignKeyImplClass = loadClass("com.ralnoro.metadata.remote.impl.ForeignKeyImpl") : foreignKeyImplClass, omaForeignKeyClass == null ? omaForeignKeyClass = loadClass("com.ralnoro.iquery.metadata.physical.oma.OMAForeignKey") : omaForeignKeyClass);
		jomaImplToOurClassMappings.put(foreignKeyImplStubClass == null ? foreignKeyImplStubClass = loadClass("com.ralnoro.metadata.remote.impl.ForeignKeyImpl_Stub") : foreignKeyImplStubClass, omaForeignKeyClass == null ? omaForeignKeyClass = loadClass("com.ralnoro.iquery.metadata.physical.oma.OMAForeignKey") : omaForeignKeyClass);
    }
    
    /**
     * Maps the same implementation and stub classes to the remote interface used to look up the
     * wrapper constructor; newOMAWrapper uses it as the first getConstructor parameter type.
     * Server contexts have no entry because by that point they have been replaced by their logical
     * server, and the logical server's class is used for the lookup.
     */
    private static final Map jomaImplToJomaInterfaceMappings;
	static {
		jomaImplToJomaInterfaceMappings = new HashMap();
		// Entries come in implementation/stub pairs that share one interface, so each wrapper
		// needs only one constructor taking that interface. For example, OMALogin(Login,
		// SessionContextInterface) serves both LoginImpl and LoginImpl_Stub.
		jomaImplToJomaInterfaceMappings.put(logicalServerImplClass == null ? logicalServerImplClass = loadClass("com.ralnoro.metadata.remote.impl.LogicalServerImpl") : logicalServerImplClass, logicalServerClass == null ? logicalServerClass = loadClass("com.ralnoro.metadata.remote.LogicalServer") : logicalServerClass);
        jomaImplToJomaInterfaceMappings.put(logicalServerImplStubClass == null ? logicalServerImplStubClass = loadClass("com.ralnoro.metadata.remote.impl.LogicalServerImpl_Stub") : logicalServerImplStubClass, logicalServerClass == null ? logicalServerClass = loadClass("com.ralnoro.metadata.remote.LogicalServer") : logicalServerClass);
		jomaImplToJomaInterfaceMappings.put(columnImplClass == null ? columnImplClass = loadClass("com.ralnoro.metadata.remote.impl.ColumnImpl") : columnImplClass, columnClass == null ? columnClass = loadClass("com.ralnoro.metadata.remote.Column") : columnClass);
        jomaImplToJomaInterfaceMappings.put(columnImplStubClass == null ? columnImplStubClass = loadClass("com.ralnoro.metadata.remote.impl.ColumnImpl_Stub") : columnImplStubClass, columnClass == null ? columnClass = loadClass("com.ralnoro.metadata.remote.Column") : columnClass);
		jomaImplToJomaInterfaceMappings.put(tcpipConnectionImplClass == null ? tcpipConnectionImplClass = loadClass("com.ralnoro.metadata.remote.impl.TCPIPConnectionImpl") : tcpipConnectionImplClass, tcpipConnectionClass == null ? tcpipConnectionClass = loadClass("com.ralnoro.metadata.remote.TCPIPConnection") : tcpipConnectionClass);
        jomaImplToJomaInterfaceMappings.put(tcpipConnectionImplStubClass == null ? tcpipConnectionImplStubClass = loadClass("com.ralnoro.metadata.remote.impl.TCPIPConnectionImpl_Stub") : tcpipConnectionImplStubClass, tcpipConnectionClass == null ? tcpipConnectionClass = loadClass("com.ralnoro.metadata.remote.TCPIPConnection") : tcpipConnectionClass);
		jomaImplToJomaInterfaceMappings.put(loginImplClass == null ? loginImplClass = loadClass("com.ralnoro.metadata.remote.impl.LoginImpl") : loginImplClass, loginClass == null ? loginClass = loadClass("com.ralnoro.metadata.remote.Login") : loginClass);
        jomaImplToJomaInterfaceMappings.put(loginImplStubClass == null ? loginImplStubClass = loadClass("com.ralnoro.metadata.remote.impl.LoginImpl_Stub") : loginImplStubClass, loginClass == null ? loginClass = loadClass("com.ralnoro.metadata.remote.Login") : loginClass);
		jomaImplToJomaInterfaceMappings.put(physicalTableImplClass == null ? physicalTableImplClass = loadClass("com.ralnoro.metadata.remote.impl.PhysicalTableImpl") : physicalTableImplClass, physicalTableClass == null ? physicalTableClass = loadClass("com.ralnoro.metadata.remote.PhysicalTable") : physicalTableClass);
        jomaImplToJomaInterfaceMappings.put(physicalTableImplStubClass == null ? physicalTableImplStubClass = loadClass("com.ralnoro.metadata.remote.impl.PhysicalTableImpl_Stub") : physicalTableImplStubClass, physicalTableClass == null ? physicalTableClass = loadClass("com.ralnoro.metadata.remote.PhysicalTable") : physicalTableClass);
		jomaImplToJomaInterfaceMappings.put(machineImplClass == null ? machineImplClass = loadClass("com.ralnoro.metadata.remote.impl.MachineImpl") : machineImplClass, machineClass == null ? machineClass = loadClass("com.ralnoro.metadata.remote.Machine") : machineClass);
        jomaImplToJomaInterfaceMappings.put(machineImplStubClass == null ? machineImplStubClass = loadClass("com.ralnoro.metadata.remote.impl.MachineImpl_Stub") : machineImplStubClass, machineClass == null ? machineClass = loadClass("com.ralnoro.metadata.remote.Machine") : machineClass);
		jomaImplToJomaInterfaceMappings.put(sasLibraryImplClass == null ? sasLibraryImplClass = loadClass("com.ralnoro.metadata.remote.impl.SASLibraryImpl") : sasLibraryImplClass, sasLibraryClass == null ? sasLibraryClass = loadClass("com.ralnoro.metadata.remote.SASLibrary") : sasLibraryClass);
        jomaImplToJomaInterfaceMappings.put(sasLibraryImplStubClass == null ? sasLibraryImplStubClass = loadClass("com.ralnoro.metadata.remote.impl.SASLibraryImpl_Stub") : sasLibraryImplStubClass, sasLibraryClass == null ? sasLibraryClass = loadClass("com.ralnoro.metadata.remote.SASLibrary") : sasLibraryClass);
		jomaImplToJomaInterfaceMappings.put(databaseSchemaImplClass == null ? databaseSchemaImplClass = loadClass("com.ralnoro.metadata.remote.impl.DatabaseSchemaImpl") : databaseSchemaImplClass, databaseSchemaClass == null ? databaseSchemaClass = loadClass("com.ralnoro.metadata.remote.DatabaseSchema") : databaseSchemaClass);
        jomaImplToJomaInterfaceMappings.put(databaseSchemaImplStubClass == null ? databaseSchemaImplStubClass = loadClass("com.ralnoro.metadata.remote.impl.DatabaseSchemaImpl_Stub") : databaseSchemaImplStubClass, databaseSchemaClass == null ? databaseSchemaClass = loadClass("com.ralnoro.metadata.remote.DatabaseSchema") : databaseSchemaClass);
		jomaImplToJomaInterfaceMappings.put(cubeImplClass == null ? cubeImplClass = loadClass("com.ralnoro.metadata.remote.impl.CubeImpl") : cubeImplClass, cubeClass == null ? cubeClass = loadClass("com.ralnoro.metadata.remote.Cube") : cubeClass);
        jomaImplToJomaInterfaceMappings.put(cubeImplStubClass == null ? cubeImplStubClass = loadClass("com.ralnoro.metadata.remote.impl.CubeImpl_Stub") : cubeImplStubClass, cubeClass == null ? cubeClass = loadClass("com.ralnoro.metadata.remote.Cube") : cubeClass);
		jomaImplToJomaInterfaceMappings.put(olapSchemaImplClass == null ? olapSchemaImplClass = loadClass("com.ralnoro.metadata.remote.impl.OLAPSchemaImpl") : olapSchemaImplClass, olapSchemaClass == null ? olapSchemaClass = loadClass("com.ralnoro.metadata.remote.OLAPSchema") : olapSchemaClass);
        jomaImplToJomaInterfaceMappings.put(olapSchemaImplStubClass == null ? olapSchemaImplStubClass = loadClass("com.ralnoro.metadata.remote.impl.OLAPSchemaImpl_Stub") : olapSchemaImplStubClass, olapSchemaClass == null ? olapSchemaClass = loadClass("com.ralnoro.metadata.remote.OLAPSchema") : olapSchemaClass);
		jomaImplToJomaInterfaceMappings.put(dimensionImplClass == null ? dimensionImplClass = loadClass("com.ralnoro.metadata.remote.impl.DimensionImpl") : dimensionImplClass, dimensionClass == null ? dimensionClass = loadClass("com.ralnoro.metadata.remote.Dimension") : dimensionClass);
        jomaImplToJomaInterfaceMappings.put(dimensionImplStubClass == null ? dimensionImplStubClass = loadClass("com.ralnoro.metadata.remote.impl.DimensionImpl_Stub") : dimensionImplStubClass, dimensionClass == null ? dimensionClass = loadClass("com.ralnoro.metadata.remote.Dimension") : dimensionClass);
		jomaImplToJomaInterfaceMappings.put(hierarchyImplClass == null ? hierarchyImplClass = loadClass("com.ralnoro.metadata.remote.impl.HierarchyImpl") : hierarchyImplClass, hierarchyClass == null ? hierarchyClass = loadClass("com.ralnoro.metadata.remote.Hierarchy") : hierarchyClass);
        jomaImplToJomaInterfaceMappings.put(hierarchyImplStubClass == null ? hierarchyImplStubClass = loadClass("com.ralnoro.metadata.remote.impl.HierarchyImpl_Stub") : hierarchyImplStubClass, hierarchyClass == null ? hierarchyClass = loadClass("com.ralnoro.metadata.remote.Hierarchy") : hierarchyClass);
		jomaImplToJomaInterfaceMappings.put(levelImplClass == null ? levelImplClass = loadClass("com.ralnoro.metadata.remote.impl.LevelImpl") : levelImplClass, levelClass == null ? levelClass = loadClass("com.ralnoro.metadata.remote.Level") : levelClass);
        jomaImplToJomaInterfaceMappings.put(levelImplStubClass == null ? levelImplStubClass = loadClass("com.ralnoro.metadata.remote.impl.LevelImpl_Stub") : levelImplStubClass, levelClass == null ? levelClass = loadClass("com.ralnoro.metadata.remote.Level") : levelClass);
		jomaImplToJomaInterfaceMappings.put(measureImplClass == null ? measureImplClass = loadClass("com.ralnoro.metadata.remote.impl.MeasureImpl") : measureImplClass, measureClass == null ? measureClass = loadClass("com.ralnoro.metadata.remote.Measure") : measureClass);
        jomaImplToJomaInterfaceMappings.put(measureImplStubClass == null ? measureImplStubClass = loadClass("com.ralnoro.metadata.remote.impl.MeasureImpl_Stub") : measureImplStubClass, measureClass == null ? measureClass = loadClass("com.ralnoro.metadata.remote.Measure") : measureClass);
		jomaImplToJomaInterfaceMappings.put(textStoreImplClass == null ? textStoreImplClass = loadClass("com.ralnoro.metadata.remote.impl.TextStoreImpl") : textStoreImplClass, textStoreClass == null ? textStoreClass = loadClass("com.ralnoro.metadata.remote.TextStore") : textStoreClass);
        jomaImplToJomaInterfaceMappings.put(textStoreImplStubClass == null ? textStoreImplStubClass = loadClass("com.ralnoro.metadata.remote.impl.TextStoreImpl_Stub") : textStoreImplStubClass, textStoreClass == null ? textStoreClass = loadClass("com.ralnoro.metadata.remote.TextStore") : textStoreClass);
		jomaImplToJomaInterfaceMappings.put(indexImplClass == null ? indexImplClass = loadClass("com.ralnoro.metadata.remote.impl.IndexImpl") : indexImplClass, indexClass == null ? indexClass = loadClass("com.ralnoro.metadata.remote.Index") : indexClass);
        jomaImplToJomaInterfaceMappings.put(indexImplStubClass == null ? indexImplStubClass = loadClass("com.ralnoro.metadata.remote.impl.IndexImpl_Stub") : indexImplStubClass, indexClass == null ? indexClass = loadClass("com.ralnoro.metadata.remote.Index") : indexClass);
		jomaImplToJomaInterfaceMappings.put(uniqueKeyImplClass == null ? uniqueKeyImplClass = loadClass("com.ralnoro.metadata.remote.impl.UniqueKeyImpl") : uniqueKeyImplClass, uniqueKeyClass == null ? uniqueKeyClass = loadClass("com.ralnoro.metadata.remote.UniqueKey") : uniqueKeyClass);
        jomaImplToJomaInterfaceMappings.put(uniqueKeyImplStubClass == null ? uniqueKeyImplStubClass = loadClass("com.ralnoro.metadata.remote.impl.UniqueKeyImpl_Stub") : uniqueKeyImplStubClass, uniqueKeyClass == null ? uniqueKeyClass = loadClass("com.ralnoro.metadata.remote.UniqueKey") : uniqueKeyClass);
		jomaImplToJomaInterfaceMappings.put(foreignKeyImplClass == null ? foreignKeyImplClass = loadClass("com.ralnoro.metadata.remote.impl.ForeignKeyImpl") : foreignKeyImplClass, foreignKeyClass == null ? foreignKeyClass = loadClass("com.ralnoro.metadata.remote.ForeignKey") : foreignKeyClass);
        jomaImplToJomaInterfaceMappings.put(foreignKeyImplStubClass == null ? foreignKeyImplStubClass = loadClass("com.ralnoro.metadata.remote.impl.ForeignKeyImpl_Stub") : foreignKeyImplStubClass, foreignKeyClass == null ? foreignKeyClass = loadClass("com.ralnoro.metadata.remote.ForeignKey") : foreignKeyClass);
    }
    
	/** 
     * Session attribute key under which the cache of repository objects,
     * indexed by the CMetadata object, is kept.
     */
    private static final String OMA_RESOURCE_CACHE_KEY_IN_SESSION = "com.ralnoro.iquery.metadata.impl.OMAResourceCache";

    /**
     * Creates an object representing a metadata resource which wraps the metadata
     * resource and provides additional functionality.
     * <BR><BR>
     * Returns null if we are unable to create the wrapper object for the 
     * resource.
     * 
     * @param   sm The metadata object representing the underlying server object.
     * @param   sci The session context interface.
     * 
     * @return OMAWrapper object for the specified metadata resource.
     * 
     * @throws MetadataException If creation of the wrapper object fails because 
     *          of an exception.
     */
    public static OMAWrapper getReposObject( CMetadata sm, SessionContextInterface sci ) 
        throws MetadataException 
    {
        // Finds or creates the session's cache first, so a failure to read or store the session
        // attribute surfaces as MetadataException before any wrapper is built.
        return getReposObject( sm, getCache(sci) );
    }

    /**
     * Retrieves the OMA resource for the given metadata object.  Maintains a
     * internal cache of previously obtained objects.
     * 
     * @param sm The Metadata repository object from which to retrieve an 
     *          corresponding OMAResource.
     * @param cache The cache of previously obtained objects.
     * 
     * @return The OMAResource object corresponding to the given metadata object.
     * @throws MetadataException If we're unable to return an OMAResource for the
     *          given object.
     */
    private static OMAWrapper getReposObject( CMetadata sm, OMAResourceCache cache ) 
        throws MetadataException 
    {
        // A null repository object yields null without touching the cache.
        if ( sm == null ) return null;

        // Try using the cache of OMA objects first.
        OMAWrapper result = (OMAWrapper) cache.get( sm );
        
        // If no object is in the cache, we create one
        if ( result == null )
        {
            // The wrapper is built with the session held by the cache. Only non-null results are
            // stored, so a type with no mapping is looked up and rejected again on every call.
            result = newOMAWrapper( sm, cache.getSession() );
            
            // The entry is keyed by the object passed in. For a server context, the wrapper of its
            // logical server is therefore stored under the server context itself, separately from
            // any entry keyed by the logical server.
            if ( result != null ) // If we have a new OMA wrapper ...
            {
                // ... place it in the cache.
                cache.put( sm, result );
            }
        }
        else if ( Logger.isDebugEnabled(OMAResourceFactory.class) ) 
        {
            Logger.debug( "Returning existing repository object: " + result, OMAResourceFactory.class);
        }
        
        return result;
    }
        
    /**
     * Retrieves all objects in the list and only returns those that are
     * instances of the given class or interface.
     * 
     * @param repos_objects The list of <b>remote</b> repository objects to inspect.
     * @param return_type Specify a class or an interface that the found objects should
     *          belong to.  Specify null if no filtering should be done.       
     * @param sci Session.
     * 
     * @return A list of found objects.
     * 
     * @throws MetadataException
     */
    public static List getReposObjects( List repos_objects, Class return_type, SessionContextInterface sci ) 
        throws MetadataException 
    {
        // The unfiltered wrapper list is built first, and filtering then runs on the wrappers
        // rather than on the remote objects. So return_type must name a wrapper class or interface
        // to match anything.
        List result = getReposObjects( repos_objects, sci );
        
        if ( return_type != null ) 
        {
            // Need to inspect each item in the list and only add those that are of
            // the correct type
            List filteredResults = new ArrayList();

            Iterator it = result.iterator();
            while ( it.hasNext() ) 
            {
                Object next = it.next();
                // isInstance also accepts subclasses and implementers. For example, with OMATable
                // as return_type, only wrappers of that class or its subclasses pass, and every
                // other wrapper is dropped.
                if ( return_type.isInstance( next ) ) 
                {
                    filteredResults.add( next );
                }
            }
            
            // The filtered list keeps the order of the unfiltered one.
            result = filteredResults;
        }
        return result;
    }

    /**
     * Retrieves a list of OMA objects corresponding to the given metadata objects.
     * 
     * @param reposObjects list of repository objects for which OMA objects are retrieved.
     * @param sci user session.
     * @return a list of OMA objects.
     * @throws MetadataException if an error occurs while retrieving corresponding
     *           OMA objects.
     */
    public static List getReposObjects( List reposObjects, SessionContextInterface sci ) 
        throws MetadataException 
    {
        // Both branches assign a new list, so the result is never null; a null input gives an
        // empty list.
        List result = null;
        // The cache is fetched once and handed to the private overload, so the session attribute
        // is read only once per list rather than once per element.
        if ( reposObjects != null ) 
        {
            // Get the cache
            OMAResourceCache cache = getCache( sci );
                        
            // Iterate over a copy of the given list.
            List reposChildObjects = new ArrayList( reposObjects );
            
            // The loop walks the copy made just above, so changes to the caller's list while
            // wrappers are being built do not affect the iteration.
            result = new ArrayList();
            Iterator it = reposChildObjects.iterator();
            while ( it.hasNext() ) 
            {
                // Retrieve an object and check if it is actually a repository
                // resource.
                Object nextRepositoryResource = it.next();

                // Create an OMA resource out of the repository resource
                if ( ( nextRepositoryResource instanceof CMetadata ) ) 
                {
                    // Elements that are not CMetadata are skipped silently, and elements with no
                    // mapped wrapper come back null and are left out, so the result can be shorter
                    // than the input. For example, three inputs where one is a String and one is
                    // of an unmapped class give a one-element list.
                    OMAWrapper omaRc = getReposObject( (CMetadata)nextRepositoryResource, cache );
                    if ( omaRc != null )
                    result.add( omaRc );
                }
            }
        }
        else
        {
            result = new ArrayList();
        }
            
        return result;
    }

    /**
     * Retrieves an instance of OMAServer correpsonding to a particular LogicalServer
     * and ServerContext.
     * 
     * @param theLogicalServer the LogicalServer component object; not null.
     * @param theServerContext the context under which the server resides.
     * @param sci user session.
     * 
     * @return an OMAServer object.
     * 
     * @throws MetadataException if there is a problem retrieving the server 
     *       object or one of its attributes.
     */
    public static OMASoftwareServer getOMAServerObject( LogicalServer theLogicalServer, 
                                                        ServerContext theServerContext, 
                                                        SessionContextInterface sci ) 
        throws MetadataException 
    {
        // Retrieve the OMA object for the given repository object
        OMAResourceCache cache = getCache( sci );
        // This shares the cache with getReposObject under the logical server as key, so whichever
        // path creates the wrapper first decides the instance returned later. A wrapper built here
        // also receives the given server context, while one built by newOMAWrapper gets only the
        // logical server and session. Within this class, both paths store only
        // OMASASWorkspaceServer or OMASASOlapServer under a logical server key, which keeps this
        // cast valid.
        OMASoftwareServer omaServer = (OMASoftwareServer) cache.get( theLogicalServer );
        
        if ( omaServer == null ) 
        {
            // No value in the cache for the repository object; this value needs to
            // be created; how we go about doing this depends on the type of the
            // object.
            String lsClassId = null;
            
            // First factor out the LogicalServer ClassIdentifier from the object
            // passed in.
            try 
            {
                // The class identifier alone decides the wrapper type; mapLogicalServer makes the
                // same choice for the reflective path.
                lsClassId = theLogicalServer.getClassIdentifier();
            }
            catch ( RemoteException e ) 
            {
                // After a remote failure the identifier stays null, so nothing is created or
                // cached and null is returned.
                Logger.error( IQMetadataResourceBundle.getStringResource("RepositoryObjectFactory.FailedToMapServerContext.txt"), OMAResourceFactory.class, e );
            }
            
            if ( lsClassId != null ) 
            {
                // The identifier is compared ignoring case. Any identifier other than these two
                // leaves omaServer null, and the method then returns null without caching
                // anything.
                if ( lsClassId.equalsIgnoreCase( "440196d4-90f0-11d0-9f41-00a024bb830c" ) ) // workspace server
                {
                    omaServer = 
                        new OMASASWorkspaceServer( theLogicalServer,
                                                      theServerContext, 
                                                      sci );
                }
                else if ( lsClassId.equalsIgnoreCase( "f3f46472-1e31-11d5-87c2-00c04f38f9f6" ) ) // OLAP server
                {
                    omaServer = 
                        new OMASASOlapServer( theLogicalServer,
                                              theServerContext, 
                                              sci );
                }
            }
            
            // Only a server wrapper that was actually built is cached, so a failed or unsupported
            // lookup is tried again on the next call.
            if ( omaServer != null ) 
            {
                cache.put( theLogicalServer, omaServer );
            }
        }
        else if ( Logger.isDebugEnabled(OMAResourceFactory.class) ) 
        {
            Logger.debug( "Returning existing repository object: " + omaServer, OMAResourceFactory.class);
        }

        return omaServer;
    }
    
    /**
     * Creates a new wrapper object or this resoruce.  Automatically
     * assigns the correct server object.
     */
    private static OMAWrapper newOMAWrapper( CMetadata sm, SessionContextInterface sci )
        throws MetadataException
    {
        OMAWrapper result = null;
        
        // The lookup uses the exact runtime class. An object whose class is neither a listed
        // implementation nor its _Stub finds no mapping even if it implements a mapped interface,
        // and the method returns null after a debug message.
        Class metadataObjectImplementationClass = sm.getClass();
        Class omaWrapperClass = (Class)jomaImplToOurClassMappings.get( metadataObjectImplementationClass );
        
        // A null value with the key present means the type is wrapped indirectly. A missing key
        // skips this block and leads straight to the null result.
        if ( omaWrapperClass == null && jomaImplToOurClassMappings.containsKey( metadataObjectImplementationClass ))
        {
            // ServerContext and LogicalServer have no direct mapping; they are
            // mapped through the logical server instead.
            
            LogicalServer ls = null;
            // A server context is resolved to a logical server among its using components that
            // offers the required service type. A failure during that lookup is only logged, which
            // leaves ls null and the result null.
            if ( sm instanceof ServerContext )
            {
                try
                {
                    ls = getIomLogicalServer( (ServerContext)sm );
                }
                catch ( MdException e )
                {
                    Logger.error( IQMetadataResourceBundle.getStringResource("RepositoryObjectFactory.FailedToMapServerContext.txt"), OMAResourceFactory.class, e );
                }
                catch ( RemoteException e )
                {
                    Logger.error( IQMetadataResourceBundle.getStringResource("RepositoryObjectFactory.FailedToMapServerContext.txt"), OMAResourceFactory.class, e );
                }
            }
            else if ( sm instanceof LogicalServer )
            {
                ls = (LogicalServer)sm;
            }
            else
            {
                // With the current tables only logical server and server context classes map to
                // null. This branch is reached only if another type is given a null mapping
                // without a matching branch here.
                throw new RuntimeException( IQMetadataResourceBundle.getStringResource("OMAResourceFactoryUnexpectedCodePathError.txt") );
            }
            
            if ( ls != null )
            {
                // From here on, sm, its class and the wrapper class all describe the logical
                // server. The interface lookup below therefore finds LogicalServer, and the
                // wrapper is built from the logical server rather than the server context. If
                // mapLogicalServer returns null for an unrecognized identifier, no wrapper is
                // built.
                omaWrapperClass = mapLogicalServer( ls );
                metadataObjectImplementationClass = ls.getClass();
                sm = ls;
            }
        }
        
        // Reached either with a direct table mapping or with a logical server resolved above.
        if ( omaWrapperClass != null )
        {

            try
            {
                // For a server context this uses the logical server's class set above, since the
                // context classes themselves have no entry in this table.
                Class omaInterface = (Class)jomaImplToJomaInterfaceMappings.get( metadataObjectImplementationClass );
                
                // A unique key flagged as primary is wrapped as a primary key.
                if ( sm instanceof UniqueKey && ((UniqueKey) sm).getIsPrimary() != 0 )
                {
                    // Any exception from getIsPrimary falls into the catch below. The constructor
                    // lookup still uses the UniqueKey interface taken from the table, so
                    // OMAPrimaryKey needs a public constructor taking UniqueKey and
                    // SessionContextInterface.
                    omaWrapperClass = (omaPrimaryKeyClass == null ? omaPrimaryKeyClass = loadClass("com.ralnoro.iquery.metadata.physical.oma.OMAPrimaryKey") : omaPrimaryKeyClass);
                }

                // getConstructor finds only a public constructor whose parameter types match
                // exactly. For a PhysicalTableImpl_Stub, for example, that is
                // OMATable(PhysicalTable, SessionContextInterface). A missing constructor, an
                // exception thrown inside it or a failed cast to OMAWrapper is caught below.
                Class[] paramTypes = new Class[] { omaInterface, (sessionContextInterfaceClass == null ? sessionContextInterfaceClass = loadClass("com.ralnoro.services.session.SessionContextInterface") : sessionContextInterfaceClass) };
                // sm is already the logical server here when a server context was resolved, so the
                // wrapper never sees the context object on this path.
                Object[] params = new Object[] { sm, sci };
                result = (OMAWrapper)omaWrapperClass.getConstructor( paramTypes )
                                                        .newInstance(params);
                
                // The debug message uses the identity string when the wrapper extends
                // OMAResourceImpl and falls back to the class name otherwise.
                if ( Logger.isDebugEnabled(OMAResourceFactory.class) )
                {
                    if ( result instanceof OMAResourceImpl )
                    {
                        Logger.debug( "Returning *new* repository object: " + ((OMAResourceImpl)result).getIdentityString(), OMAResourceFactory.class);
                    }
                    else
                    {
                        Logger.debug( "Returning *new* wrapped object: " + result.getClass(), OMAResourceFactory.class );
                    }
                }
            }
            catch ( Exception e )
            {
                // Any exception from building the wrapper is logged and rethrown as
                // MetadataException, so no partly built wrapper is returned or cached.
                Logger.error( IQMetadataResourceBundle.getStringResource("RepositoryObjectFactory.ExceptionCreatingReposObj.txt"), OMAResourceFactory.class, e );
                
                throw new MetadataException( e, null );
            }
        }
        else if ( Logger.isDebugEnabled(OMAResourceFactory.class) )
        {
            // Reached when no wrapper class was found or a server context could not be resolved to
            // a logical server; result stays null.
            Logger.debug( "No class mapped for OMR class: " + metadataObjectImplementationClass.toString(), OMAResourceFactory.class );
        }
        
        return result;        
    }
    
    /**
     * Maps a logical server to an appripriate oma server object
     */
    private static Class mapLogicalServer( LogicalServer ls )
    {
        // Stays null when the identifier is null, unrecognized or cannot be read.
        Class omaServerImplClass = null;  
        
        try 
        {
			// A RemoteException is logged and yields null, which the caller treats like an
			// unsupported server type.
			String lsClassId = ls.getClassIdentifier();
			            
            if ( lsClassId != null ) 
            {
                // These identifiers and the ignore-case comparison match getOMAServerObject, so
                // both paths choose the same wrapper class for a given logical server.
                if ( lsClassId.equalsIgnoreCase( "440196d4-90f0-11d0-9f41-00a024bb830c" ) ) // workspace server
                {
                    omaServerImplClass = (omaSasWorkspaceServerClass == null ? omaSasWorkspaceServerClass = loadClass("com.ralnoro.iquery.metadata.physical.oma.OMASASWorkspaceServer") : omaSasWorkspaceServerClass);
                }
                else if ( lsClassId.equalsIgnoreCase( "f3f46472-1e31-11d5-87c2-00c04f38f9f6" ) ) // OLAP server
                {
                    omaServerImplClass = (omaSasOlapServerClass == null ? omaSasOlapServerClass = loadClass("com.ralnoro.iquery.metadata.physical.oma.OMASASOlapServer") : omaSasOlapServerClass);
                }
                else if ( Logger.isDebugEnabled(OMAResourceFactory.class) ) 
                {
                    Logger.debug( "Unsupported type of logical server found.  Has classId:" + lsClassId, OMAResourceFactory.class );
                }
            }
        }
        catch ( RemoteException e )
        {
            Logger.error( IQMetadataResourceBundle.getStringResource("RepositoryObjectFactory.FailedToMapServerContext.txt"), OMAResourceFactory.class, e );
        }
        
        return omaServerImplClass;
    }
    
    /**
     * Retrieves the Logical Server that represents the IOM server.
     */
    private static LogicalServer getIomLogicalServer( ServerContext serverContext )
		throws MdException, RemoteException
    {
        LogicalServer result = null;
        
        // Both lists are copied before iteration, so the loops read snapshots of what the remote
        // calls returned.
        List components = new ArrayList( serverContext.getUsingComponents() );
        Iterator it = components.iterator();
        // Scanning stops at the first match: both loop conditions check result, so once a logical
        // server qualifies no further components or service types are inspected. Components that
        // are not LogicalServer are skipped.
        while ( it.hasNext() && result == null )
        {
            Object next = it.next();
            if ( next instanceof LogicalServer )
            {
                LogicalServer ls = (LogicalServer)next;
                
                // Now check all of the service types
                List serviceTypes = new ArrayList( ls.getServiceTypes() );
                Iterator it2 = serviceTypes.iterator();
                while ( it2.hasNext() && result == null )
                {
					String name = ((ServiceType)it2.next()).getName();
					// The service type name must equal this text exactly, including case, unlike
					// the ignore-case class identifier checks elsewhere in this class; a null name
					// is skipped. If no component qualifies, null is returned and newOMAWrapper
					// builds no wrapper.
					if ( name != null && name.equals("Logical IOM Server")) 
                    {
                        result = ls;
                    }
                }
            }
        }
        
        return result;
    }
        
    /**
     * Obtains the OMAResourceCache stored in the given session, creating and
     * storing one if none exists yet.
     * 
     * @param sci session in which the resource factory operates.
     * 
     * @return an instance of OMAResourceCache for the specified SessionContext.
     * @throws MetadataException if the session attribute cannot be read or set.
     */
    private static OMAResourceCache getCache( SessionContextInterface sci ) 
        throws MetadataException 
    {
        OMAResourceCache cache;
        try 
        {
            // One cache per session, stored as a session attribute under the key above and created
            // on first use, so every factory call with the same session shares the same wrappers.
            cache = (OMAResourceCache) sci.getAttribute( OMA_RESOURCE_CACHE_KEY_IN_SESSION );
            if ( cache == null ) 
            {
                cache = new OMAResourceCache( sci );
                sci.setAttribute( OMA_RESOURCE_CACHE_KEY_IN_SESSION, cache );
            }
        }
        catch ( RemoteException e ) 
        {
            // A RemoteException from reading or setting the attribute is rethrown as
            // MetadataException.
            throw new MetadataException( e, "" );
        }
        return cache;
    }
        
    
	/**
	 * Resolves a class by name with Class.forName, which also initializes it. A
	 * ClassNotFoundException becomes NoClassDefFoundError, which is an Error, so it escapes the
	 * catch of Exception in newOMAWrapper; inside the static initializers it makes initialization
	 * of this class fail.
	 */
	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		}
		catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
