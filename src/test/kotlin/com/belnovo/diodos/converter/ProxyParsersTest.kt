package com.belnovo.diodos.converter

import android.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import com.belnovo.diodos.AppTestRunner

@RunWith(AppTestRunner::class)
class ProxyParsersTest {
    private fun b64(s: String) = Base64.encodeToString(s.toByteArray(), Base64.NO_WRAP or Base64.URL_SAFE or Base64.NO_PADDING)

    private val links = listOf(
        "ss://${b64("aes-128-gcm:pass")}@1.2.3.4:8388#ss-node",
        "ssr://" + b64("1.2.3.4:443:origin:aes-256-cfb:plain:${b64("pw")}/?remarks=${b64("ssr-node")}"),
        "vmess://" + b64("""{"v":"2","ps":"vmess-node","add":"a.example","port":"443","id":"b831381d-6324-4d53-ad4f-8cda48b30811","aid":"0","scy":"auto","net":"ws","host":"h.example","path":"/ws","tls":"tls"}"""),
        "vless://b831381d-6324-4d53-ad4f-8cda48b30811@a.example:443?security=tls&type=ws&path=%2Fws&sni=s.example#vless-node",
        "trojan://pw@a.example:443?sni=s.example#trojan-node",
        "hysteria://a.example:443?auth=x&upmbps=10&downmbps=50&peer=s.example#hy-node",
        "hysteria2://pw@a.example:443?sni=s.example#hy2-node",
        "tuic://b831381d-6324-4d53-ad4f-8cda48b30811:pw@a.example:443?congestion_control=bbr&sni=s.example#tuic-node",
        "wireguard://cHJpdmF0ZWtleXByaXZhdGVrZXlwcml2YXRla2V5MTI=@a.example:51820?publickey=cHVibGljcHVibGljcHVibGljcHVibGljcHVibGljMTI%3D&address=10.0.0.2%2F32#wg-node",
        "anytls://pw@a.example:443?sni=s.example#anytls-node",
        "socks5://user:pass@a.example:1080#socks-node",
        "http://user:pass@a.example:8080#http-node",
    )

    @Test
    fun everyShareLinkIsParsedAndProducedBackAsTheSameNode() {
        for (link in links) {
            val node = ProxyParsers.parseLine(link)
            assertNotNull(link, node)
            assertTrue(link, node!!.name.endsWith("-node"))
            val again = ProxyParsers.parseLine(URIProducer.shareLink(node))
            assertEquals(link, node, again)
        }
    }

    @Test
    fun sip008NodesTakeTlsFromTheirOwnTlsSetting() {
        val nodes = ProxyParsers.parseLines("""{"version":1,"servers":[
            {"remarks":"ss-node","server":"a.example","server_port":443,"method":"aes-128-gcm","password":"p","plugin":"v2ray-plugin","plugin_options":"mode=websocket;tls=true;mux=false"},
            {"type":"vless","remarks":"vless-node","server":"a.example","server_port":443,"uuid":"b831381d-6324-4d53-ad4f-8cda48b30811","tls":false}]}""")
        assertEquals(true, (nodes[0] as Proxy.Shadowsocks).pluginOpts?.tls)
        assertEquals(false, (nodes[1] as Proxy.VLESS).tls)
    }

    @Test
    fun badLinksAndEmptyInputGiveNoNodes() {
        for (line in listOf("", "# ss://x", "vmess://not-base64", "trojan://pw@a.example:0#zero-port", "ftp://a.example#x", "hysteria2://pw@:443#no-host")) {
            assertNull(line, ProxyParsers.parseLine(line))
        }
        assertTrue(ProxyParsers.parseLines("").isEmpty())
        assertTrue(ProxyParsers.parseLines("""{"version":1,"servers":"none"}""").isEmpty())
        assertEquals(listOf("ss-node"), ProxyParsers.parseLines("garbage\n" + links[0]).map { it.name })
    }

    @Test
    fun earlyDataBetweenOtherWsPathParametersLeavesOneQuery() {
        val node = ProxyParsers.parseLine("vless://b831381d-6324-4d53-ad4f-8cda48b30811@a.example:443?type=ws&path=%2Fws%3Fa%3D1%26ed%3D2048%26b%3D2#n") as Proxy.VLESS
        assertEquals("/ws?a=1&b=2", node.wsOpts?.path)
        assertEquals(2048, node.wsOpts?.maxEarlyData)
    }

    @Test
    fun surgeShadowTlsTakesItsOwnPassword() {
        val shadowTls = ProxyParsers.parseLine("n = ss, a.example, 443, encrypt-method=aes-128-gcm, password=sspw, plugin=shadow-tls, shadow-tls-password=tlspw") as Proxy.Shadowsocks
        assertEquals("sspw", shadowTls.password)
        assertEquals("tlspw", shadowTls.pluginOpts?.password)
    }

    @Test
    fun surgeRestlsTakesItsOwnPassword() {
        val restls = ProxyParsers.parseLine("n = ss, a.example, 443, encrypt-method=aes-128-gcm, password=sspw, plugin=restls, restls-password=rpw") as Proxy.Shadowsocks
        assertEquals("sspw", restls.password)
        assertEquals("rpw", restls.pluginOpts?.password)
    }
}
