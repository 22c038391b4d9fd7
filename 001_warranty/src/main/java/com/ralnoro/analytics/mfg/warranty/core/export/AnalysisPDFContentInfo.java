/*
 * Holds the settings for one item of analysis view content bound for a PDF report: its analysis
 * type and artifact, its position in the report, whether to generate it, which template type
 * renders it, and optionally a file name, title and graphic flag. The copy constructor copies
 * every field and shares the string references. The five-argument constructor leaves the file name
 * and title null and the graphic flag false.
 */
package com.ralnoro.analytics.mfg.warranty.core.export;

/**
 * Container class for basic attributes of one element of analysis
 * model view content needing to be exported to a PDF report.
 */
public class AnalysisPDFContentInfo {
	/**
	 * Template type codes for the templateType argument. Code 0 (table) is also the field's
	 * initial value.
	 */
	public static final int TEMPLATETYPE_TABLE = 0;
	public static final int TEMPLATETYPE_GRAPHIC = 1;	
	public static final int TEMPLATETYPE_TAB = 2;
	public static final int TEMPLATETYPE_REPORT_HEADER = 3;
	public static final int TEMPLATETYPE_HEADING = 4;
	
	/**
	 * Copies all eight fields. A null orig throws NullPointerException.
	 */
	public AnalysisPDFContentInfo( AnalysisPDFContentInfo orig ) {
		this.analysisType = orig.analysisType;
		this.artifactName = orig.artifactName;
		this.order = orig.order;
		this.generateArtifactFlag = orig.generateArtifactFlag;
		this.templateType = orig.templateType;
		this.fileName = orig.fileName;
		this.title = orig.title;
		this.isGraphic = orig.isGraphic;
	}
	
	public AnalysisPDFContentInfo( String analysisType,
							   String artifact,
							   int order,
							   boolean generateArtifact,
							   int templateType
							 ) {
		this.analysisType = analysisType;
		this.artifactName = artifact;
		this.order = order;
		this.generateArtifactFlag = generateArtifact;
		this.templateType = templateType;
	}
	
	public AnalysisPDFContentInfo( String analysisType,
								   String artifact,
								   int order,
								   boolean generateArtifact,
								   int templateType,
								   String file,
								   String title,
								   boolean isGraphic
								 ) {
		// Delegates the five common fields to the short constructor before setting the three extra
		// ones.
		this( analysisType, artifact, order, generateArtifact, templateType );
		this.fileName = file;
		this.title = title;
		this.isGraphic = isGraphic;
	}

	public String getAnalysisType() {
		return analysisType;
	}
	
	/**
	 * Set the identifier representing the analysis model artifact's name.
	 */
	public void setArtifactName( String artifactName ) {
		this.artifactName = artifactName;
	}
	
	/**
	 * Get the identifier representing the analysis model artifact's name.
	 */
	public String getArtifactName() {
		return this.artifactName;
	}
	
	public void setOrder( int order ) {
		this.order = order;
	}

	public int getOrder() {
		return this.order;
	}

	public boolean getGenerateArtifactFlag() {
		return this.generateArtifactFlag;
	}

	public int getTemplateType() {
		return this.templateType;
	}

	public void setFileName( String fileName ) {
		this.fileName = fileName;
	}
	
	public String getFileName() {
		return this.fileName;
	}
	
	public void setTitle( String title ) {
		this.title = title;
	}
	
	public String getTitle() {
		return this.title;
	}
	
	public boolean isGraphic() {
		return this.isGraphic;
	}
	
	private String analysisType;
	private String artifactName;
	/**
	 * Both constructors overwrite these initial zeros.
	 */
	private int order = 0;
	private boolean generateArtifactFlag;
	private int templateType = 0;
	private String fileName;
	private String title;
	private boolean isGraphic;
}
