/*
 * Marshals the InvalidPolicy exception, which carries one unsigned short index, to and from CORBA
 * streams and Any values, and supplies its TypeCode. On the wire the repository ID string comes
 * first and the index second. read checks the ID and throws MARSHAL on a mismatch before reading
 * the index, and write uses the same order. type() lazily builds an exception TypeCode with a
 * single ushort member named index.
 */
package org.omg.PortableServer.POAPackage;

import org.omg.CORBA.Any;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.ORB;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

/** 
* Helper class for : InvalidPolicy
*  
*/ 
public final class InvalidPolicyHelper
{
  private static TypeCode _type = null;
  private static ORB _orb() 
  {
    return org.omg.CORBA.ORB.init();
  } 

  public static org.omg.PortableServer.POAPackage.InvalidPolicy read(InputStream in)
  {
    // read and check the repository ID
    if (!in.read_string().equals(id()))
      throw new MARSHAL("Mismatched repository id");
    InvalidPolicy value = new InvalidPolicy();
    // read_ushort returns a Java short, so an index above 32767 on the wire shows up negative; for
    // example, 65535 reads as -1.
    value.index = in.read_ushort();
    return value;
  }

  public static void write(OutputStream out, org.omg.PortableServer.POAPackage.InvalidPolicy value)
  {
    // write the repository ID
    out.write_string(id());
    out.write_ushort(value.index);
  }

  public static void insert(Any a, org.omg.PortableServer.POAPackage.InvalidPolicy value)
  {
    a.insert_Streamable(new InvalidPolicyHolder(value));
  }

  public static org.omg.PortableServer.POAPackage.InvalidPolicy extract(Any a)
  {
    return read(a.create_input_stream());
  }

  public static TypeCode type()
  {
    if (_type == null)
    {
      synchronized(TypeCode.class)
      {
        if (_type == null)
        {
          // initialize the struct members
          org.omg.CORBA.StructMember[] _members = new org.omg.CORBA.StructMember[1];
          // The member type tk_ushort matches the write_ushort and read_ushort calls above.
          _members[0] = new org.omg.CORBA.StructMember(
            "index",
            _orb().get_primitive_tc(org.omg.CORBA.TCKind.tk_ushort),
            null
          );  
          // create and initialize the type code
          _type = _orb().create_exception_tc(id(), "InvalidPolicy", _members);  
        }  
      }    
    }
    return _type;
  }

  public static String id()
  {
    return "IDL:omg.org/PortableServer/POA/InvalidPolicy:1.0";
  }  
}
