// Plain stand-in for Project Zomboid's room.
package zombie.iso.areas;

public class IsoRoom {
    private final String name;

    public IsoRoom(String name) { this.name = name; }

    public String getName() { return name; }
}
