// Plain stand-in for Project Zomboid's chunk of squares.
package zombie.iso;

public class IsoChunk {
    public boolean loaded = true;
}
