/*
 * Holds the serializable outcome of a provider retry, with every field defaulted.
 */
package com.belnovo.diodos.core.model

import kotlinx.serialization.Serializable

@Serializable
data class ProviderRetryResult(
  val proxy: String = "",
  val succeeded: List<String> = emptyList(),
  val failed: List<String> = emptyList(),
  val error: String? = null,
) {
  /**
   * Builds a result that carries only the error message.
   */
  constructor(error: String) : this(
    proxy = "",
    succeeded = emptyList(),
    failed = emptyList(),
    error = error,
  )
}
