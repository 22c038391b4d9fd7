package com.ralnoro.analytics.mfg.warranty.dcwebapp.pojo;

/**
 * Describes a metadata object by its name, database id and shared state.
 * The author defaults to the localized "unknown user" text until it is set.
 */
public class MetadataObjectDescriptor {

	private String author;
	private boolean shared;
	private String databaseId;
	private String name;

	public MetadataObjectDescriptor(boolean shared,String databaseId,String name){
		this.shared = shared;
		this.databaseId = databaseId;
		this.name = name;
		
		// No check is made in setAuthor, so passing null there replaces this localized default and
		// getAuthor then returns null.
		this.author = RB.getStringResource("metadataObject.unknownUserName.txt");
	}
	
	public void setAuthor(String author){
		this.author = author;
	}

	public String getAuthor() {
		return author;
	}

	public boolean isShared() {
		return shared;
	}

	public String getDatabaseId() {
		return databaseId;
	}

	public String getName() {
		return name;
	}

}
