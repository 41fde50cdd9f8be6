/*
 * Marshals the ForwardRequest exception, which carries one object reference, to and from CORBA
 * streams and Any values, and supplies its TypeCode. The wire form is the repository ID string
 * followed by the reference. read checks the ID, throwing MARSHAL on a mismatch, then reads the
 * reference via read_Object; write uses the same order. type() lazily builds an exception TypeCode
 * with a single objref member.
 */
package org.omg.PortableServer;

import org.omg.CORBA.ORB;
import org.omg.CORBA.TypeCode;

public final class ForwardRequestHelper
{
  private static TypeCode _type = null;

  private static ORB _orb()
  {
    return ORB.init();
  }

  public static org.omg.PortableServer.ForwardRequest read(org.omg.CORBA.portable.InputStream in)
  {
    String str = in.read_string(); // check the repository ID
    if (!str.equals(id()))
      throw new org.omg.CORBA.MARSHAL("Mismatched repository id");

    org.omg.PortableServer.ForwardRequest value = new org.omg.PortableServer.ForwardRequest();
    // The reference comes only after the ID, matching the order write uses.
    value.forward_reference = in.read_Object();
    return value;
  }

  public static void write(org.omg.CORBA.portable.OutputStream out, org.omg.PortableServer.ForwardRequest value)
  {
    out.write_string( id() );   // write the repository ID
    out.write_Object(value.forward_reference);
  }

  public static void insert(org.omg.CORBA.Any a, org.omg.PortableServer.ForwardRequest value)
  {
    a.insert_Streamable(new org.omg.PortableServer.ForwardRequestHolder(value));
  }

  public static org.omg.PortableServer.ForwardRequest extract(org.omg.CORBA.Any a)
  {
    return read(a.create_input_stream());
  }

  public static TypeCode type()
  {
    if (_type == null)
    {
      synchronized (TypeCode.class)
      {
        // Rechecked inside the lock so that concurrent first calls build the TypeCode only once.
        if (_type == null)
        {
          // initialize the struct members
          org.omg.CORBA.StructMember[] members = new org.omg.CORBA.StructMember[1];
          members[0] =
              new org.omg.CORBA.StructMember("forward_reference",
                  _orb().get_primitive_tc(org.omg.CORBA.TCKind.tk_objref),
                  null);
          // create and initialize the type code
          _type = _orb().create_exception_tc(id(), "ForwardRequest", members);  
        }  
      }    
    }
    return _type;
  }

  public static String id()
  {
    return "IDL:omg.org/PortableServer/ForwardRequest:1.0";
  }
}
