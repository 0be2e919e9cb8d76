package chat;

/** The floating chat window's link to the web UI, which owns the conversation. */
public interface ChatHost {
    /** Hands a message typed in the floating panel to the web UI; sendId names it in the result. */
    void send(String sendId, String text);
}
