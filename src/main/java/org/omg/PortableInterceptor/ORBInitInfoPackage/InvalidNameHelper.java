/*
 * Marshals the InvalidName exception, which has no members, to and from CORBA streams and Any
 * values, and supplies its TypeCode. On the wire it is only the repository ID string. read checks
 * that string against id(), throws MARSHAL on a mismatch and otherwise returns a fresh empty
 * exception. insert wraps the value in its holder, extract reads it back through read, and type()
 * caches an exception TypeCode with no members.
 */
package org.omg.PortableInterceptor.ORBInitInfoPackage;

import org.omg.CORBA.Any;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.ORB;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

/** 
* Helper class for : InvalidName
*  
*/ 
public final class InvalidNameHelper
{
  private static TypeCode _type = null;
  private static ORB _orb() 
  {
    return org.omg.CORBA.ORB.init();
  } 

  public static org.omg.PortableInterceptor.ORBInitInfoPackage.InvalidName
                                                                 read(InputStream in)
  {
    // read and check the repository ID
    if (!in.read_string().equals(id()))
      throw new MARSHAL("Mismatched repository id");
    // No fields follow the ID, so nothing further is consumed from the stream.
    InvalidName value = new InvalidName();
    return value;
  }

  public static void write(OutputStream out, 
    org.omg.PortableInterceptor.ORBInitInfoPackage.InvalidName value)
  {
    // write the repository ID
    out.write_string(id());
  }

  public static void insert(Any a, 
    org.omg.PortableInterceptor.ORBInitInfoPackage.InvalidName value)
  {
    a.insert_Streamable(new InvalidNameHolder(value));
  }

  public static org.omg.PortableInterceptor.ORBInitInfoPackage.InvalidName
                                                                 extract(Any a)
  {
    return read(a.create_input_stream());
  }

  public static TypeCode type()
  {
    if (_type == null)
    {
      synchronized(TypeCode.class)
      {
        // The second check, under the lock on TypeCode.class, keeps racing threads from building
        // the TypeCode twice.
        if (_type == null)
        {
          // initialize the struct members
          org.omg.CORBA.StructMember[] _members = new org.omg.CORBA.StructMember[0];
          // create and initialize the type code
          _type = _orb().create_exception_tc(id(), "InvalidName", _members);  
        }  
      }    
    }
    return _type;
  }

  public static String id()
  {
    return "IDL:omg.org/PortableInterceptor/ORBInitInfo/InvalidName:1.0";
  }  
}
