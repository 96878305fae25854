// Plain stand-in for Project Zomboid's world object: only what the mod calls, set by its fields.
package zombie.iso;

import java.util.ArrayList;
import java.util.List;

import zombie.inventory.ItemContainer;
import zombie.iso.sprite.IsoSprite;

public class IsoObject {
    public IsoGridSquare square;
    public IsoSprite sprite, overlaySprite;
    public ArrayList<IsoSprite> attachedAnimSprite;
    public boolean useSnowSprite;
    public final List<ItemContainer> containers;
    /** Negative once the object is removed from its square. */
    public int objectIndex;

    public IsoObject(IsoGridSquare square, IsoSprite sprite, ItemContainer... containers) {
        this.square = square;
        this.sprite = sprite;
        this.containers = new ArrayList<>(List.of(containers));
    }

    public IsoGridSquare getSquare() { return square; }
    public IsoSprite getSprite() { return sprite; }
    public IsoSprite getOverlaySprite() { return overlaySprite; }
    public ArrayList<IsoSprite> getAttachedAnimSprite() { return attachedAnimSprite; }
    public boolean isUseSnowSprite() { return useSnowSprite; }
    public int getContainerCount() { return containers.size(); }
    public ItemContainer getContainerByIndex(int index) { return containers.get(index); }
    public int getObjectIndex() { return objectIndex; }
}
