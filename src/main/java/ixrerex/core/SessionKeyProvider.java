/*
 * Single-method source of an AuthorizationModel session key.
 */
package ixrerex.core;

import com.ixrerex.core.models.AuthorizationModel;

public interface SessionKeyProvider {
    AuthorizationModel.SessionKey getSessionKey();
}
