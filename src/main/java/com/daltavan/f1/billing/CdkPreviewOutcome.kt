/*
 * A preview yields a result, an unavailability string, or an error kind.
 */
package com.daltavan.f1.billing

sealed interface CdkPreviewOutcome {
    data class Ready(val value: CdkPreviewResult) : CdkPreviewOutcome
    data class Unavailable(val availability: String) : CdkPreviewOutcome
    data class Failed(val kind: CdkErrorKind) : CdkPreviewOutcome
}
