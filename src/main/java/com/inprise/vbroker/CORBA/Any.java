package com.inprise.vbroker.CORBA;

import com.sun.corba.se.impl.corba.AnyImpl;

import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.Streamable;

/**
 * An Any that keeps every value in its marshalled form, so a value inserted from a holder can be
 * extracted into a holder or read from the Any's input stream.
 */
public class Any extends AnyImpl {

    public Any(com.sun.corba.se.spi.orb.ORB orb) {
        super(orb);
    }

    @Override
    public void insert_Streamable(Streamable s) {
        // The holder is written out and read back under its own TypeCode, so the Any always holds
        // the marshalled form.
        setValue(s._type(), s);
    }

    public void extract_Streamable(Streamable holder) {
        // The holder reads the Any's stream, so its type has to match the value stored in the Any.
        holder._read(create_input_stream());
    }

    /**
     * A string inserted after an alias of string was set keeps the alias as its TypeCode.
     */
    @Override
    public void insert_string(String s) {
        // The current TypeCode has to be captured first, because super.insert_string replaces it
        // with plain string.
        TypeCode alias = type();
        super.insert_string(s);
        if (alias.kind() == TCKind.tk_alias) {
            setValue(alias, new org.omg.CORBA.StringHolder(s));
        }
    }

    private void setValue(TypeCode tc, Streamable s) {
        OutputStream out = create_output_stream();
        s._write(out);
        // read_value unmarshals the stream according to tc and keeps the result as the Any's
        // value.
        read_value(out.create_input_stream(), tc);
    }
}
