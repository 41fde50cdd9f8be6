/*
 * Supports the locality-constrained Current interface. narrow and extract cast references, while
 * every stream read or write throws MARSHAL with minor code 4 and COMPLETED_NO. insert places the
 * reference in an Any using the local interface TypeCode that type() builds once and caches. The
 * instance methods get_id and get_type forward to the static id and type.
 */
package org.omg.PortableServer;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.MARSHAL;

public final class CurrentHelper
{
  /**
   * Cached TypeCode, built on the first type() call.
   */
  private static org.omg.CORBA.TypeCode _type;

  /**
   * Downcasts an object reference to Current
   */

  public static Current narrow(org.omg.CORBA.Object obj)
  {
    // A null reference narrows to null rather than failing; an object that is not a Current raises
    // BAD_PARAM.
    if (obj == null)
    {
      return null;
    }
    else if (obj instanceof org.omg.PortableServer.Current)
    {
      return (org.omg.PortableServer.Current) obj;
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

  public static org.omg.PortableServer.Current read(org.omg.CORBA.portable.InputStream in)
  {
    // local objects can't be marshaled
    throw new MARSHAL("Local object can't be marshaled!", 4, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
  }

  public static void write(org.omg.CORBA.portable.OutputStream out, org.omg.PortableServer.Current value)
  {
    // local objects can't be marshaled
    throw new MARSHAL("Local object can't be marshaled!", 4, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
  }

  public static void insert(org.omg.CORBA.Any any, org.omg.PortableServer.Current value)
  {
    any.insert_Object(value, type());
  }

  public static org.omg.PortableServer.Current extract(org.omg.CORBA.Any any)
  {
    // extract_Object returns a CORBA object, which narrow checks and casts; a null result stays
    // null.
    return narrow(any.extract_Object());
  }

  public static org.omg.CORBA.TypeCode type()
  {
    if (_type == null)
    {
      synchronized(org.omg.CORBA.TypeCode.class)
      {
        // The ORB from _orb() is cast to the ORB subclass that offers create_local_interface_tc,
        // so any other ORB implementation fails here with ClassCastException.
        if (_type == null)
        {
          // create a local interface type code
          _type = ((com.inprise.vbroker.CORBA.ORB)_orb()).create_local_interface_tc(id(), "Current");
        }
      }
    }
    return _type;
  }

  public static String id()
  {
    return "IDL:omg.org/PortableServer/Current:1.0";
  }


}
