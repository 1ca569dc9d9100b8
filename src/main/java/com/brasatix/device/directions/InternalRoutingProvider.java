/*
 * Computes a route on the server from the last valid GPS fix. handleDestination enqueues a
 * DirectionsNetworkTask on the wake provider. Its onComplete stores the steps in the request,
 * reverses them and pushes a DrivingDirectionController with them. A missing fix, request or
 * address raises a warning dialog whose OK also calls back on the dialog manager.
 */
package com.brasatix.device.directions;

import android.content.DialogInterface;

import com.brasatix.biz.location.DrivingDirectionController;
import com.brasatix.collections.SortableList;
import com.brasatix.device.resources.Localizer;
import com.brasatix.device.system.service.ServiceManager;
import com.brasatix.device.ui.MessageDialog;
import com.brasatix.device.ui.DialogManager;

import java.util.Collections;

public class InternalRoutingProvider extends DirectionsProvider {
    private void requestRoute( final DirectionsRequest request ) {
        String warning = null;

        // Only the last valid fix is used; with none, no task is queued and "No GPS found" is
        // shown.
        final com.brasatix.device.gps.GpsFix curLoc = ServiceManager.getInstance().getGpsService().getLastValidFix();

        if ( curLoc != null ) {
            if ( request != null ) {
                ServiceManager.getInstance().getWakeProvider().enqueue( new DirectionsNetworkTask( curLoc, request ) {
                    @Override
                    protected void onComplete() {
                        // The request gets the same list object that is then reversed in place, so
                        // it ends up holding the reversed order too.
                        this.getRequest().setSteps( this.getSteps() );

                        final SortableList steps = this.getSteps();
                        Collections.reverse( steps );
                        DialogManager.getInstance().push( new DrivingDirectionController( steps ) );
                    }

                    @Override
                    protected void onError( final Exception e ) {
                        showWarning( Localizer.getInstance().getString( "dd.error.noroutefound" ) );
                    }
                } );
            } else {
                warning = "No route found";
            }
        } else {
            warning = "No GPS found";
        }

        if ( warning != null ) {
            this.showWarning( warning );
        }
    }

    @Override
    protected void onNoDestination() {
        this.showWarning( "No route found" );
    }

    @Override
    protected void handleDestination( final DirectionsRequest request ) {
        this.requestRoute( request );
    }

    public void showWarning( final String warning ) {
        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick( final DialogInterface dialog, final int whichButton ) {
                dialog.dismiss();
                // back() runs after dismiss for every warning, the no-route and no-GPS cases
                // included.
                DialogManager.getInstance().back();
            }
        };

        final MessageDialog dialog = new MessageDialog( "Warning", warning, "confirm.ok", listener );

        DialogManager.getInstance().showDialog( dialog );
    }
}
