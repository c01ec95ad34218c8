/**
 * Object to store mixer control events
 *
 */

public class ControlEvent {
    
    /**
     * Position of the event in the song, stored as given.
     */
    private double eventTime;
    private int eventSort; // 0 = program change, 1 = volume, otherwise pan
    private String eventTypeName;
    /**
     * The two event bytes are stored and returned exactly as passed, with no range check.
     */
    private int eventB1;
    private int eventB2;
    private int eventValue;
    
    /**
     * eSort picks the display name: 0 gives "Program Change", 1 gives "Volume", and any other
     * value, such as 2 or -1, gives "Pan Pot".
     */
    public ControlEvent(double time, int b1, int b2, int value, int eSort) {
        eventTime = time;
        eventB1 = b1;
        eventB2 = b2;
        eventValue = value;
        eventSort = eSort;
        
        if( eSort == 0 )
        {
            eventTypeName = "Program Change";
        } else if( eSort == 1 )
        {
            eventTypeName = "Volume";
        } else
        {
            eventTypeName = "Pan Pot";
        }
    }
    
    public double getEventTime() {
        return eventTime;
    }
    
    public int getEventB1() {
        return eventB1;
    }
    
    public int getEventB2() {
        return eventB2;
    }
    
    public int getEventValue() {
        return eventValue;
    }
    
    /**
     * Only the value can change after construction; kind and name stay fixed.
     */
    public void setEventValue(int v) {
        eventValue = v;
    }
    
    public String getEventTypeName() {
        return eventTypeName;
    }
    
    public int getEventSort() {
        return eventSort;
    }
}
