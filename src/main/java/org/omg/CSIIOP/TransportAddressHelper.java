/*
 * Converts TransportAddress to and from CDR streams and Any values, and builds its struct
 * TypeCode. The host name goes on the wire as a string and the port as an unsigned short, in that
 * order in both read and write. type() builds the TypeCode once from two primitive TypeCodes and
 * caches it for all callers.
 */
package org.omg.CSIIOP;

/** 
 * <br> Description : struct TransportAddress
 */

public final class TransportAddressHelper
{
	private static boolean _initializing = false;
	private static boolean _inited = false;
	private static boolean _initing = false;

	private static org.omg.CORBA.ORB _orb() {
		return org.omg.CORBA.ORB.init();
	}

	public TransportAddressHelper() { super(); }

	public static TransportAddress read(org.omg.CORBA.portable.InputStream istream)
	{
		TransportAddress value = new TransportAddress();
		value.host_name = istream.read_string();
		// The port is read as unsigned; values above 32767 become negative Java shorts.
		value.port = istream.read_ushort();
		return value;
	}

	public static void write(org.omg.CORBA.portable.OutputStream ostream, TransportAddress value)
	{
		// The field order must match read: string first, then unsigned short.
		ostream.write_string(value.host_name);
		ostream.write_ushort(value.port);
	}

	public static void insert(org.omg.CORBA.Any any, TransportAddress s)
	{
		any.insert_Streamable(new TransportAddressHolder(s));
	}

	public static TransportAddress extract(org.omg.CORBA.Any any)
	{
		TransportAddress result;
		// An ORB-specific Any can give the value back through a holder; any other Any is decoded
		// by reading its stream.
		if (any instanceof com.inprise.vbroker.CORBA.Any) {
			TransportAddressHolder holder = new TransportAddressHolder();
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
					// A reentrant call on the same thread while the TypeCode is being built gets a
					// recursive placeholder instead.
					if(_initializing)
						/*  we need a bomarker TC here to break the recursion ...  */
						return _orb().create_recursive_tc(id());
					_initializing = true;
					org.omg.CORBA.StructMember[] _members = new org.omg.CORBA.StructMember[2];
					// The member TypeCodes match the wire encoding that read and write use.
					_members[0] = new org.omg.CORBA.StructMember(
						"host_name",
						_orb().get_primitive_tc(org.omg.CORBA.TCKind.tk_string), 
						null);
					_members[1] = new org.omg.CORBA.StructMember(
						"port",
						_orb().get_primitive_tc(org.omg.CORBA.TCKind.tk_ushort), 
						null);
					_type = _orb().create_struct_tc("IDL:omg.org/CSIIOP/TransportAddress:1.0", "TransportAddress", _members);
					_initializing = false;
				}
			}
		return _type;
	}

	public static String id()
	{
		return "IDL:omg.org/CSIIOP/TransportAddress:1.0";
	}

}
