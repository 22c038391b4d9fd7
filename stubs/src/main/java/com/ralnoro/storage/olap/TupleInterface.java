/* Stand-in for the vendor's storage client library: TupleInterface. Small working implementation, see README, "Stand-ins". */
package com.ralnoro.storage.olap;

public interface TupleInterface {
	int getTupleIndex() throws OLAPException;
	AxisInterface getAxis() throws OLAPException;
	int getTupleDepth() throws OLAPException;
	TupleElementInterface getElement(int index) throws OLAPException;
	TupleElementInterface[] getElements(int start, int count) throws OLAPException;
}
