// Plain stand-in for Project Zomboid's tile sprite.
package zombie.iso.sprite;

public class IsoSprite {
    public String name;

    public IsoSprite(String name) { this.name = name; }
}
