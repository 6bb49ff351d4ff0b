// Stand-in for the host platform: a business event, its source the event's JSON text
package kd.bos.bec.model;

public class KDBizEvent {
    private final String eventNumber;
    private final String source;

    public KDBizEvent(String eventNumber, String source) {
        this.eventNumber = eventNumber;
        this.source = source;
    }

    public String getEventNumber() {
        return eventNumber;
    }

    public String getSource() {
        return source;
    }
}
