// Stand-in for the SDK's native ALE core (SWIG wrapper com.ixrerex.ale.swig.ALECore): plain; it hands out
// requests and frees them, and refuses new ones once deleted.
package com.ixrerex.ale.swig;

public class ALECore {
    private final ALESettings settings;
    private boolean deleted;

    public ALECore(ALESettings settings) {
        this.settings = settings;
    }

    public ALERequest createRequest() throws Exception {
        if (deleted) {
            throw new IllegalStateException("ALE core deleted");
        }
        return new ALERequest();
    }

    public void destroyRequest(ALERequest request) {
        request.delete();
    }

    public void delete() {
        deleted = true;
    }
}
