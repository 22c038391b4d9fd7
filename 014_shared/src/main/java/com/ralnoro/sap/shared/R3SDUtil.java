package com.ralnoro.sap.shared;

import com.ralnoro.metadata.remote.AssociationList;
import com.ralnoro.metadata.remote.Directory;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.SASLibrary;
import com.ralnoro.rio.MVAResultSet;
import com.ralnoro.sap.shared.dal.ITableDetailDataAccessLayer;
import com.ralnoro.sap.shared.visual.dialogs.TableMetadataDialog;
import com.ralnoro.sap.shared.visual.dialogs.TabledataDialog;
import com.ralnoro.workspace.MessageUtil;
import com.ralnoro.workspace.WAStandardDialog;
import com.ralnoro.workspace.WAWizardDialog;
import com.ralnoro.workspace.WAdminResource;
import com.ralnoro.workspace.Workspace;
import com.ralnoro.workspace.WsAppServer;
import com.ralnoro.workspace.WsAppServerFailException;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Toolkit;
import java.awt.event.KeyListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.ListSelectionModel;

/**
 * Static helpers shared by the wizards: SAS name checks and building, dialogs for table data and
 * metadata, cursors, logging and ABAP type codes.
 */
public class R3SDUtil  {
	
	static WAdminResource bundle = new WAdminResource(R3SDUtil.class);
	
	/**
	 * The parameter of the same name in displayTableContents hides this field inside that method.
	 */
	public static WAWizardDialog m_myParent = null;
	
	// abaptypes.
    public static final int ABAP_ACCP = 1;
    public static final int ABAP_CHAR = 2;
    public static final int ABAP_CLNT = 3;
    public static final int ABAP_CUKY = 4;
    public static final int ABAP_CURR = 5;
    public static final int ABAP_DATS = 6;
    public static final int ABAP_DEC = 7;
    public static final int ABAP_FLTP = 8;
    public static final int ABAP_INT1 = 9;
    public static final int ABAP_INT2 = 10;
    public static final int ABAP_INT4 = 11;
    public static final int ABAP_LANG = 12;
    public static final int ABAP_LCHR = 13;
    public static final int ABAP_LRAW = 14;
    public static final int ABAP_NUMC = 15;
    public static final int ABAP_PREC = 16;
    public static final int ABAP_QUAN = 17;
    public static final int ABAP_RAW = 18;
    public static final int ABAP_TIMS = 19;
    public static final int ABAP_UNIT = 20;
    public static final int ABAP_VARC = 21;
    /**
     * Zero is reserved for strings convertStringToAbapType does not recognise; the named types run
     * from 1 to 21.
     */
    public static final int ABAP_UNKNOWN = 0;	

    public static final int CREATE_TABLE_NAME = 1;
    public static final int CREATE_COLUMN_NAME = 2;

    /**
     * These limits are public and not final; changing them changes both isValidSASName and
     * createSASName.
     */
    public static int MAX_TABLE_NAME_LENGTH  = 32;
    public static int MAX_COLUMN_NAME_LENGTH = 30;

    public static String g_validChars  = "ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz0123456789";
    public static String g_digits      =             "0123456789";
    
    /** Valid characters.  This must be kept sorted in order to use a binary search */
    public static final char[] SAS_VALID_NAME_CHARS = (g_validChars).toCharArray();
    static {
        // binarySearch in isValidSASName needs a sorted array, and g_validChars is not in char
        // order: its digits come last although '0' to '9' sort before 'A'.
        Arrays.sort(SAS_VALID_NAME_CHARS);
    }

    /** Check for valid SAS name. */
    public static final boolean isValidSASName(String name) {
        // Checks characters only, with no length or leading-digit rule, so an empty name counts as
        // valid. A null name throws.
        boolean rc = true;
        for (int i = name.length()-1; i >= 0 && rc; --i)
            rc = (Arrays.binarySearch(SAS_VALID_NAME_CHARS, name.charAt(i)) >= 0);
        return rc;
    }
    
    /** Check for valid SAS name. */
    public static final boolean isValidSASName(String name, int type) {
        // Here an empty name is invalid. Table names may not start with a digit and are limited to
        // MAX_TABLE_NAME_LENGTH; column names are limited to MAX_COLUMN_NAME_LENGTH. Any other
        // type gets the character check alone.
        boolean rc = (name.length() > 0);
        for (int i = name.length()-1; i >= 0 && rc; --i)
            rc = (Arrays.binarySearch(SAS_VALID_NAME_CHARS, name.charAt(i)) >= 0);

        if (rc) {
            switch(type) {
                case CREATE_TABLE_NAME:
                    // "1ABC" therefore fails as a table name but passes as a column name.
                    rc = !Character.isDigit(name.charAt(0))
                        && name.length() <= MAX_TABLE_NAME_LENGTH;
                    break;
                case CREATE_COLUMN_NAME:
                    rc = (name.length() <= MAX_COLUMN_NAME_LENGTH);
                    break;
                default :
                    break;
            }
        }
        return rc;
    }

    /**
     * This method returns item chosen from FileDialog.
     * 
     * @return Network file full path.
     */
	public static String getNtwkFile(String currFile) {
		// currFile must not be null. It is the directory the dialog opens in, and it is returned
		// unchanged when the dialog is cancelled.
		String fileSep = System.getProperty("file.separator");
		String strFile;
		if (currFile.length() == 0)
			strFile = "";
		else 
			strFile = currFile;
		
		FileDialog fileDialog = new FileDialog(Workspace.getWorkspace(),
				bundle.getString("FileDialog.browse.title.txt"),
				FileDialog.LOAD);
		fileDialog.setDirectory(strFile);
		fileDialog.setVisible(true);

		// The separator is added only when the directory lacks it: "/data" with "x.txt" gives
		// "/data/x.txt", and "/data/" gives the same.
		if ((fileDialog.getDirectory() != null) & (fileDialog.getFile() != null)){
			String dir = fileDialog.getDirectory();
	    	if (!dir.endsWith(fileSep))
	    		strFile = dir+fileSep+fileDialog.getFile();
	    	else
	    		strFile = dir+fileDialog.getFile();
		}
		return strFile;	
	}
      
    /**
     * Displays the dataset as a
     * view of the current selection in the jList.
     * 
     * @param lsm list selection.
     * @param jList list selector.
     * @param m_myParent wizard dialog.
     * @param rows
     */
    public static void displayTableContents(ListSelectionModel lsm,
            JList jList, WAWizardDialog m_myParent, int rows) {

        // Equal minimum and maximum indexes mean a single selected row; any wider selection only
        // shows a message.
        int minIndex = lsm.getMinSelectionIndex();
        int maxIndex = lsm.getMaxSelectionIndex();
        
        if (minIndex != maxIndex) {
            String disp = bundle.getString("R3SDUtil.MultRowSelect.txt");
            MessageUtil.displayMessage(disp, JOptionPane.INFORMATION_MESSAGE);
        } else {
            m_myParent.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

            String table = (String) jList.getModel().getElementAt(minIndex);

            // Remove the description from the table name, if any
            int hyphenLocn = table.indexOf('-') - 1;
            // The cut is one character before the first hyphen: "MARA - General Data" has the
            // hyphen at 5, cuts at 4 and yields "MARA". With no hyphen the value is -2, and a
            // hyphen at index 0 or 1 also gives a value not above zero; in those cases the whole
            // trimmed string is kept.
            if (hyphenLocn > 0) table = table.substring(0, hyphenLocn).trim();
            else table = table.trim();

            // The wizard must hold a data access layer under SAP_DataAccessLayer.
            TabledataDialog pdlg = new TabledataDialog(table, m_myParent, rows,
                    (ITableDetailDataAccessLayer)m_myParent.getWizardData("SAP_DataAccessLayer"));
            // The wait cursor covers only building the dialog and is reset before the dialog is
            // shown.
            m_myParent.setCursor(null);
            
            pdlg.show();
            pdlg.dispose();

        }
    }

    /**
     * Displays the metadata
     * view of the current selection in the jList.
     * 
     * @param lsm list selection.
     * @param jList list selector.
     * @param parent wizard dialog.
     */
    public static void displayTableMetadata(ListSelectionModel lsm,
            JList jList, WAWizardDialog parent) {

        int minIndex = lsm.getMinSelectionIndex();
        int maxIndex = lsm.getMaxSelectionIndex();
        
        if (minIndex != maxIndex) {
            String disp = bundle.getString("R3SDUtil.MultRowSelect.txt");
            MessageUtil.displayMessage(disp, JOptionPane.INFORMATION_MESSAGE);
        } else {
            parent.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

            String table = (String) jList.getModel().getElementAt(minIndex);

            // Remove the description from the table name, if any
            int hyphenLocn = table.indexOf('-') - 1;
            // Same hyphen rule as in displayTableContents.
            if (hyphenLocn > 0) table = table.substring(0, hyphenLocn).trim();
            else table = table.trim();



            TableMetadataDialog pdlg = new TableMetadataDialog(table, parent,
                    (ITableDetailDataAccessLayer)parent.getWizardData("SAP_DataAccessLayer"));

            parent.setCursor(null);
            
            pdlg.show();

        }
    }

    /**
     * Print the passed in object to the specified log file.
     * 
     * @param logFile
     * @param log
     * @param title
     */
    public static void printToLogFile(File logFile, Object log, String title) {

        // A null file makes this a no-op.
        if (logFile == null)
            return;
        try {
        	// Opens in append mode, so repeated calls add to the file. The title is written
        	// directly before the log with no separator. Errors are logged, not thrown.
        	PrintWriter writer = new PrintWriter(new FileOutputStream(logFile,
                    true));
            if (title != null)
                writer.print(title);
            writer.print(log);
            writer.flush();
            writer.close();
        } catch (Exception e) {
            Workspace.getDefaultLogger().error("", e);
        }
    }

    /**
     * @param width percentage
     * @param height percentage
     * @return the requested max size
     */
    public static Dimension getRequestedSize(double width, double height) {
        Toolkit kit = Toolkit.getDefaultToolkit();
        Dimension screenSize = kit.getScreenSize();

        // Arguments are fractions of the screen, not percentages: 0.5 and 0.75 on a 1920x1080
        // screen give 960x810, truncated toward zero.
        int screenWidth = (int) (screenSize.width * width);
        int screenHeight = (int) (screenSize.height * height);

        return new Dimension(screenWidth, screenHeight);
    }

    
    /**
     * sets the mouse cursor to hourglass for a component
     * @param c component
     */
    public static final void waitCursor(JComponent c) {
        // The component must already be inside a top-level window, otherwise this throws.
        c.getTopLevelAncestor().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    }
    
    /**
     * resets the mouse cursor to normal for a component
     * @param c component
     */
    public static void normalCursor(JComponent c) {
        c.getTopLevelAncestor().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    }

    /**
     * Display given error message, and add it to the messages window.
     * 
     * @param errMsg message to display.
     */
    public static void doErrorMsg(String errMsg) {
        
        // Null or empty messages are ignored. A message goes to the status bar, the messages
        // window and an error dialog, in that order.
        if (errMsg != null && errMsg.length() > 0){
            Workspace adminWorkspace = Workspace.getWorkspace();
            adminWorkspace.setStatusText(errMsg);
            adminWorkspace.getMessagesWindow().addMessage(errMsg);
            MessageUtil.displayMessage(errMsg, JOptionPane.ERROR_MESSAGE);
        }
        
    }

    /**
     * Get SAS return code from the work.return_code table.
     * 
     * @param appServer
     * @return return code or -1 if error occured
     */
    static public int getReturnCode(WsAppServer appServer) {

        MVAResultSet rslt = null;
        int return_code = -1;
        // Relies on an earlier SAS step having created work.return_code, and only its first row is
        // read. Returns -1 if submission fails, the table has no rows, or reading throws.
        String sqlstr = "select return_code from work.return_code;";
        
        try {
            rslt = appServer.submitSQLStatement(sqlstr);
        } catch (WsAppServerFailException ase) {
            MessageUtil.displayMessage(ase.getLocalizedMessage(),
                    JOptionPane.ERROR_MESSAGE);
        }
        if (rslt == null)
            return return_code;
        try {
            if (rslt.next()) {
                return_code = rslt.getInt("return_code");
            }
            rslt.close();
            rslt = null;
        } catch (SQLException se) {
            closeResultSet(rslt);
            return return_code;
        }

        return return_code;
    }

    public static void setStaticsToNull() {
    }
    
    /**
     * @param name Name to be converted
     */
    public static String createSASName(String name)
    {
        return createSASName(name, CREATE_TABLE_NAME, -1, false);
    }
    
    /**
     * @param name Name to be converted
     * @param which CREATE_TABLE_NAME or CREATE_COLUMN_NAME
     */
    public static String createSASName(String name, int which)
    {
        return createSASName(name, which, -1,false);
    }

    /**
     * builds a valid SAS name based on the passed in parameters.
     * @param name Name to be converted
     * @param which CREATE_TABLE_NAME or CREATE_COLUMN_NAME
     * @param length to truncate it to
     * @param allUpperCase should the generated name be all upper case
     * @return the generated name.
     */
    public static String createSASName(String name, int which, int length, boolean allUpperCase)
    {
        // name must be non-empty. Any which other than CREATE_TABLE_NAME gets the column limit. A
        // length of zero or less, or one above the limit, falls back to the limit.
        String validChars = g_validChars;
        String digits     = g_digits;
    
        int _MAX_NAME_LENGTH = -1;
        StringBuffer newname;
        int i, size;
        String validName = null;
    
        //
        // MAX_NAME_LENGTH based on the argument passed
        // Use caller's length request if less than max length
        //
        if(which == CREATE_TABLE_NAME)
        {
            if(length <= 0 || length > MAX_TABLE_NAME_LENGTH)
                _MAX_NAME_LENGTH = MAX_TABLE_NAME_LENGTH;
            else
                _MAX_NAME_LENGTH = length;
        } 
        else
        {
            if(length <= 0 || length > MAX_COLUMN_NAME_LENGTH)
                _MAX_NAME_LENGTH = MAX_COLUMN_NAME_LENGTH;
            else
                _MAX_NAME_LENGTH = length;
        }
    
        // Create a StringBuffer from the name argument 
        newname = new StringBuffer(name);
    
        //
        // Name must start with an a letter or underscore
        //
        
        if (digits.indexOf(name.charAt(0)) >= 0)
            newname.insert(0, '_');            //Not a valid start of name, insert underscore at beginning
    
        //
        // Replace any invalid characters with a "_"
        //
        size = newname.length();
        // Anything outside g_validChars, including spaces and non-ASCII letters, becomes an
        // underscore. The underscore added for a leading digit counts toward the length limit.
        for (i = 0; i < size; i++)
    		if(validChars.indexOf(newname.charAt(i)) < 0)
                newname.setCharAt(i, '_');    
    
        //
        // Trim leading and trailing whitespace from name
        //
        validName = newname.toString().trim();
        
        //
        // Truncate name to maxNameLength
        //
        if(_MAX_NAME_LENGTH < validName.length())
        	validName = validName.substring(0, _MAX_NAME_LENGTH);
    
        //
        // Make it upper case if desired
        //
        if(allUpperCase)
        	validName = validName.toUpperCase();
    
        // For example, "1st qtr-sales" as a column name gives "_1st_qtr_sales"; with allUpperCase
        // it gives "_1ST_QTR_SALES".
        return validName;
    }
    
    /**
     * Return the directory associated with the libaray.
     * 
     * @param library SASLibrary object
     * @return the physical name of the directory associated with the library.
     */
    public static String getDirectoryName(SASLibrary library) {
        
        String rc = null;
        
        try {
            // Get associated directory object from AssociationList
            AssociationList temp = library.getUsingPackages(true);
            // Only the first using package is inspected. Null is returned when there is none, when
            // it is not a Directory, or when reading metadata fails.
            if (!temp.isEmpty()) {
                Object obj = temp.get(0);
                if (obj instanceof Directory) rc = ((Directory)obj).getDirectoryName();
            }
        } catch (MdException me) {
            MessageUtil.displayMetadataExceptionMessage(me, new WAdminResource(R3SDUtil.class)
            .getString("Common.ErrorReadingMetadata.txt"));
        } catch (RemoteException re) {
            Workspace.handleRemoteException(re);
        }
        
        return rc;
    }
    
    /**
     * Display the SAS logs for all RSUBMITS that have been submitted on the parent WsAppServer.
     * 
     * @param parent the parent dialog
     * @param appServer the server that tables were submitted on.
     * @param strLongMessage1 to display to user regarding the log.
     * @param strLongMessage2 to display to user regarding the log.
     * @param strTitle to use when displaying the log.
     */
    public static void showSASLogDialog(WAStandardDialog parent, WsAppServer appServer,
            String strLongMessage1, String strLongMessage2, String strTitle) {
        
        Object[] msgs = {strLongMessage1, strLongMessage2};
        SASLogDialog.showLogDialog(parent, appServer,
                2, msgs, strTitle, null);
    }
    
    /**
     * Recursively add the specified KeyListener to all components in the given container.
     * @param container the Container to add the listener to
     * @param keyListener the KeyListener being added
     */
    public static void addKeyListeners(Container container, KeyListener keyListener) {
        
        // KeyListener shouldn't be null
        if (keyListener == null) return;
        
        Component[] aComponents = container.getComponents();
        
        // add the KeyListener to each component
        int len = aComponents.length;
        // Only the children get the listener, not the container passed in.
        for (int i = 0; i < len; i++) {
            aComponents[i].addKeyListener(keyListener);
            
            // recursively add listeners for children containers
            if (aComponents[i] instanceof Container) {
                // Swing components are all Containers, so this descends through every nested
                // panel.
                addKeyListeners((Container)aComponents[i], keyListener);
            }
        }
    }
    
    /**
     * Recursively remove the specified KeyListener from all components in the given container.
     * @param container the Container to remove the listener from
     * @param keyListener the KeyListener being removed
     */
    public static void removeKeyListeners(Container container, KeyListener keyListener) {
        
        // KeyListener shouldn't be null
        if (keyListener == null) return;
        
        Component[] aComponents = container.getComponents();
        
        // remove the KeyListener from each component
        int len = aComponents.length;
        for (int i = 0; i < len; i++) {
            aComponents[i].removeKeyListener(keyListener);
            
            // recursively remove listeners for children containers
            if (aComponents[i] instanceof Container) {
                removeKeyListeners((Container)aComponents[i], keyListener);
            }
        }
    }
    
    /**
     * Close the given ResultSet if it is not null.
     * 
     * @param resultSet the result set to close
     */
    public static void closeResultSet(ResultSet resultSet) {
        
        // don't attempt to close if null
        if (resultSet == null) return;
        
        // close the result set and report any exceptions at debug level
        try {
            resultSet.close();
        } catch (SQLException e) {
            // A failed close is logged at debug level only and never reaches the caller.
            Workspace.getDefaultLogger().debug("Error closing result set: " + e.getMessage());
        }
    }
    
    /**
     * Convert a String to its corresponding ABAP int type
     * @param sType
     * @return the int type
     */
    public static int convertStringToAbapType(String sType) {
        
        int iType = ABAP_UNKNOWN;

        // Matching is exact and case-sensitive, so any other string, such as "char", yields
        // ABAP_UNKNOWN. A null type throws.
        if (sType.equals("ACCP"))
            iType = ABAP_ACCP;
        else if (sType.equals("CHAR"))
            iType = ABAP_CHAR;
        else if (sType.equals("CLNT"))
            iType = ABAP_CLNT;
        else if (sType.equals("CUKY"))
            iType = ABAP_CUKY;
        else if (sType.equals("CURR"))
            iType = ABAP_CURR;
        else if (sType.equals("DATS"))
            iType = ABAP_DATS;
        else if (sType.equals("DEC"))
            iType = ABAP_DEC;
        else if (sType.equals("FLTP"))
            iType = ABAP_FLTP;
        else if (sType.equals("INT1"))
            iType = ABAP_INT1;
        else if (sType.equals("INT2"))
            iType = ABAP_INT2;
        else if (sType.equals("INT4"))
            iType = ABAP_INT4;
        else if (sType.equals("LANG"))
            iType = ABAP_LANG;
        else if (sType.equals("LCHR"))
            iType = ABAP_LCHR;
        else if (sType.equals("LRAW"))
            iType = ABAP_LRAW;
        else if (sType.equals("NUMC"))
            iType = ABAP_NUMC;
        else if (sType.equals("PREC"))
            iType = ABAP_PREC;
        else if (sType.equals("QUAN"))
            iType = ABAP_QUAN;
        else if (sType.equals("RAW"))
            iType = ABAP_RAW;
        else if (sType.equals("TIMS"))
            iType = ABAP_TIMS;
        else if (sType.equals("UNIT"))
            iType = ABAP_UNIT;
        else if (sType.equals("VARC"))
            iType = ABAP_VARC;

        return iType;
    }
    
}
