/* Stand-in for the ETL model layer's ILibrary: a library (SASLibrary) in the model (see README, "Stand-ins"). */
package com.ralnoro.etl.models.data;

import com.ralnoro.etl.models.IComplexPersistableObject;

/**
 * A library that tables belong to.
 */
public interface ILibrary extends IComplexPersistableObject
{
}
