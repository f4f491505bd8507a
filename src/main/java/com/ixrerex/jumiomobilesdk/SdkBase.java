/*
 * Empty abstract base class in the SDK package; it declares no members.
 */
package com.ixrerex.jumiomobilesdk;

public abstract class SdkBase {
}
