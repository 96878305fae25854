// Plain stand-in for Project Zomboid's inventory item.
package zombie.inventory;

public class InventoryItem {
    private final float weight;

    public InventoryItem(float weight) { this.weight = weight; }

    public float getUnequippedWeight() { return weight; }
}
