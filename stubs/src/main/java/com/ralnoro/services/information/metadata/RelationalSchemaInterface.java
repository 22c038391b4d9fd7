/* Stand-in for the vendor platform's relational schema (library or database schema) smart object interface (see README, "Stand-ins"). */
package com.ralnoro.services.information.metadata;

public interface RelationalSchemaInterface extends MetadataInterface {
}
