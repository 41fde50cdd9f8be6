/*
 * Supports the locality-constrained POA interface. narrow casts references, and read, write,
 * read_Object and write_Object all throw MARSHAL with minor code 4 and COMPLETED_NO. Any insertion
 * stores the reference with a local interface TypeCode. type() builds that TypeCode once under a
 * lock on TypeCode.class and caches it in a static field, and the instance methods get_id and
 * get_type forward to id() and type().
 */
package org.omg.PortableServer;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.MARSHAL;

public final class POAHelper
{
  private static org.omg.CORBA.TypeCode _type;

  /**
     * Downcasts an object reference to POA
     */

  public static POA narrow(org.omg.CORBA.Object obj)
  {
    // null narrows to null; an object that is not a POA raises BAD_PARAM.
    if (obj == null)
    {
      return null;
    }
    else if (obj instanceof org.omg.PortableServer.POA)
    {
      return (org.omg.PortableServer.POA) obj;
    }
    else throw new BAD_PARAM();

  }

  /**
     * Local objects can't be marshaled
     */

  public java.lang.Object read_Object(org.omg.CORBA.portable.InputStream in)
  {
    throw new MARSHAL("Local object can't be marshaled!", 4, CompletionStatus.COMPLETED_NO);
  }

  /**
     * Local objects can't be marshaled
     */

  public void write_Object(org.omg.CORBA.portable.OutputStream out, java.lang.Object obj)
  {
    throw new MARSHAL("Local object can't be marshaled!", 4, CompletionStatus.COMPLETED_NO);
  }

  public String get_id()
  {
    return id();
  }

  public org.omg.CORBA.TypeCode get_type()
  {
    return type();
  }

  private static org.omg.CORBA.ORB _orb()
  {
    return org.omg.CORBA.ORB.init();
  }

  public static org.omg.PortableServer.POA read(org.omg.CORBA.portable.InputStream in)
  {
    // local objects can't be marshaled
    throw new MARSHAL("Local object can't be marshaled!", 4, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
  }

  public static void write(org.omg.CORBA.portable.OutputStream out, org.omg.PortableServer.POA value)
  {
    // local objects can't be marshaled
    throw new MARSHAL("Local object can't be marshaled!", 4, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
  }

  public static void insert(org.omg.CORBA.Any any, org.omg.PortableServer.POA value)
  {
    // type() may build and cache the TypeCode on this first use.
    any.insert_Object(value, type());
  }

  public static org.omg.PortableServer.POA extract(org.omg.CORBA.Any any)
  {
    // The extracted object goes through narrow, so content that is not a POA raises BAD_PARAM.
    return narrow(any.extract_Object());
  }

  public static org.omg.CORBA.TypeCode type()
  {
    if (_type == null)
    {
      synchronized(org.omg.CORBA.TypeCode.class)
      {
        // Requires the ORB from _orb() to be the subclass with create_local_interface_tc;
        // otherwise the cast throws ClassCastException.
        if (_type == null)
        {
          // create a local interface type code
          _type = ((com.inprise.vbroker.CORBA.ORB)_orb()).create_local_interface_tc(id(), "POA");
        }
      }
    }
    return _type;
  }

  public static String id()
  {
    return "IDL:omg.org/PortableServer/POA:1.0";
  }


}
