package com.inprise.vbroker.orb;

import com.inprise.vbroker.properties.PropertyManager;

import java.util.Properties;

/**
 * The ORB that <code>org.omg.CORBA.ORB.init(args, props)</code> creates; it keeps the properties
 * it was initialised with.
 */
public class ORB extends com.inprise.vbroker.CORBA.ORB {

    /**
     * This default falls back to system properties only; ORB.init replaces it through
     * set_parameters after construction.
     */
    private PropertyManager _propertyManager = new PropertyManager(null);

    @Override
    protected void set_parameters(String[] args, Properties props) {
        // props may be null, as in the example, and PropertyManager then reads system properties
        // alone.
        _propertyManager = new PropertyManager(props);
    }

    public PropertyManager getPropertyManager() {
        return _propertyManager;
    }
}
