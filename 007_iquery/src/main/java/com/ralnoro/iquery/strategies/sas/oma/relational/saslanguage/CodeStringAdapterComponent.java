package com.ralnoro.iquery.strategies.sas.oma.relational.saslanguage;

import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLComponentAbstract;

/**
 * 
 *  provides an adapter class to support passing in code strings to the SQL component abstract 
 *  class
 *
 */
public class CodeStringAdapterComponent extends SQLComponentAbstract 
{
	/** the pre-generated code string this adapter class is simply passing along to the SQLComponentAbstract class*/
	private String _code;
	
	/**
	 * Constructor for creating this adapter object
	 * 
	 * @param newCode - the code to be passed along.  Use this with caution because it kind of defeats 
	 *                          the purpose of the SQL composite
	 */
	public CodeStringAdapterComponent( String newCode )
	{
		// The string is kept as given, null included, and writeSQL returns it unchanged, so the
		// composite emits it verbatim.
		_code = newCode;
	}

	/**
	 * Constructor for creating this adapter object from code built in a buffer.
	 *
	 * @param newCode - the code to be passed along
	 */
	public CodeStringAdapterComponent( StringBuffer newCode )
	{
		this( newCode.toString() );
	}
	
	/**
	 * simple pass through that does nothing 
	 * - the code has already been passed into the constructor and stored
	 * - provided for proper functioning of the SQL composite
	 */
	public void prepareSQL() 
	{
	}
	
	/**
	 *  simply returns the code string passed to the constructor
	 *  @return String - the stored code
	 */
	public String writeSQL() 
	{
		return _code;
	}

	

}
