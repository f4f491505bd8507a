package ixrerex.core

import com.ixrerex.core.models.AuthorizationModel
import com.ixrerex.core.persistence.DataManager
import javax.net.ssl.SSLSocketFactory

/** What every backend call of a session shares: its models, its token and its pinned TLS 1.2 sockets. */
class ApiCallSettings(
    val dataManager: DataManager,
    val authorizationModel: AuthorizationModel,
    val socketFactory: SSLSocketFactory,
    val userAgent: String,
)
