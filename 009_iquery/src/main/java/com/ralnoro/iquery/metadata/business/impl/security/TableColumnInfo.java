package com.ralnoro.iquery.metadata.business.impl.security;

/**
 * One authorized column of a table, as the table information service reports it
 * (see TableInfoServiceResponse): its name, label, type, length, format and informat.
 */
public class TableColumnInfo {

  private final String name;
  private final String label;
  private final String type;
  private final int length;
  private final String format;
  private final String informat;

  public TableColumnInfo(String name, String label, String type, int length, String format, String informat) {
    this.name = name;
    this.label = label;
    this.type = type;
    this.length = length;
    this.format = format;
    this.informat = informat;
  }

  public String getName() { return name; }

  public String getLabel() { return label; }

  public String getType() { return type; }

  public int getLength() { return length; }

  public String getFormat() { return format; }

  public String getInformat() { return informat; }

  public String toString() {
    return "Column[name=" + name + ", label=" + label + ", type=" + type + ", length=" + length
        + ", format=" + format + ", informat=" + informat + "]";
  }
}
