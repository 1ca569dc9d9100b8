/*
 * Pairs a destination name and address with the route steps. The steps stay null until setSteps is
 * called, as happens once a route has been fetched.
 */
package com.brasatix.device.directions;

import com.brasatix.biz.location.Address;
import com.brasatix.collections.SortableList;

public class DirectionsRequest {
    private String name;
    private Address address;
    private SortableList steps;

    public DirectionsRequest( final String name, final Address address ) {
        this.name = name;
        this.address = address;
    }

    public Address getAddress() {
        return address;
    }

    public void setSteps( final SortableList steps ) {
        this.steps = steps;
    }
}
