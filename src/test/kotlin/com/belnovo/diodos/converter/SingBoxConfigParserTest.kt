package com.belnovo.diodos.converter

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import com.belnovo.diodos.AppTestRunner

@RunWith(AppTestRunner::class)
class SingBoxConfigParserTest {
    @Test
    fun shadowsocksOutboundBecomesAnSsNode() {
        val node = SingBoxConfigParser.convertOutboundToClash(
            JSONObject("""{"type":"shadowsocks","tag":"hk","server":"example.org","server_port":8388,"method":"aes-128-gcm","password":"p"}""")
        )
        assertEquals("ss", node.getString("type"))
        assertEquals("hk", node.getString("name"))
        assertEquals("example.org", node.getString("server"))
        assertEquals(8388, node.getInt("port"))
    }

    @Test
    fun blankTagFallsBackToProxy() {
        val node = SingBoxConfigParser.convertOutboundToClash(JSONObject("""{"type":"vless","server":"a"}"""))
        assertEquals("proxy", node.getString("name"))
        assertEquals("vless", node.getString("type"))
    }
}
