package com.belnovo.diodos.converter

/**
 * A named operator chain template.
 */
data class OperatorChainTemplate(
    val id: String,
    val title: String,
    val chain: OperatorChain,
)
