// Plain stand-in for Project Zomboid's item container.
package zombie.inventory;

import java.util.ArrayList;

public class ItemContainer {
    private final int capacity;
    private final ArrayList<InventoryItem> items = new ArrayList<>();

    public ItemContainer(int capacity) { this.capacity = capacity; }

    public boolean isEmpty() { return items.isEmpty(); }
    public int getCapacity() { return capacity; }
    public ArrayList<InventoryItem> getItems() { return items; }
}
