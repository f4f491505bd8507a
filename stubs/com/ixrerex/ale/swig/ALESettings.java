// Stand-in for the SDK's native ALE settings (SWIG wrapper com.ixrerex.ale.swig.ALESettings): a plain
// holder, as no caller sets anything on it.
package com.ixrerex.ale.swig;

public class ALESettings {
}
