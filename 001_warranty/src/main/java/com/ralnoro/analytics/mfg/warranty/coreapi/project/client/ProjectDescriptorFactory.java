package com.ralnoro.analytics.mfg.warranty.coreapi.project.client;

import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Makes the descriptor of a new project, named with the first default project name
 * ("default.project.name.fmt.txt" with 1, 2, ...) not used by the given projects.
 */
public class ProjectDescriptorFactory {
	private final Set<String> _usedNames = new HashSet<String>();

	/**
	 * @param existingProjects the ProjectDescriptors whose names are taken
	 */
	public ProjectDescriptorFactory(List existingProjects) {
		if (existingProjects != null) {
			for (Iterator it = existingProjects.iterator(); it.hasNext();) {
				String name = ((ProjectDescriptor) it.next()).getName();
				if (name != null) {
					_usedNames.add(name.toLowerCase());
				}
			}
		}
	}

	public ProjectDescriptor create() {
		String format = RB.getStringResource("default.project.name.fmt.txt");
		String name;
		int n = 1;
		do {
			name = MessageFormat.format(format, new Object[] { Integer.toString(n++) });
		} while (_usedNames.contains(name.toLowerCase()));
		ProjectDescriptor pd = new ProjectDescriptor();
		pd.setName(name);
		return pd;
	}
}
