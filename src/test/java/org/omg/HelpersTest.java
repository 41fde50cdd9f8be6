/*
 * Checks generated CORBA helper classes against an ORB from ORB.init(). Each test writes values
 * through a helper's stream, Any and TypeCode entry points and checks that they come back equal.
 * Struct tests cover how TLS_SEC_TRANS and TransportAddress compare, hash and print when members
 * are null. Exception tests drive thirteen helpers by reflection through call and compare public
 * fields with assertSameFields. Local-interface tests build dynamic proxies with localObject, so
 * narrow, insert and extract can be checked without a server, while stream read and write must
 * raise MARSHAL.
 */
package org.omg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.function.Function;

import org.junit.jupiter.api.Test;
import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.ORB;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.UserException;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CSIIOP.TLS_SEC_TRANS;
import org.omg.CSIIOP.TLS_SEC_TRANSHelper;
import org.omg.CSIIOP.TransportAddress;
import org.omg.CosNaming.IstringHelper;
import org.omg.PortableInterceptor.ORBInitInfoPackage.DuplicateName;
import org.omg.PortableInterceptor.ORBInitInfoPackage.InvalidName;
import org.omg.PortableServer.Current;
import org.omg.PortableServer.CurrentHelper;
import org.omg.PortableServer.CurrentPackage.NoContext;
import org.omg.PortableServer.ForwardRequest;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAHelper;
import org.omg.PortableServer.POAManagerPackage.AdapterInactive;
import org.omg.PortableServer.POAPackage.AdapterAlreadyExists;
import org.omg.PortableServer.POAPackage.AdapterNonExistent;
import org.omg.PortableServer.POAPackage.InvalidPolicy;
import org.omg.PortableServer.POAPackage.NoServant;
import org.omg.PortableServer.POAPackage.ObjectAlreadyActive;
import org.omg.PortableServer.POAPackage.ObjectNotActive;
import org.omg.PortableServer.POAPackage.ServantAlreadyActive;
import org.omg.PortableServer.POAPackage.ServantNotActive;

class HelpersTest {

    /**
     * JUnit Jupiter's default lifecycle makes a new test instance per test method, so each test
     * gets its own ORB for its streams and Anys.
     */
    private final ORB _orb = ORB.init();

    @Test
    void tlsSecTransRoundTripsThroughStreamAndAny() throws Exception {
        // Two addresses exercise a sequence longer than one; (short) 40000 wraps to -25536, a port
        // beyond the signed short range.
        TLS_SEC_TRANS value = new TLS_SEC_TRANS((short) 0x66, (short) 0x40, new TransportAddress[] {
            new TransportAddress("127.0.0.1", (short) 40000), new TransportAddress("localhost", (short) 683)});

        OutputStream out = _orb.create_output_stream();
        TLS_SEC_TRANSHelper.write(out, value);
        // The input stream reads back the same buffer the write filled, so this is a full encode
        // and decode cycle.
        TLS_SEC_TRANS read = TLS_SEC_TRANSHelper.read(out.create_input_stream());
        assertEquals(value, read);
        // Confirms the wrapped value -25536 survives the cycle rather than being widened or
        // clamped.
        assertEquals((short) 40000, read.addresses[0].port);

        Any any = _orb.create_any();
        TLS_SEC_TRANSHelper.insert(any, value);
        assertEquals(value, TLS_SEC_TRANSHelper.extract(any));
        // Reading the Any's own stream with the helper shows that insert stores the same encoding
        // that write produces.
        assertEquals(value, TLS_SEC_TRANSHelper.read(any.create_input_stream()));

        TypeCode type = TLS_SEC_TRANSHelper.type();
        assertEquals(TLS_SEC_TRANSHelper.id(), type.id());
        // Member indices 0 to 2 must follow the field order the helper writes.
        assertEquals("target_supports", type.member_name(0));
        assertEquals("target_requires", type.member_name(1));
        assertEquals("addresses", type.member_name(2));
    }

    @Test
    void structsCompareHashAndPrintNullsByTheirRules() {
        // A null sequence element and a null host_name test the null paths of equals, hashCode and
        // toString.
        TLS_SEC_TRANS a = new TLS_SEC_TRANS((short) 1, (short) 2,
            new TransportAddress[] {null, new TransportAddress(null, (short) 7)});
        TLS_SEC_TRANS b = new TLS_SEC_TRANS((short) 1, (short) 2,
            new TransportAddress[] {null, new TransportAddress(null, (short) 7)});
        TLS_SEC_TRANS shorter = new TLS_SEC_TRANS((short) 1, (short) 2, new TransportAddress[] {null});

        // shorter holds one element against a's two, so the sequences differ in length.
        assertNotEquals(a, shorter);
        // a comparison that failed leaves no trace for the next one on this thread
        assertEquals(a, b);
        assertEquals(a.hashCode(), b.hashCode());
        assertNotEquals(a.hashCode(), shorter.hashCode());
        // A null host_name must not compare equal to an empty string.
        assertNotEquals(new TransportAddress(null, (short) 7), new TransportAddress("", (short) 7));

        // A null element prints as a bare null, directly followed by the next element's struct
        // text.
        assertTrue(a.toString().contains("addresses={null,struct"));
        assertTrue(a.addresses[1].toString().contains("host_name=null,"));
        // A real "null" string is printed quoted, which keeps it distinct from a null member.
        assertTrue(new TransportAddress("null", (short) 7).toString().contains("host_name=\"null\","));
    }

    @Test
    void istringInAnyKeepsItsAlias() throws Exception {
        Any any = _orb.create_any();
        IstringHelper.insert(any, "name.kind");
        // The Any must keep the alias TypeCode rather than reducing it to a plain string kind.
        assertEquals(TCKind.tk_alias, any.type().kind());
        assertEquals(IstringHelper.id(), any.type().id());
        assertEquals("name.kind", IstringHelper.extract(any));
    }

    @Test
    void exceptionsRoundTripThroughStreamAndAny() throws Throwable {
        UserException[] values = {
            new DuplicateName("codec"), new InvalidName(), new ForwardRequest(null), new NoContext(),
            new AdapterInactive(), new AdapterAlreadyExists(), new AdapterNonExistent(), new InvalidPolicy((short) 3),
            new NoServant(), new ObjectAlreadyActive(), new ObjectNotActive(), new ServantAlreadyActive(),
            new ServantNotActive()};
        for (UserException value : values) {
            Class<?> type = value.getClass();
            // The helper is found by adding "Helper" to the exception's class name, so a missing
            // helper fails with ClassNotFoundException.
            Class<?> helper = Class.forName(type.getName() + "Helper");
            // The id is reused as the assertion message so that a failure names the exception
            // involved.
            String id = (String) call(helper, "id");

            OutputStream out = _orb.create_output_stream();
            call(helper, "write", out, value);
            assertSameFields(value, call(helper, "read", out.create_input_stream()));

            Any any = _orb.create_any();
            call(helper, "insert", any, value);
            assertSameFields(value, call(helper, "extract", any));

            OutputStream other = _orb.create_output_stream();
            // The stream starts with a different repository id, and read is expected to reject it
            // with MARSHAL.
            other.write_string("IDL:omg.org/CORBA/Other:1.0");
            assertThrows(MARSHAL.class, () -> call(helper, "read", other.create_input_stream()), id);

            TypeCode tc = (TypeCode) call(helper, "type");
            assertEquals(TCKind.tk_except, tc.kind(), id);
            assertEquals(id, tc.id());
        }
    }

    /**
     * Picks the first public method whose name and parameter count match and invokes it statically
     * with a null receiver. It unwraps InvocationTargetException so that assertThrows sees the
     * helper's own exception, such as MARSHAL. If no method matches, it throws
     * NoSuchMethodException.
     */
    private static Object call(Class<?> helper, String name, Object... args) throws Throwable {
        for (Method m : helper.getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                try {
                    return m.invoke(null, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * The exact class must match first. Only public fields from getFields are compared, including
     * inherited public ones, each reported under its field name.
     */
    private static void assertSameFields(Object expected, Object actual) throws Exception {
        assertSame(expected.getClass(), actual.getClass());
        for (Field f : expected.getClass().getFields()) {
            assertEquals(f.get(expected), f.get(actual), f.getName());
        }
    }

    @Test
    void localInterfacesNarrowTravelInAnysAndRefuseStreams() {
        // Each proxy implements the interface and answers _is_a true only for the id it was built
        // with.
        POA poa = localObject(POA.class, POAHelper.id());
        Current current = localObject(Current.class, CurrentHelper.id());
        check(poa, POAHelper.id(), "POA", POAHelper::narrow, POAHelper::insert, POAHelper::extract, POAHelper.type(),
              () -> POAHelper.read(_orb.create_output_stream().create_input_stream()),
              () -> POAHelper.write(_orb.create_output_stream(), poa));
        check(current, CurrentHelper.id(), "Current", CurrentHelper::narrow, CurrentHelper::insert,
              CurrentHelper::extract, CurrentHelper.type(),
              () -> CurrentHelper.read(_orb.create_output_stream().create_input_stream()),
              () -> CurrentHelper.write(_orb.create_output_stream(), current));
    }

    private <T extends org.omg.CORBA.Object> void check(T object, String id, String name,
            Function<org.omg.CORBA.Object, T> narrow, java.util.function.BiConsumer<Any, T> insert,
            Function<Any, T> extract, TypeCode type, Runnable read, Runnable write) {
        // Narrowing null must give null, and a matching object must come back as the same
        // instance. An object whose _is_a rejects the id must raise BAD_PARAM.
        assertNull(narrow.apply(null));
        assertSame(object, narrow.apply(object));
        assertThrows(BAD_PARAM.class, () -> narrow.apply(localObject(org.omg.CORBA.Object.class, "IDL:Other:1.0")));

        Any any = _orb.create_any();
        insert.accept(any, object);
        assertSame(object, extract.apply(any));

        // id() and name() declare the checked BadKind, which is rethrown as an AssertionError to
        // fail the test.
        try {
            assertEquals(id, type.id());
            assertEquals(name, type.name());
        } catch (org.omg.CORBA.TypeCodePackage.BadKind e) {
            throw new AssertionError(e);
        }
        // Local interfaces cannot be marshalled, so both reading from an empty stream and writing
        // must raise MARSHAL.
        assertThrows(MARSHAL.class, read::run);
        assertThrows(MARSHAL.class, write::run);
    }

    /** A caller's local object that answers _is_a for its own id. */
    private static <T> T localObject(Class<T> type, String id) {
        // hashCode and equals use identity, so the proxy can be compared with assertSame. Without
        // these cases the default branch would return null, which a proxy cannot convert to int or
        // boolean.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, m, args) -> {
            switch (m.getName()) {
                case "_is_a":
                    // args[0] is the repository id being queried.
                    return id.equals(args[0]);
                case "hashCode":
                    return System.identityHashCode(proxy);
                case "equals":
                    return proxy == args[0];
                default:
                    return null;
            }
        }));
    }
}
