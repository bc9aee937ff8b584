/*
 * Fills a ConverterMessages up to its 600-message limit and checks what happens at the 601st. At
 * that point the store reports itself oversized and its in-memory list is emptied. All messages
 * are still kept for the log.txt download, one "[TYPE] text" line each plus one tab-indented line
 * per detail, separated by CRLF.
 */
package hu.ralsaria.engine.logic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.primefaces.model.StreamedContent;

class ConverterMessagesTest {

    @Test
    void pastSixHundredMessagesGoToTheLogFile() throws Exception {
        ConverterMessages messages = new ConverterMessages(false);
        for (int i = 1; i <= 600; i++) {
            ConverterMessage message = new ConverterMessage("m" + i, i == 1 ? ConverterMessageType.ERROR : ConverterMessageType.INFO);
            if (i == 1) {
                message.getMessages().add("sor");
            }
            messages.add(message);
        }
        assertEquals(600, messages.size());
        messages.add(new ConverterMessage("m601", ConverterMessageType.INFO));
        assertTrue(messages.isOversized());
        // Once the limit is passed, size counts only what is held in memory, and that is now
        // nothing.
        assertEquals(0, messages.size());
        messages.add(new ConverterMessage("m602", ConverterMessageType.SUCCESS));

        StreamedContent log = messages.getMessageStream();
        assertEquals("log.txt", log.getName());
        String[] lines = new String(log.getStream().readAllBytes(), StandardCharsets.UTF_8).split("\r\n");
        // 603 lines is 602 messages plus the single detail line "sor" attached to m1.
        assertEquals(603, lines.length);
        assertEquals("[ERROR] m1", lines[0]);
        assertEquals("\tsor", lines[1]);
        assertEquals("[INFO] m2", lines[2]);
        assertEquals("[SUCCESS] m602", lines[602]);
        messages.shutdown();
    }
}
