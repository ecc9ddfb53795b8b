/*
 * Declares a download result: content plus two optional text values.
 */
package com.belnovo.diodos.converter

class SubscriptionDownloader {

    data class Result(
        val content: String,
        val subscriptionUserinfo: String?,
        val profileUpdateInterval: String?,
    )
}
