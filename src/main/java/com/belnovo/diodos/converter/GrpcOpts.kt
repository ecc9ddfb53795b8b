package com.belnovo.diodos.converter

// ============================================================================
// gRPC Options
// ============================================================================

data class GrpcOpts(
    val serviceName: String?
)
