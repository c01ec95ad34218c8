/**
 * Holds a sound font's name, file path and volume as plain mutable values, all three given at
 * construction and changed or read through setters and getters.
 */
public class SoundFont {
    private String name = null;
    private String path = null;
    private float currentVolume = 1.0f;
    
    public SoundFont(String nm,String pth,float vol) {
        name = nm;
        path = pth;
        currentVolume = vol;
    }
    
    public void setName(String nm){name = nm;}
    public String getName() {return name;}
    
    public void setPath(String pth){path=pth;}
    public String getPath() {return path;}
    
    public void setVolume(float vol){currentVolume = vol;}
    public float getVolume() {return currentVolume;}
}
