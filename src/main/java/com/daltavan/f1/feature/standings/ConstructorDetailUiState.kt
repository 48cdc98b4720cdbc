/*
 * Bundles a loading flag, true by default, with nullable season detail, career detail and error
 * message.
 */
package com.daltavan.f1.feature.standings

import com.daltavan.f1.data.repository.ConstructorStandingDetail

data class ConstructorDetailUiState(
    val isLoading: Boolean = true,
    val seasonDetail: ConstructorStandingDetail? = null,
    val careerDetail: ConstructorStandingDetail? = null,
    val errorMessage: String? = null,
)
