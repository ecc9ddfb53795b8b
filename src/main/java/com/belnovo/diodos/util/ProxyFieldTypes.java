/*
 * Groups proxy configuration key names into three fixed sets by the type of value each key takes:
 * whole numbers, true/false flags and lists. Each set is built once, when the class loads, by
 * turning a string array into a Set with Kotlin's ArraysKt.toSet, which keeps the array order and
 * merges any repeated name into one entry. The class is abstract and declares no members other
 * than the three static fields, so it serves only as a holder for them. A key found in none of the
 * sets belongs to none of these groups.
 */
package com.belnovo.diodos.util;

import java.util.Set;

import kotlin.collections.ArraysKt;

public abstract class ProxyFieldTypes {

    /**
     * Keys whose values are integers, such as ports, timeouts, window sizes and stream counts. The
     * field uses the raw Set type, so elements come back as Object and callers must cast them to
     * String.
     */
    public static final Set intKeys = ArraysKt.toSet(new String[]{
            "port",
            "alterId",
            "interval",
            "timeout",
            "max-failed-times",
            "routing-mark",
            "sc-max-each-post-bytes",
            "max-connections",
            "max-concurrency",
            "c-max-reuse-times",
            "h-max-request-times",
            "h-max-reusable-secs",
            "mtu",
            "version",
            "hop-interval",
            "padding-min",
            "padding-max",
            "cwnd",
            "recv-window-conn",
            "recv-window",
            "max-datagram-frame-size",
            "max-open-streams",
            "keep-alive-interval",
            "max-udp-relay-packet-size",
            "request-timeout",
            "heartbeat-interval",
            "udp-over-stream-version",
            "max-idle-time",
            "handshake-timeout",
            "min-streams",
            "max-streams",
            "physical-mtu",
            "primary-port",
            "secondary-port",
            "remote-trace-level",
            "persistent-keepalive",
            "workers",
    });

    /**
     * Flag keys. Membership is by exact string, so "padding" is a flag here while "padding-min"
     * and "padding-max" sit in the integer set without clashing with it.
     */
    public static final Set boolKeys = ArraysKt.toSet(new String[]{
            "tls",
            "skip-cert-verify",
            "udp",
            "xudp",
            "tfo",
            "uot",
            "no-grpc-header",
            "padding",
            "only-tcp",
            "enabled",
            "mux",
            "v2ray-http-upgrade",
            "disable-sni",
            "udp-over-tcp",
            "reduce-rtt",
            "fast-open",
            "disable-mtu-discovery",
            "ech-enabled",
            "ephemeral",
            "accept-routes",
            "exit-node-allow-lan-access",
            "http-mask",
            "enable-pure-downlink",
            "remote-dns-resolve",
            "dhcp",
            "no-listener",
            "accept-dns",
            "enable-exit-node",
            "enable-encryption",
            "private-mode",
            "latency-first",
            "disable-p2p",
            "enable-kcp-proxy",
            "disable-kcp-input",
            "enable-quic-proxy",
            "disable-quic-input",
            "secure-mode",
            "health-check",
            "quic",
            "udp-over-stream",
            "zero-rtt",
            "forward",
            "low-bandwidth",
            "encrypted-hello",
    });

    /**
     * Keys whose values are sequences, such as "alpn", "dns" and "peers", rather than a single
     * scalar.
     */
    public static final Set listKeys = ArraysKt.toSet(new String[]{
            "alpn",
            "dns",
            "custom-tables",
            "quic-versions",
            "peers",
            "listeners",
            "mapped-listeners",
            "exit-nodes",
            "proxy-networks",
    });
}
