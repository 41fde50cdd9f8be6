/*
 * Converts TLS_SEC_TRANS to and from CDR streams and Any values, and builds its struct TypeCode.
 * read and write handle the two shorts as unsigned shorts and pass the address list to
 * TransportAddressListHelper, so the field order in the two methods must match. type() builds one
 * shared TypeCode from the member helpers' TypeCodes.
 */
package org.omg.CSIIOP;

/** 
 * <br> Description : struct TLS_SEC_TRANS
 */

public final class TLS_SEC_TRANSHelper
{
	private static boolean _initializing = false;
	private static boolean _inited = false;
	private static boolean _initing = false;

	private static org.omg.CORBA.ORB _orb() {
		return org.omg.CORBA.ORB.init();
	}

	public TLS_SEC_TRANSHelper() { super(); }

	public static TLS_SEC_TRANS read(org.omg.CORBA.portable.InputStream istream)
	{
		TLS_SEC_TRANS value = new TLS_SEC_TRANS();
		// Unsigned wire values above 32767 land in the Java short as negative numbers.
		value.target_supports = istream.read_ushort();
		value.target_requires = istream.read_ushort();
		value.addresses = TransportAddressListHelper.read(istream);
		return value;
	}

	/**
	 * Writes fields in the same order that read consumes them; a mismatch would misalign every
	 * later value in the stream.
	 */
	public static void write(org.omg.CORBA.portable.OutputStream ostream, TLS_SEC_TRANS value)
	{
		ostream.write_ushort(value.target_supports);
		ostream.write_ushort(value.target_requires);
		TransportAddressListHelper.write(ostream,value.addresses);
	}

	public static void insert(org.omg.CORBA.Any any, TLS_SEC_TRANS s)
	{
		any.insert_Streamable(new TLS_SEC_TRANSHolder(s));
	}

	public static TLS_SEC_TRANS extract(org.omg.CORBA.Any any)
	{
		TLS_SEC_TRANS result;
		// An ORB-specific Any can give the value back through a holder; any other Any is decoded
		// by reading its stream.
		if (any instanceof com.inprise.vbroker.CORBA.Any) {
			TLS_SEC_TRANSHolder holder = new TLS_SEC_TRANSHolder();
			((com.inprise.vbroker.CORBA.Any) any).extract_Streamable(holder);
			result = holder.value;
		} else {
			result = read(any.create_input_stream());
		}
		return result;
	}

	private static org.omg.CORBA.TypeCode _type;
	public static org.omg.CORBA.TypeCode type()
	{
		if(_type == null)
			synchronized(org.omg.CORBA.TypeCode.class)
			{
				if(_type == null)
				{
					// The lock is reentrant, so if building a member TypeCode leads back here on
					// the same thread, that call gets a recursive placeholder for this id.
					if(_initializing)
						/*  we need a bomarker TC here to break the recursion ...  */
						return _orb().create_recursive_tc(id());
					_initializing = true;
					org.omg.CORBA.StructMember[] _members = new org.omg.CORBA.StructMember[3];
					_members[0] = new org.omg.CORBA.StructMember(
						"target_supports",
						AssociationOptionsHelper.type(), 
						null);
					_members[1] = new org.omg.CORBA.StructMember(
						"target_requires",
						AssociationOptionsHelper.type(), 
						null);
					_members[2] = new org.omg.CORBA.StructMember(
						"addresses",
						TransportAddressListHelper.type(), 
						null);
					// The repository id passed here must equal what id() returns.
					_type = _orb().create_struct_tc("IDL:omg.org/CSIIOP/TLS_SEC_TRANS:1.0", "TLS_SEC_TRANS", _members);
					_initializing = false;
				}
			}
		return _type;
	}

	public static String id()
	{
		return "IDL:omg.org/CSIIOP/TLS_SEC_TRANS:1.0";
	}

}
