package com.ixrerex.sdk.enums

/** The parts a credential is made of. */
enum class IxrerexCredentialPart { FRONT, BACK, FACE, NFC, DIGITAL }

/** How a scan part captures its data. */
enum class IxrerexScanMode { WEB, NFC, MANUAL, FACE }

/** The steps a scan part reports to the host, in the order a run passes them. */
enum class IxrerexScanStep {
    PREPARE, STARTED, ATTACH_ACTIVITY, DIGITAL_IDENTITY_VIEW, THIRD_PARTY_VERIFICATION, PROCESSING, CAN_FINISH, RETRY
}

/** Progress updates a scan part reports between its steps. */
enum class IxrerexScanUpdate { NFC_EXTRACTION_STARTED, NFC_EXTRACTION_PROGRESS, NFC_EXTRACTION_FINISHED }

/** Why a scan part falls back to another mode. */
enum class IxrerexFallbackReason { LOW_PERFORMANCE }

/** The data centers the SDK's backend runs in. */
enum class IxrerexDataCenter { EU, US, SG }

/** How the user gives a consent: ACTIVE ones need the switch, PASSIVE ones are shown only. */
enum class IxrerexConsentType { ACTIVE, PASSIVE }
