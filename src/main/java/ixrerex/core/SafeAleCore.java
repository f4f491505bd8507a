/*
 * ALECore subclass that guards request creation and destruction with one lock and a validity flag,
 * which delete clears. After delete, createRequest throws, and destroyRequest deletes the request
 * directly instead of going through the core, ignoring any exception from that call.
 */
package ixrerex.core;

import com.ixrerex.ale.swig.ALECore;
import com.ixrerex.ale.swig.ALERequest;
import com.ixrerex.ale.swig.ALESettings;

public class SafeAleCore extends ALECore {
    public final Object lock = new Object();
    public boolean valid = true;

    public SafeAleCore(ALESettings settings) {
        super(settings);
    }

    @Override
    public ALERequest createRequest() throws Exception {
        ALERequest createRequest;
        synchronized (this.lock) {
            if (this.valid) {
                createRequest = super.createRequest();
            } else {
                throw new Exception("AleCore instance not valid");
            }
        }
        return createRequest;
    }

    @Override
    public synchronized void delete() {
        synchronized (this.lock) {
            this.valid = false;
            super.delete();
        }
    }

    @Override
    public void destroyRequest(ALERequest request) {
        synchronized (this.lock) {
            if (this.valid) {
                super.destroyRequest(request);
            } else {
                try {
                    request.delete();
                } catch (Exception unused) {
                }
            }
        }
    }
}
