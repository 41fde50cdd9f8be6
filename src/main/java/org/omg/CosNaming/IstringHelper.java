/*
 * Maps the Istring IDL alias onto a plain Java String: stream I/O and Any access use the standard
 * string operations, and the only alias-specific part is the TypeCode.
 */
package org.omg.CosNaming;

/** 
 * <br> Description : Type Istring
 */

public final class IstringHelper
{
	private static org.omg.CORBA.ORB _orb() {
		return org.omg.CORBA.ORB.init();
	}

	public IstringHelper() { super(); }

	public static String read(org.omg.CORBA.portable.InputStream istream)
	{
		String value;
		value = istream.read_string();
		return value;
	}

	public static void write(org.omg.CORBA.portable.OutputStream ostream, String value)
	{
		ostream.write_string(value);
	}

	public static void insert(org.omg.CORBA.Any any, String s)
	{
		any.type(type());
		any.insert_string(s);
	}

	public static String extract(org.omg.CORBA.Any any)
	{
		String result;
		result = any.extract_string();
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
					org.omg.CORBA.TypeCode _tmp = 
						_orb().get_primitive_tc(org.omg.CORBA.TCKind.tk_string);
					// Wraps the primitive string TypeCode in an alias with this repository id; it
					// is built once under the lock and reused afterwards.
					_type = _orb().create_alias_tc("IDL:omg.org/CosNaming/Istring:1.0", "Istring", _tmp);
				}
			}
		return _type;
	}

	public static String id()
	{
		return "IDL:omg.org/CosNaming/Istring:1.0";
	}

}
