/*
 * Exercises the core's project workspace against an in-memory data server: one queue manager for
 * the class, a platform session registered for a fixed SessionInfo, and the Warranty folder tree
 * that project smart objects go in. Tests create projects through RemoteProjectWorkspaceImpl, list
 * them with the I_OWN filter, open them with RemoteProjectImpl.getProject to rename them or add a
 * data node, and delete them. All tests share the database and session, so each uses its own names
 * and checks listings by containment or ID, not by count.
 */
package com.ralnoro.analytics.mfg.warranty.core.project;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.ralnoro.analytics.mfg.queue.QueueManager;
import com.ralnoro.analytics.mfg.queue.misc.AppCon;
import com.ralnoro.analytics.mfg.queue.misc.PropertyConfigProvider;
import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.warranty.core.Configuration;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.RetrievalFilter;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.RetrievalFilterType;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.UserIdentity;
import com.ralnoro.analytics.mfg.warranty.coreapi.project.client.ProjectDescriptor;
import com.ralnoro.analytics.mfg.warranty.coreapi.project.client.ProjectNodeDescriptor;
import com.ralnoro.analytics.mfg.warranty.coreapi.project.client.ProjectNodeType;
import com.ralnoro.analytics.mfg.warranty.metadata.SmartObjectTypeTreeAssoc;
import com.ralnoro.analytics.mfg.warranty.metadata.WarrantyPublicTypeConst;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.RepositoryInterface;
import com.ralnoro.services.information.metadata.FolderInterface;
import com.ralnoro.services.information.metadata.MetadataInterface;
import com.ralnoro.services.session.SessionService;
import com.ralnoro.services.user.UserContextInterface;
import com.ralnoro.services.user.UserService;

/** The project jobs of the core (create, list, rename, add a data node, delete) through its commands on the data server stand-in (H2). */
class ProjectJobsTest {

	private static QueueManager qm;
	private static SessionInfo si;
	private final RemoteProjectWorkspaceImpl workspace = new RemoteProjectWorkspaceImpl();

	/** The folder of the name in the parent, made when missing. */
	private static FolderInterface folder(FolderInterface parent, String name) throws Exception {
		// Looks the folder up first, so an existing one is reused; only a miss creates the
		// subfolder and then updates the parent.
		FolderInterface f = (FolderInterface) parent.getItemByType(name, "Folder");
		if (f == null) {
			f = parent.makeSubfolder(name);
			parent.update();
		}
		return f;
	}

	/** The warranty folders the smart objects go in: BIP Tree/Warranty/{Projects, Data Selections, Analytic Reports}. */
	private static void makeWarrantyFolders(UserContextInterface user) throws Exception {
		RepositoryInterface repository = (RepositoryInterface) user.getRepositories().get(0);
		FolderInterface root;
		// A missing root shows up as a ServiceException, so the catch creates the BIP Tree root
		// and updates it.
		try {
			root = repository.getRootFolder("BIP Tree");
		} catch (ServiceException e) {
			root = (FolderInterface) repository.newMetadata(null, "BIP Tree", "Tree");
			root.update();
		}
		FolderInterface warranty = folder(root, "Warranty");
		folder(warranty, "Projects");
		folder(warranty, "Data Selections");
		folder(warranty, "Analytic Reports");
	}

	@BeforeAll
	static void startQueue() throws Exception {
		Properties p = new Properties();
		p.setProperty("warranty.domainObjectContentRootPath", "Warranty");
		p.setProperty("metadata.useCacheForCriticalOperations", "false");
		p.setProperty("queue.jdbc.driver", "com.ralnoro.dataserver.DataServerDriver");
		p.setProperty("queue.log.location", "target/queuelogs");
		// DB_CLOSE_DELAY=-1 keeps the named in-memory database alive between connections, so the
		// queue and later lookups see the same data.
		p.setProperty("queue.jdbc.url", "jdbc:dataserver:mem:projecttest;DB_CLOSE_DELAY=-1");
		Configuration.initializeConfigProperties(p);
		qm = new QueueManager();
		qm.setConfigProvider(new PropertyConfigProvider(p));
		qm.initializeQueuing();
		// These folder names match the ones makeWarrantyFolders creates under Warranty.
		WarrantyPublicTypeConst.setObjectTypeToDirectoryMappings(new SmartObjectTypeTreeAssoc[] {
			new SmartObjectTypeTreeAssoc("WarrantyProject", "Projects"),
			new SmartObjectTypeTreeAssoc("WarrantyDataSelectionDefinition", "Data Selections"),
			new SmartObjectTypeTreeAssoc("WarrantyAnalyticReportDefinition", "Analytic Reports") });
		// sign in as the web application does and record the user's platform session
		UserContextInterface user = new UserService().newUser("demo", "Demo123", null);
		si = new SessionInfo(new UserIdentity("demo", "Demo User"), Locale.US);
		// Keyed by si's session ID, so code holding si can reach this user's repository, as
		// renameThatOnlyChangesLetterCaseIsSaved does.
		AppCon.registerLoggedInUserSessionContext(si.getSessionId(), new SessionService().newSessionContext(user));
		makeWarrantyFolders(user);
	}

	@AfterAll
	static void stopQueue() {
		qm.terminateQueuing();
	}

	/**
	 * Names of the projects the user owns; tests check them with contains because other tests'
	 * projects share the database.
	 */
	private List<String> projectNames() throws Exception {
		List<String> names = new ArrayList<String>();
		for (Object o : workspace.getProjectDescriptors(si, new RetrievalFilter(RetrievalFilterType.I_OWN))) {
			names.add(((ProjectDescriptor) o).getName());
		}
		return names;
	}

	/**
	 * Returns null when no listed project has the ID, which deleteRemovesTheProject relies on.
	 */
	private ProjectDescriptor listed(ID id) throws Exception {
		for (Object o : workspace.getProjectDescriptors(si, new RetrievalFilter(RetrievalFilterType.I_OWN))) {
			if (((ProjectDescriptor) o).getId().equals(id)) {
				return (ProjectDescriptor) o;
			}
		}
		return null;
	}

	@Test
	void createListRenameAndAddDataNode() throws Exception {
		ProjectDescriptor pd = workspace.newProjectDescriptor(si);
		pd.setName("Brakes 2026");
		pd.setDescription("brake claims");
		ID id = workspace.createProject(si, pd).getId();
		assertNotNull(id);
		assertTrue(projectNames().contains("Brakes 2026"));

		// the interactive handle: checks the owner's Read permission on the metadata server stand-in
		RemoteProjectImpl project = RemoteProjectImpl.getProject(si, id);
		// The rename starts from the descriptor as listed, so the description goes back unchanged
		// and can be checked below.
		ProjectDescriptor renamed = listed(id);
		renamed.setName("Brakes 2027");
		project.updateProjectDescriptor(si, renamed);
		assertTrue(projectNames().contains("Brakes 2027"));
		assertFalse(projectNames().contains("Brakes 2026"));
		assertEquals("brake claims", listed(id).getDescription());

		// Reading the new node back by ID through getNode shows it was stored in this project.
		ProjectNodeDescriptor node = project.createSimpleDataNode(si);
		assertEquals(ProjectNodeType.DATA_NODE, node.getNodeType());
		assertEquals(id, node.getProjectId());
		assertEquals(node.getNodeId(), project.getNode(si, node.getNodeId()).getNodeId());
	}

	@Test
	void deleteRemovesTheProject() throws Exception {
		ProjectDescriptor pd = workspace.newProjectDescriptor(si);
		pd.setName("To delete");
		ID id = workspace.createProject(si, pd).getId();
		workspace.deleteProject(si, id);
		assertNull(listed(id));
	}

	@Test
	void renameThatOnlyChangesLetterCaseIsSaved() throws Exception {
		ProjectDescriptor pd = workspace.newProjectDescriptor(si);
		pd.setName("Wheels");
		ID id = workspace.createProject(si, pd).getId();
		RemoteProjectImpl project = RemoteProjectImpl.getProject(si, id);
		// Two renames: the second changes only the letter case, and the stored smart object must
		// still get it.
		ProjectDescriptor renamed = listed(id);
		renamed.setName("Wheels 2027");
		project.updateProjectDescriptor(si, renamed);
		renamed.setName("WHEELS 2027");
		project.updateProjectDescriptor(si, renamed);
		// the project's smart object in Warranty/Projects carries the new name
		RepositoryInterface repository = (RepositoryInterface) AppCon.getLoggedInUserSessionContext(si.getSessionId())
				.getUserContext().getRepositories().get(0);
		// Reads Warranty/Projects straight from the repository of the session registered in
		// startQueue, not through the workspace listing.
		FolderInterface projects = folder(folder(repository.getRootFolder("BIP Tree"), "Warranty"), "Projects");
		List<String> names = new ArrayList<String>();
		for (Object o : projects.getItemsByType("WarrantyProject")) {
			names.add(((MetadataInterface) o).getName());
		}
		// The smart object's name is the project name followed by the ID's internal form in square
		// brackets, so the upper-case name must appear there.
		assertTrue(names.contains("WHEELS 2027 [" + id.getInternalRep() + "]"), names.toString());
	}
}
