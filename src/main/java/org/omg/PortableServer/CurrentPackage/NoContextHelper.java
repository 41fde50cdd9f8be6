/*
 * Marshals the NoContext exception, which has no members, to and from CORBA streams and Any
 * values, and supplies its TypeCode. Its wire form is just the repository ID string, which read
 * checks against id(), throwing MARSHAL on any other value. extract reuses read on the Any's
 * stream, insert wraps the value in a NoContextHolder, and type() caches the TypeCode after
 * building it once.
 */
package org.omg.PortableServer.CurrentPackage;

import org.omg.CORBA.Any;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.ORB;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

/** 
* Helper class for : NoContext
*  
*/ 
public final class NoContextHelper
{
  private static TypeCode _type = null;
  private static ORB _orb() 
  {
    return org.omg.CORBA.ORB.init();
  } 

  public static org.omg.PortableServer.CurrentPackage.NoContext read(InputStream in)
  {
    // read and check the repository ID
    if (!in.read_string().equals(id()))
      throw new MARSHAL("Mismatched repository id");
    // After the ID check there are no members to read.
    NoContext value = new NoContext();
    return value;
  }

  public static void write(OutputStream out, org.omg.PortableServer.CurrentPackage.NoContext value)
  {
    // write the repository ID
    out.write_string(id());
  }

  public static void insert(Any a, org.omg.PortableServer.CurrentPackage.NoContext value)
  {
    a.insert_Streamable(new NoContextHolder(value));
  }

  public static org.omg.PortableServer.CurrentPackage.NoContext extract(Any a)
  {
    return read(a.create_input_stream());
  }

  public static TypeCode type()
  {
    if (_type == null)
    {
      synchronized(TypeCode.class)
      {
        // Rechecked under the shared TypeCode.class lock so that only one thread creates the
        // TypeCode.
        if (_type == null)
        {
          // initialize the struct members
          org.omg.CORBA.StructMember[] _members = new org.omg.CORBA.StructMember[0];
          // create and initialize the type code
          _type = _orb().create_exception_tc(id(), "NoContext", _members);  
        }  
      }    
    }
    return _type;
  }

  public static String id()
  {
    return "IDL:omg.org/PortableServer/Current/NoContext:1.0";
  }  
}
