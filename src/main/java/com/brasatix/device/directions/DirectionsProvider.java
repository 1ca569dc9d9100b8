/*
 * Base for direction providers. dispatch sends a request that has an address to handleDestination
 * and one without to onNoDestination. navigate does nothing unless a subclass overrides it.
 */
package com.brasatix.device.directions;

public abstract class DirectionsProvider {
    protected abstract void onNoDestination();

    protected abstract void handleDestination( DirectionsRequest request );

    public void navigate( final DirectionsRequest request ) {
    }

    public void dispatch( final DirectionsRequest request ) {
        if ( request.getAddress() != null ) {
            this.handleDestination( request );
        } else {
            this.onNoDestination();
        }
    }

}
