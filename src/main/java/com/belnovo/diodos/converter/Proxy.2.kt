/*
 * Models three kinds of outbound proxy definition as a sealed hierarchy, so an exhaustive `when`
 * over Proxy must handle exactly Http, Hysteria and AnyTLS. Each subclass combines the shared
 * name, server and port with its own options. Nullable fields stand for settings that were not
 * given, and extraFields holds any further key-value entries. The type string is fixed by each
 * subclass rather than passed in.
 */
package com.belnovo.diodos.converter

sealed class Proxy {
    abstract val name: String
    abstract val type: String
    abstract val server: String
    abstract val port: Int
    /**
     * udp and tfo return null unless overridden. Http overrides only tfo, AnyTLS overrides both,
     * and Hysteria keeps both null and carries its own fastOpen field instead.
     */
    open val udp: Boolean? get() = null
    open val tfo: Boolean? get() = null

    data class Http(
        override val name: String,
        override val server: String,
        override val port: Int,
        val username: String?,
        val password: String?,
        val tls: Boolean,
        val sni: String?,
        val skipCertVerify: Boolean?,
        val fingerprint: String? = null,
        val clientFingerprint: String? = null,
        val headers: Map<String, String>? = null,
        override val tfo: Boolean? = null,
        val extraFields: Map<String, Any?>? = null
    ) : Proxy() {
        /**
         * Declared in the body rather than the constructor, so type is left out of the generated
         * equals, hashCode, copy and toString.
         */
        override val type: String = "http"
    }
    data class Hysteria(
        override val name: String,
        override val server: String,
        override val port: Int,
        val protocol: String,
        val up: String?,
        val down: String?,
        val auth: String? = null,
        val authStr: String?,
        val obfs: String?,
        val obfsProtocol: String? = null,
        val sni: String?,
        val skipCertVerify: Boolean?,
        val alpn: List<String>?,
        val ports: String?,
        val hopInterval: Int?,
        val ca: String? = null,
        val caStr: String? = null,
        val recvWindowConn: Int? = null,
        val recvWindow: Int? = null,
        val disableMtuDiscovery: Boolean? = null,
        val fingerprint: String? = null,
        val clientFingerprint: String? = null,
        val fastOpen: Boolean? = null,
        val echOpts: Map<String, Any?>? = null,
        val extraFields: Map<String, Any?>? = null
    ) : Proxy() {
        override val type: String = "hysteria"
    }

    /**
     * alpn is an ArrayList with unknown element type, unlike Hysteria's List<String>, so callers
     * must check each element's type before using it.
     */
    data class AnyTLS(
        override val name: String,
        override val server: String,
        override val port: Int,
        val password : String,
        val sni: String?,
        val alpn: ArrayList<*>?,
        val clientFingerprint: String?,
        val fingerprint: String?,
        val tlsFingerprint: String? = null,
        val skipCertVerify: Boolean?,
        override val udp: Boolean? = null,
        override val tfo: Boolean? = null,
        val idleSessionCheckInterval: Int? = null,
        val idleSessionTimeout: Int? = null,
        val echOpts: Map<String, Any?>? = null,
        val extraFields: Map<String, Any?>? = null
    ) : Proxy() {
        override val type: String = "anytls"
    }
}
