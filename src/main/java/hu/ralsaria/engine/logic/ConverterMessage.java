package hu.ralsaria.engine.logic;

import java.util.ArrayList;
import java.util.List;

/**
 * One message of the message list, with its problem lines below it.
 */
public class ConverterMessage {

    private final String message;
    private final ConverterMessageType type;
    private final List<String> messages = new ArrayList<>();

    public ConverterMessage(String message, ConverterMessageType type) {
        this.message = message;
        this.type = type;
    }

    public String getMessage() {
        return message;
    }

    public List<String> getMessages() {
        return messages;
    }

    /**
     * A short text marker of the message's type, e.g. "[ERROR]".
     */
    public String getIcon() {
        return "[" + type + "]";
    }
}
