// Stand-in for the host platform: the user starts a chat about the list's rows
package kd.bos.list.events;

public class ChatEvent extends java.util.EventObject {
    private static final long serialVersionUID = 1L;
    private boolean cancel;

    public ChatEvent(Object source) {
        super(source);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
