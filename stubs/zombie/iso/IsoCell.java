// Plain stand-in for Project Zomboid's loaded map cell; the mod only hands it on.
package zombie.iso;

public class IsoCell {
}
