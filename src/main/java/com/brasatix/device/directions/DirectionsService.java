/*
 * Managed service that keeps four provider slots, filled in constructor argument order: _nav,
 * _map, _gps, _sched.
 */
package com.brasatix.device.directions;

import com.brasatix.device.system.service.ManagedService;

/*
 * Holds the available directions providers and picks the first one that is set.
 */
public class DirectionsService extends ManagedService {

    private final DirectionsProvider[] providers = new DirectionsProvider[4];

    public DirectionsService( final DirectionsProvider _nav, final DirectionsProvider _map, final DirectionsProvider _gps,
            final DirectionsProvider _sched ) {
        super( "Driving Directions Service" );

        this.providers[0] = _nav;
        this.providers[1] = _map;
        this.providers[2] = _gps;
        this.providers[3] = _sched;
    }

    public DirectionsProvider selectProvider() {
        // Scans slots 0 to 3 in order. When every slot is null, the loop finds nothing and
        // providers[3], itself null, is returned, so callers get null.
        for ( int i = 0; i < this.providers.length; ++i ) {
            if ( this.providers[i] != null ) {
                return this.providers[i];
            }
        }

        return this.providers[3];
    }
}
