package com.ralnoro.sap.shared;

import com.ralnoro.swing.visuals.CompoundIcon;
import com.ralnoro.visuals.Resources;
import com.ralnoro.visuals.SASIcons;

import java.net.URL;

import javax.swing.Icon;

/**
 * A factory that returns icons for various SAP data sources.
 */
public class SAPIconFactory {
	
	/**
	 * Created lazily by getInstance; the private constructor keeps callers from making other
	 * instances.
	 */
	private static SAPIconFactory s_instance;	
	private SAPIconFactory() {}
	// The different sizes available for use with getIcon and getImageURL.
	public static final int SIZE_16 = 16;
	public static final int SIZE_24 = 24;
	public static final int SIZE_32 = 32;
	public static final int SIZE_48 = 48;
	
	// Image names of the icons that can be requested through getIcon and getImageURL.
	public static final String ATTRIBUTES_ICON = "Attributes.gif";
	public static final String BLANK_ICON = "Blank.gif";
	public static final String BROWSE_ICON = "Browse.gif";
	public static final String CODE_ICON = "Code.gif";
	public static final String COLUMN_ICON = "Column.gif";
	public static final String COMMIT_CHANGES_ICON = "CommitChanges.gif";
	public static final String CONNECT_ICON = "Connect.gif";
	public static final String CUBE_ICON = "OLAPCube.gif";
	public static final String DATA_MODEL_ICON = "DataModelComparison.gif";
	public static final String DATE_ICON = "Date.gif";
	public static final String DELETE_ICON = "Delete.gif";
	public static final String DIMENSION_ICON = "OLAPDimension.gif";
	public static final String ERROR_ICON = "Error.gif";
	public static final String FILTER_EDIT_ICON = "FilterEdit.gif";	
	public static final String FIND_ICON = "Find.gif";
	public static final String FIND_NEXT_ICON = "FindNext.gif";
	public static final String FOLDER_ICON = "Folder.gif";
	public static final String IMPORT_ICON = "Import.gif";
	public static final String LIBRARY_ICON = "Library.gif";
	public static final String MEASURE_ICON = "Measure.gif";
	public static final String MEMBER_ICON = "OLAPMember.gif";
	public static final String MEMBER_PROPERTIES_ICON = "Properties_OLAPMember.gif";
	public static final String NEUTRAL_STATUS_ICON = "NeutralStatus.gif";
	public static final String NEW_OBJECT_OVERLAY_ICON = "New_overlay.gif";
	public static final String PACKAGE_ICON = "Package.gif";
	public static final String REFRESH_ICON = "Refresh.gif";
	public static final String SOURCE_DESIGNER_ICON = "EnterpriseSources.gif";
	public static final String STAR_SCHEMA_LOADER_ICON = "StarSchemaLoader.gif";
	public static final String TABLE_METADATA_ICON = "Table_metadata.gif";
	public static final String TABLE_LOADER_ICON = "Table_loader.gif";
	public static final String TABLE_PHYSICAL_ICON = "Table_physical.gif";
	public static final String TABLES_METADATA_VIEW_ICON = "Tables_metadata_view.gif";
	/**
	 * Uses the same image file as SOURCE_DESIGNER_ICON, so both constants render the same picture.
	 */
	public static final String TARGET_DESIGNER_ICON = "EnterpriseSources.gif";
	public static final String TIME_ICON = "Time.gif";
	public static final String TYPE_CHARACTER_ICON = "TypeCharacter.gif";
	public static final String TYPE_NUMERIC_ICON = "TypeNumeric.gif";
	public static final String WARNING_16_ICON = "MessageWarning_16.gif";
	
	// private icons - used by this class for various purposes.
	private static final String GENERIC_ICON = "GenericSASObject.gif";		
	
	/**
	 * Gets the singleton instance of the SAPIconFactory.
	 * @return the singleton instance.
	 */
	public static SAPIconFactory getInstance() {
		// The instance is built on the first call, and every later call returns that same object.
		if (s_instance == null) {
			s_instance = new SAPIconFactory();
		}
		return s_instance;
	}

	/**
	 * Returns an icon from the SAPIconFactory.  If the <code>imageName</code>
	 * is <code>null</code> or not known, the icon for a generic SAS object will be returned.
	 *
	 * @param imageName the image name of the icon you want to retrieve.
	 * @param size the size of the icon you want to retrieve (SAPIconFactory.SIZE_16, 
	 * 	SAPIconFactory.SIZE_24, SAPIconFactory.SIZE_32, or SAPIconFactory.SIZE_48).
	 * @return an <code>Icon</code>
	 */	
	public Icon getIcon(String imageName, int size) {
		Icon icon = null;
		try {
			// Lookups go through three stages: the shared icon resources, then images packaged
			// with this class, then the generic SAS object icon.
			icon = Resources.getImageIcon(imageName, size);
			if (icon != null)
				return icon;
		}
		catch (IllegalArgumentException ae) {
			// That didn't work.
		}
		try {
			// Reached only when the shared resources returned null or rejected the name.
			icon = Resources.getImageIcon(SAPIconFactory.class, imageName, size);
			if (icon != null)
				return icon;
		}
		catch (IllegalArgumentException ae) {
			// That didn't work.
		}
		try {
			// The generic icon is loaded at the requested size, so the fallback still matches the
			// caller's layout.
			icon = Resources.getImageIcon(GENERIC_ICON, size);
		}
		catch (IllegalArgumentException ae) {
			// That didn't work, either.  There was a real problem.
		}
		// Null only if all three lookups failed, because any non-null icon returns early.
		return icon;
	}
	
	/**
	 * Gets the icon to be used to 'decorate' icons for data objects that were
	 * created but have not yet been persisted to a repository.
	 * 
	 * @param inIcon the icon to be 'decorated'
	 * @param overlaySize the size of the icon that is to be 'decorated'
	 * 		(accepted constants are SAPIconFactory.SIZE_16, SAPIconFactory.SIZE_24, 
	 * 		SAPIconFactory.SIZE_32, or SAPIconFactory.SIZE_48).
	 * @return the result of 'decorating' the specified 'inIcon'.
	 */
	public Icon getNewObjectIcon(Icon inIcon, int overlaySize) {
		// A null base icon gives null, never the overlay by itself.
		if (inIcon == null) {
			return null;
		}
		
		// Fetch the overlay icon 
		Icon icons[] = new Icon[2];
		// The overlay goes through getIcon, so an overlay image that can't be found falls back to
		// the generic icon rather than null.
		icons[0] = getIcon(NEW_OBJECT_OVERLAY_ICON, overlaySize);
		icons[1] = inIcon;
				
		// Return them as a composite icon, with the overlay icon drawn
		// over the specified icon.
		CompoundIcon iconCompound = new CompoundIcon(icons);

		// A negative gap makes the two icons overlap.
		iconCompound.setIconGap(-15);
		// The overlay is element 0 and the base icon element 1, so the draw order depends on this
		// reversal.
		iconCompound.setReverseOrder(true);
		return iconCompound;
	}
	
	/**
	 * Returns the URL of an icon image.  If the <code>imageName</code>
	 * is <code>null</code> or not known, <code>null</code> will be returned.
	 *
	 * @param imageName the image name of the icon you want to retrieve.
	 * @param size the size of the icon you want to retrieve (SAPIconFactory.SIZE_16, 
	 * 	SAPIconFactory.SIZE_24, SAPIconFactory.SIZE_32, or SAPIconFactory.SIZE_48).
	 * @return an <code>URL</code>
	 */	
	public URL getImageURL(String imageName, int size) {
		URL url = null;

		// Without this check the concatenation below would search for a file literally named
		// "null".
		if (imageName == null) {
			return null;
		}
		// The size becomes part of the folder name, e.g. size 16 and "Folder.gif" give
		// "res/GIF_16/Folder.gif".
		String resourceString = "res/GIF_" + size + "/" + imageName;
		// The path is relative, so it resolves against SASIcons' package first and then against
		// this class's package.
		url = SASIcons.class.getResource(resourceString);		
		if (url == null) {
			url = SAPIconFactory.class.getResource(resourceString);
		}
		return url;
	}
}
