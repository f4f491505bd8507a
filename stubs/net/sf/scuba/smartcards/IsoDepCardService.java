// Stand-in for scuba-sc-android's IsoDepCardService (published only as an AAR): the CardService that
// CardService.getInstance(isoDep) loads by name. The host's IsoDep has no radio, so the command goes to
// the passport chip stand-in in the reader's field (device.passport.PassportChip); with none there the
// tag counts as lost.
package net.sf.scuba.smartcards;

import android.nfc.tech.IsoDep;

import device.passport.PassportChip;

public class IsoDepCardService extends CardService {
    private final IsoDep isoDep;
    private int apduCount;

    public IsoDepCardService(IsoDep isoDep) {
        this.isoDep = isoDep;
    }

    @Override
    public void open() throws CardServiceException {
        if (isOpen()) {
            return;
        }
        try {
            isoDep.connect();
        } catch (Exception e) {
            throw new CardServiceException(e.toString());
        }
        state = SESSION_STARTED_STATE;
    }

    @Override
    public boolean isOpen() {
        return state == SESSION_STARTED_STATE;
    }

    @Override
    public ResponseAPDU transmit(CommandAPDU command) throws CardServiceException {
        PassportChip chip = PassportChip.inField();
        if (chip == null) {
            throw new CardServiceException("Tag was lost.");
        }
        try {
            ResponseAPDU response = new ResponseAPDU(chip.process(command.getBytes()));
            notifyExchangedAPDU(new APDUEvent(this, "ISODep", ++apduCount, command, response));
            return response;
        } catch (Exception e) {
            throw new CardServiceException(e.toString());
        }
    }

    @Override
    public byte[] getATR() {
        return isoDep.getHistoricalBytes();
    }

    @Override
    public boolean isExtendedAPDULengthSupported() {
        return false;
    }

    @Override
    public void close() {
        try {
            isoDep.close();
        } catch (Exception e) {
            // already closed
        }
        state = SESSION_STOPPED_STATE;
    }

    @Override
    public boolean isConnectionLost(Exception e) {
        return e != null && String.valueOf(e.getMessage()).contains("Tag was lost");
    }
}
