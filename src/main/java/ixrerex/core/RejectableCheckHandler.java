/*
 * Check handler holder that can also be rejected; it adds reject to the inherited handler setter.
 */
package ixrerex.core;

public interface RejectableCheckHandler extends CheckHandlerSettable {
    void reject();
}
