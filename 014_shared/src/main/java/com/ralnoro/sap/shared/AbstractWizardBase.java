package com.ralnoro.sap.shared;

import com.ralnoro.sap.shared.dal.IDataAccessLayer;
import com.ralnoro.sap.shared.login.SAPLoginTab;
import com.ralnoro.sap.shared.util.resource.IPropertyBundle;
import com.ralnoro.sap.shared.util.resource.PropertyBundleFactory;
import com.ralnoro.sap.shared.visual.metadata.extract.ExtractSaveSASCodeTab;
import com.ralnoro.workspace.WAPropertyTab;
import com.ralnoro.workspace.WATransitionWizardModel;
import com.ralnoro.workspace.WAWizardDialog;
import com.ralnoro.workspace.visuals.WizardFinishTab;

import java.io.File;

/**
 * Abstract wizard base.
 */
public abstract class AbstractWizardBase extends Object
{
   /**
    *  Wizard type.
    */
   private int type;
   
   /**
    *  The base property bundle.
    */
   private IPropertyBundle baseBundle;
   
   /**
    *  Property Flags
    */
   private boolean m_bTransitionsAdded;   
   private String  initialTabName;
   
   /**
    * The private no-argument constructor means every instance must go through the type check
    * below.
    */
   private AbstractWizardBase()
   {
   }

   /**
    * Constructor.
    *
    * @param   wizardType   Make either a Wizard for BW(Transie SAP Tables) or not BW(Application Module)
    */
   protected AbstractWizardBase(int wizardType) throws IllegalArgumentException
   {
      // This constructor calls the overridable getSAPLoginTabName, so an override runs before the
      // subclass's own fields are assigned.
      super();
      // The type is stored before it is checked; an invalid value throws, so no instance exists
      // with a type outside 0 to 3.
      this.type = wizardType;

      // Valid wizard types are 0 through 3.
      if (this.type != 0 &&
          this.type != 1 && 
          this.type != 2 &&
          this.type != 3    )
          throw new IllegalArgumentException("Invalid Wizard Type");
      
      // Read in the bundle.
      this.baseBundle = PropertyBundleFactory.getPropertyBundle(AbstractWizardBase.class);

      // Set up Properties
      setFirstTabName(this.getSAPLoginTabName());
      setTransitionsAdded(false);
   }
   /**
    * Test to see if we are making a BW wizard.
    * @returns <code>true</code> if the wizard is for BW.
    */
   public boolean isBWWizard()
   {
      // Types 0 and 2 are BW and types 1 and 3 are not. This choice drives the R3SD_BWSD value,
      // the SAP context and the finish tab help topic.
      return this.type == 0 || this.type == 2; 
   }
   /**
    *
    * Return the property bundle.
    *
    * @return   The property bundle.
    */
   protected IPropertyBundle getBundle()
   {
      return this.baseBundle;
   }

   
   /**
    * Get Property
    */
   public String getFirstTabName()
   {
      return this.initialTabName;
   }
   
   /**
    * Set Property
    */
   public void setFirstTabName(String newTabName)
   {
      this.initialTabName = newTabName;
   }
   
   /**
    * Optional Overrided Method
    * 
    * @return   Does this wizard require a Metadata Existence Check.
    */
   protected boolean requiresMetadataExistenceCheck()
   {
      return true;
   }
   
   /**
    * Prepare the wizard with some default
    * properties and wizard data.
    * 
    * @param wizard   Wizard we are setting up.
    * @param treeModel Tree Model that we will use in the wizard.
    * @return  <code>true</code> to proceed.
    */
   public boolean initializeWizard(WAWizardDialog wizard, WATransitionWizardModel treeModel)
   {
      // Set Wizard Data
      this.initializeWizardData(wizard);
      
      // Add SAP Login Tab
      this.addSAPLoginTab(wizard);

      // Add Generic Finish Tab
      this.addFinishTab(wizard);
      
      // This implementation always returns true.
      return true;
   }
   
   public boolean getTransitionsAdded() { return m_bTransitionsAdded; }
   public void setTransitionsAdded(boolean b) { m_bTransitionsAdded = b; }
   /// <summary>
   /// File for logging.
   /// </summary>
   ///<returns>user's home directory/SAPDataSurveyor.log</returns>
   protected File getLogFile()
   {
      // The log file lives in the user's home directory, for example "<home>/SAPDataSurveyor.log".
      return new File(System.getProperty("user.home"), "SAPDataSurveyor.log");
   }

	/**
	 * Add wizard data to the wizard for later use.
	 * Specifically:
     * - R3SD_BWSD
	 * - SAPWizardContext
	 * - the data access layer
	 * 
	 * @param wizard   Wizard we are adding data to.
	 */
	protected void initializeWizardData(WAWizardDialog wizard)
	{
      wizard.setHelpProduct("wdbr3");

      // The R3SD_BWSD value is "BW" for types 0 and 2 and "R3" for types 1 and 3.
      wizard.addWizardData("R3SD_BWSD", isBWWizard() ? "BW" : "R3");
		// AbstractWizardFinishTab.getSAPWizardContext reads this value back under the "SAPContext"
		// key, so the two keys must stay identical.
		wizard.addWizardData("SAPContext", new SAPWizardContext(this.isBWWizard(), this.requiresMetadataExistenceCheck(), this.getLogFile()));
      wizard.addWizardData("SAP_DataAccessLayer", this.getDataAccessLayerImpl() );
	}
	
	/**
	 * Create the DataAccessLayer Implementation
	 * @return DataAccessLayer Implementation.
	 */
	abstract protected IDataAccessLayer getDataAccessLayerImpl();

	/**
	 * Add an instantiation of the SAPLoginTab to the
	 * wizard.
	 *
	 * @param wizard   wizard to add the tab to.
	 */
	protected void addSAPLoginTab(WAWizardDialog wizard)
	{
		// The login tab is added with false and the finish tab with true; only this last argument
		// differs between them.
		wizard.addTab(this.baseBundle.getString("SAPLoginTab.Title.txt"),
                    this.getSAPLoginTabName(),
                    this.getSAPLoginTabImpl(),
                    false);
	}
	
	/**
	 * Add an instantiation of the FinishActions Tab to the wizard.
	 *
	 * @param wizard   wizard to add the tab to.
	 */
	protected void addFinishTab(WAWizardDialog wizard)
	{
		// The tab comes from an overridable factory, and its help product and topic are set before
		// it is added to the wizard.
		WAPropertyTab finishTab = this.getFinishTabImpl();
		
		finishTab.setHelpProduct("wdbr3");
		finishTab.setHelpTopic(isBWWizard()? "bw_win_wizardfinish" : "r3_win_wizardfinish");
		wizard.addTab(this.baseBundle.getString("FinishTab.Title.txt"),
                    this.getFinishTabName(),
                    finishTab,
                    true);
	}
	
	/**
	 *  Property Accessor
	 *  @returns the Tab's Name
	 */
	protected String getSAPLoginTabName()
	{
		// The type is appended to make the name unique per wizard type, so type 2 gives
		// "SAPLoginTab2".
		return new StringBuffer().append("SAPLoginTab").append(this.type).toString();
	}
	
	/**
	 *  Property Accessor
	 *  @returns the Tab's Name
	 */
   protected String getFinishTabName()
   {
      // Type 3 gives "SAPFinishTab3".
      return new StringBuffer().append("SAPFinishTab").append(this.type).toString();
   }
   
	/**
	 * Return the SAPLoginTab implementation.
	 *
	 * @return   The SAPLoginTab. Overrided to change the tab.
	 */
	protected WAPropertyTab getSAPLoginTabImpl()
	{
		return new SAPLoginTab();
	}
	/**
	 * Return the finish tab implementation.
	 *
	 * @return   The finish tab. Overrided to change the tab.
	 */
	protected WAPropertyTab getFinishTabImpl()
	{
		return new WizardFinishTab(this.baseBundle.getString("FinishTab.Description.txt"));
	}

   
   /**
    * Add an instantiation of the ExtractSaveSASCodeTab to the wizard.
    *  This is used if you would like a save file
    *  @param wizard the wizard to add the tab to.
    */
   protected void addSaveSASCodeTab(WAWizardDialog wizard)
   {
      wizard.addTab(this
                           .getBundle()
                           .getString(
                                    "ExtractSASCodeTab.title.txt"),
                    this.getSaveSASCodeTabName(),
                    new ExtractSaveSASCodeTab(),
                    false);
   }   
   
      
   /**
    *  Property Accessor
    *  @returns the Tab's Name
    */
   protected String getSaveSASCodeTabName()
   {
      return new StringBuffer().append("SaveSASCodeTab").append(this.type).toString();
   }
}
