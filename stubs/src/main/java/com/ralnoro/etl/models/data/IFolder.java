/* Stand-in for the ETL model layer's IFolder: a metadata folder (Tree) in the model (see README, "Stand-ins"). */
package com.ralnoro.etl.models.data;

import com.ralnoro.etl.models.IComplexPersistableObject;

/**
 * A folder.
 */
public interface IFolder extends IComplexPersistableObject
{
}
