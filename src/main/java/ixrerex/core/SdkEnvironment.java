package ixrerex.core;

import android.content.Context;

import com.ixrerex.core.network.TrustManagerInterface;
import com.ixrerex.core.persistence.DataManager;

// Define the SdkEnvironment interface.
public interface SdkEnvironment {

    /**
     * Get the SDK context.
     *
     * @return SDK context
     */
    Context getContext();

    /**
     * Get the SDK user agent.
     *
     * @return SDK user agent
     */
    String getUserAgent();

    /**
     * Get the SDK network host.
     *
     * @return SDK network host
     */
    String getHost();

    /**
     * Get the SDK trust manager.
     *
     * @return SDK trust manager
     */
    TrustManagerInterface getTrustManager();

    /**
     * Get the SDK data manager.
     *
     * @return SDK data manager
     */
    DataManager getDataManager();

    /**
     * Get the SDK encryption interface.
     *
     * @return SDK encryption interface
     */
    EncryptionProvider getEncryptionProvider();
}
