/*
 * Handles the AdapterNonExistent exception, which has no members, on CORBA streams and in Any
 * values, and supplies its TypeCode. Its encoding is the repository ID string alone. read verifies
 * it against id() and throws MARSHAL for any other ID, such as one from a different POA exception,
 * then returns a new instance. insert uses an AdapterNonExistentHolder, extract decodes through
 * read, and type() caches its TypeCode after the first build.
 */
package org.omg.PortableServer.POAPackage;

import org.omg.CORBA.Any;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.ORB;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

/** 
* Helper class for : AdapterNonExistent
*  
*/ 
public final class AdapterNonExistentHelper
{
  /**
   * Lazily built TypeCode cache.
   */
  private static TypeCode _type = null;
  private static ORB _orb() 
  {
    return org.omg.CORBA.ORB.init();
  } 

  public static org.omg.PortableServer.POAPackage.AdapterNonExistent read(InputStream in)
  {
    // read and check the repository ID
    if (!in.read_string().equals(id()))
      throw new MARSHAL("Mismatched repository id");
    AdapterNonExistent value = new AdapterNonExistent();
    return value;
  }

  public static void write(OutputStream out, org.omg.PortableServer.POAPackage.AdapterNonExistent value)
  {
    // write the repository ID
    out.write_string(id());
  }

  public static void insert(Any a, org.omg.PortableServer.POAPackage.AdapterNonExistent value)
  {
    a.insert_Streamable(new AdapterNonExistentHolder(value));
  }

  public static org.omg.PortableServer.POAPackage.AdapterNonExistent extract(Any a)
  {
    // Fails with MARSHAL if the Any's content does not start with this exception's ID.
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
          org.omg.CORBA.StructMember[] _members = new org.omg.CORBA.StructMember[0];
          // create and initialize the type code
          _type = _orb().create_exception_tc(id(), "AdapterNonExistent", _members);  
        }  
      }    
    }
    return _type;
  }

  public static String id()
  {
    return "IDL:omg.org/PortableServer/POA/AdapterNonExistent:1.0";
  }  
}
