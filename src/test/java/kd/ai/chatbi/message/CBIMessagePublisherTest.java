/*
 * Caches a writer and a chat VO under request id msg-1, then publishes two CHAT messages and
 * checks that only the one for msg-1 reaches that writer, prefixed with "data: ".
 */
package kd.ai.chatbi.message;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.junit.jupiter.api.Test;

import kd.ai.chatbi.common.help.AiChatCacheHelper;
import kd.ai.chatbi.common.vo.AiChatMessageVO;

/** A chat message sent on the channel reaches the writer cached for its request, through CBIMessageConsumer. */
class CBIMessagePublisherTest {

    @Test
    void chatMessageIsWrittenToTheRequestsWriter() {
        StringWriter out = new StringWriter();
        AiChatMessageVO vo = new AiChatMessageVO();
        vo.setRequestId("msg-1");
        AiChatCacheHelper.cachePrintWriter("msg-1", new PrintWriter(out));
        AiChatCacheHelper.cacheAiChatVo("msg-1", vo);

        // The asserts run right after sendMsg, so the test relies on delivery having finished by
        // the time it returns; msg-2 has nothing cached, and its content must not land in msg-1's
        // writer.
        CBIMessagePublisher.sendMsg(CBIMsgType.CHAT, "{\"requestId\":\"msg-1\",\"content\":\"节点完成\"}");
        CBIMessagePublisher.sendMsg(CBIMsgType.CHAT, "{\"requestId\":\"msg-2\",\"content\":\"无人接收\"}");

        assertTrue(out.toString().startsWith("data: ") && out.toString().contains("节点完成"), out.toString());
        assertEquals(-1, out.toString().indexOf("无人接收"));
    }
}
