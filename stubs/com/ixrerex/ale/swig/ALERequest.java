// Stand-in for a native ALE request (SWIG wrapper com.ixrerex.ale.swig.ALERequest): plain, it holds
// nothing to free.
package com.ixrerex.ale.swig;

public class ALERequest {
    public void delete() {
    }
}
