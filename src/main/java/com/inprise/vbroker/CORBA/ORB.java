package com.inprise.vbroker.CORBA;

import com.sun.corba.se.impl.orb.ORBSingleton;

/**
 * The ORB singleton of this product. TypeCodes, streams and Anys come from the served ORB
 * singleton; Anys are this product's own.
 */
public class ORB extends ORBSingleton {

    /**
     * The served ORB has no local interface TypeCode kind, so a local interface is described by an
     * interface TypeCode with the same id and name.
     */
    public org.omg.CORBA.TypeCode create_local_interface_tc(String id, String name) {
        // The id and name are passed on unchanged, so the TypeCode's kind is tk_objref.
        return create_interface_tc(id, name);
    }

    @Override
    public org.omg.CORBA.Any create_any() {
        // Every Any made by this ORB keeps its values marshalled, which extract_Streamable relies
        // on.
        return new Any(this);
    }
}
