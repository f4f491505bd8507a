/*
 * Lets a check handler of any type argument be attached; the setter may throw any checked
 * exception.
 */
package ixrerex.core;

public interface CheckHandlerSettable {
    void setCheckHandler(CheckHandler<?> handler) throws Exception;
}
