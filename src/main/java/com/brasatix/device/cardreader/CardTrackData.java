/*
 * Holds one raw magnetic-stripe track string and, once parse succeeds, the holder name, account
 * number, expiry and a card type split out of it. Every getter returns null until parse has run.
 */
package com.brasatix.device.cardreader;

public class CardTrackData {
    String cardType;
    String holderName;
    String accountNumber;
    String expiryMonth;
    String expiryYear;

    String track;

    public CardTrackData( final String track ) {
        this.track = track;
    }

    // Format: %B1234123412341234^CARDUSER/JOHN^030510100000019301000000877000000?
    public boolean parse() {
        // Only the presence of a '?' matters here; without one, parse returns false and every
        // field stays null.
        final int start = track.indexOf( '?' );
        if ( start == -1 ) {
            return false;
        }

        // Text before the first '%' is dropped; with no '%' at all, indexOf gives -1 and substring
        // throws StringIndexOutOfBoundsException.
        final String trackData = track.substring( track.indexOf( '%' ) );
        final int f1 = trackData.indexOf( '^' );
        final int f2 = trackData.lastIndexOf( '^' );

        holderName = trackData.substring( f1 + 1, f2 ).trim();
        // With the sample above, the text after the last '^' begins 0305, giving expiryYear 03 and
        // expiryMonth 05. The holder name is CARDUSER/JOHN, the text between the two carets.
        expiryMonth = trackData.substring( f2 + 3, f2 + 5 );
        expiryYear = trackData.substring( f2 + 1, f2 + 3 );
        accountNumber = trackData.substring( 1, f1 );

        // カード種別の set
        if ( accountNumber.charAt( 0 ) == '4' ) {
            cardType = "VISA";
        } else if ( accountNumber.charAt( 0 ) == '5' ) {
            cardType = "MC";
        } else if ( accountNumber.charAt( 0 ) == '6' ) {
            cardType = "DISC";
        } else {
            cardType = "UNK";
        }

        return true;
    }

    public String getHolderName() {
        return this.holderName;
    }

    public String getAccountNumber() {
        return this.accountNumber;
    }

    public String getExpiryMonth() {
        return this.expiryMonth;
    }

    public String getExpiryYear() {
        return this.expiryYear;
    }

    @Override
    public String toString() {
        return this.track;
    }
}
