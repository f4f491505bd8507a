// Stand-in for the phone's IsoDep link to the card (a Robolectric shadow of android.nfc.tech.IsoDep):
// the APDU exchange of a tag goes to the WalletCardApplet that the tag belongs to.
package nfccard;

import android.nfc.tech.IsoDep;
import java.io.IOException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowIsoDep;

@Implements(IsoDep.class)
public class CardIsoDepShadow extends ShadowIsoDep {
    @RealObject
    private IsoDep realIsoDep;

    @Implementation
    @Override
    protected byte[] transceive(byte[] data) throws IOException {
        return WalletCardApplet.on(realIsoDep.getTag()).transceive(data);
    }
}
