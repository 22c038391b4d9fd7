/* Stand-in for the ETL model layer's IExtendedAttribute: a name/value pair attached to a model object (a metadata Extension) (see README, "Stand-ins"). */
package com.ralnoro.etl.models.other;

import com.ralnoro.etl.models.IComplexPersistableObject;

/**
 * A named value of a model object; written as an Extension of its metadata object.
 */
public interface IExtendedAttribute extends IComplexPersistableObject
{
	void setValue(String value);
}
