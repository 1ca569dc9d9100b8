/*
 * Hands a destination to an external map app through a geo: view Intent started from
 * NativeActivity.instance. An address with text whose coordinates are not overridden goes as a
 * text query; otherwise the latitude and longitude are sent. If no app can take the Intent, a
 * yes/no dialog offers the localized download link. Failures there fall back to a plain error
 * dialog.
 */
package com.brasatix.device.directions;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.brasatix.biz.location.Address;
import com.brasatix.device.NativeActivity;
import com.brasatix.device.resources.Localizer;
import com.brasatix.device.ui.MessageDialog;
import com.brasatix.device.ui.DialogManager;
import com.brasatix.device.util.Logger2;

public class GoogleNavigationProvider extends DirectionsProvider {
    Logger2 log = Logger2.getLogger( "Peripheral" );

    /**
     * errorMsg is a Localizer key and is looked up here. The yes button opens the download link;
     * the no button only dismisses.
     */
    private void showMapDownloadDialog( final String errorMsg ) {
        final DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick( final DialogInterface dialog, final int which ) {
                try {
                    NativeActivity.instance.startActivity( new Intent( Intent.ACTION_VIEW, Uri.parse( Localizer.getInstance().getString( "google.map.download.link" ) ) ) );
                } catch ( final ActivityNotFoundException e ) {
                    // No market app available
                    showErrorDialog( Localizer.getInstance().getString( "android.no.market.error" ) );
                } catch ( final Exception e ) {
                    showErrorDialog( Localizer.getInstance().getString( "dd.error.download.error" ) );
                }
            }
        };

        final DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick( final DialogInterface dialog, final int which ) {
                dialog.dismiss();
            }
        };

        final MessageDialog dialog = new MessageDialog( "error.title", Localizer.getInstance().getString( errorMsg ), "confirm.yes", "confirm.no", okListener, cancelListener );
        dialog.useErrorIcon();
        DialogManager.getInstance().showDialog( dialog );
    }

    private static String queryPart( final String part ) {
        // Percent-encodes one address part but leaves spaces as they are, so "12 Main St #4"
        // becomes "12 Main St %234".
        return Uri.encode( part, " " );
    }

    /**
     * Takes text that is already localized, unlike showMapDownloadDialog, and shows it with one OK
     * button that dismisses.
     */
    private void showErrorDialog( final String msg ) {
        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick( final DialogInterface dialog, final int which ) {
                dialog.dismiss();
            }
        };

        final MessageDialog dialog = new MessageDialog( "error.title", msg, "confirm.ok", listener );
        dialog.useErrorIcon();
        DialogManager.getInstance().showDialog( dialog );
    }

    @Override
    protected void onNoDestination() {
        this.showErrorDialog( Localizer.getInstance().getString( "dd.unknowndestination" ) );
    }

    @Override
    protected void handleDestination( final DirectionsRequest request ) {
        this.navigate( request );
    }

    @Override
    public void navigate( final DirectionsRequest request ) {
        final Address dest = request.getAddress();

        try {
            // Address text is used unless the coordinates are marked overridden; in that case the
            // coordinates win even when address text exists.
            if ( dest.hasAddressText() && !dest.isOverriddenCoordinate() ) {
                // Parts are encoded (spaces kept) and joined with '+'.
                NativeActivity.instance.startActivity( new Intent( Intent.ACTION_VIEW, Uri.parse( "geo:0,0?q=" + queryPart( dest.getStreet() ) + "+" + queryPart( dest.getSuite() ) + "+" + queryPart( dest.getCity() )
                        + "+" + queryPart( dest.getState() ) + "+" + queryPart( dest.getZip() ) + "+" + queryPart( dest.getCountry() ) ) ) );
            } else {
                // For example, latitude 40.5 and longitude -73.9 give geo:0,0?q=40.5,-73.9.
                NativeActivity.instance.startActivity( new Intent( Intent.ACTION_VIEW, Uri.parse( "geo:0,0?q=" + dest.getLatitude() + "," + dest.getLongitude() ) ) );
            }
        } catch ( final ActivityNotFoundException e ) {
            // Only ActivityNotFoundException, caught ahead of the general Exception, leads to the
            // download offer; any other error is only logged.
            this.showMapDownloadDialog( "dd.error.no.google.navigation" );
        } catch ( final Exception e ) {
            this.log.error( "GoogleNavigationProvider", "Error starting navigation.." );
        }
    }
}
