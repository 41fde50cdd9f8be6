/*
 * Marshals the DuplicateName exception to and from CORBA streams and Any values, and supplies its
 * TypeCode. Its wire form is the repository ID string followed by the name string. write emits
 * them in that order, and read rejects any other leading ID with MARSHAL before it reads the name.
 * extract goes through read, and type() builds the TypeCode once and caches it.
 */
package org.omg.PortableInterceptor.ORBInitInfoPackage;

import org.omg.CORBA.Any;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.ORB;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

/** 
* Helper class for : DuplicateName
*  
*/ 
public final class DuplicateNameHelper
{
  /**
   * Cached TypeCode; it stays null until type() first builds it.
   */
  private static TypeCode _type = null;
  private static ORB _orb() 
  {
    return org.omg.CORBA.ORB.init();
  } 

  public static org.omg.PortableInterceptor.ORBInitInfoPackage.DuplicateName
                                                                 read(InputStream in)
  {
    // read and check the repository ID
    if (!in.read_string().equals(id()))
      throw new MARSHAL("Mismatched repository id");
    // Reached only after the ID matched, so the next string is the name.
    DuplicateName value = new DuplicateName();
    value.name = in.read_string();
    return value;
  }

  public static void write(OutputStream out, 
    org.omg.PortableInterceptor.ORBInitInfoPackage.DuplicateName value)
  {
    // write the repository ID
    out.write_string(id());
    out.write_string(value.name);
  }

  public static void insert(Any a, 
    org.omg.PortableInterceptor.ORBInitInfoPackage.DuplicateName value)
  {
    a.insert_Streamable(new DuplicateNameHolder(value));
  }

  public static org.omg.PortableInterceptor.ORBInitInfoPackage.DuplicateName
                                                                 extract(Any a)
  {
    return read(a.create_input_stream());
  }

  public static TypeCode type()
  {
    // Checked outside and again inside the lock, so the TypeCode is built once even when threads
    // race.
    if (_type == null)
    {
      synchronized(TypeCode.class)
      {
        if (_type == null)
        {
          // initialize the struct members
          org.omg.CORBA.StructMember[] _members = new org.omg.CORBA.StructMember[1];
          // A single string member named name, matching the one field that read and write carry.
          _members[0] = new org.omg.CORBA.StructMember(
            "name",
            _orb().get_primitive_tc(org.omg.CORBA.TCKind.tk_string),
            null
          );  
          // create and initialize the type code
          _type = _orb().create_exception_tc(id(), "DuplicateName", _members);  
        }  
      }    
    }
    return _type;
  }

  public static String id()
  {
    return "IDL:omg.org/PortableInterceptor/ORBInitInfo/DuplicateName:1.0";
  }  
}
