/*
 * Value type for one transport endpoint, a host name and a port, with field-by-field equals and a
 * hashCode consistent with it.
 */
package org.omg.CSIIOP;

/** 
 * <br> Description : struct TransportAddress
 */

public final class TransportAddress
	implements org.omg.CORBA.portable.IDLEntity
{	
	/**	 Attribute "host_name" of type java.lang.String	 */
	public String host_name = "";
	/**	 Attribute "port" of type short	 */
	public short port;

	public TransportAddress() {}

	public TransportAddress(String host_name, short port)
	{
		this.host_name = host_name;
		this.port = port;
	}

	@Override
	public String toString()
	{
		StringBuffer _sb = new StringBuffer("struct org.omg.CSIIOP.TransportAddress {");
		_sb.append("\n");
		_sb.append("java.lang.String host_name=");
		// A null host name prints as null without quotes; any other name is quoted.
		_sb.append(host_name != null
				? ('"' + host_name + '"')
				: null);
		_sb.append(",\n");
		_sb.append("short port=");
		_sb.append(port);
		_sb.append("\n");
		_sb.append("}");
		return _sb.toString();
	}
	@Override
	public boolean equals(Object o)
	{
		if ( this == o )
			return true;

		if(o == null)
			return false;

		if ( !(o instanceof TransportAddress) )
			return false;

		TransportAddress other = (TransportAddress)o;
		boolean _result = true;

		// Host names match when both are null or are equal strings, so null and an empty string
		// differ.
		_result = _result && (this.host_name==other.host_name || 
			(this.host_name!=null && other.host_name!=null &&
			this.host_name.equals(other.host_name)));

		if(!_result)
			return _result;

		_result = _result && this.port == other.port;

		return _result;
	}
	@Override
	public int hashCode()
	{
		int _result = 0;

		// Example: with a null host_name and port 5, the result is 1134959833*31+5, which wraps to
		// 824016460.
		_result = (_result * 31) + 1134959833;
		if(this.host_name != null)
			_result = (_result * 31) + this.host_name.hashCode();

		_result = (_result * 31) + this.port;

		return _result;
	}
}
