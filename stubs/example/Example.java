// Example: plays the hosts' part for the built mod folder, and prints what each step gave.
// ZombieBuddy loads the mod, Viewpoint loads its model pack, five cabinets stand on squares.
package example;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import me.zed_0xff.zombie_buddy.ZombieBuddy;
import viewpoint.core.Frame;
import viewpoint.interact.PackBoxes;
import viewpoint.packs.ModelPacks;
import viewpoint.packs.PackBind;
import viewpoint.packs.PackLoads;
import viewpoint.render.PackArt;
import viewpoint.render.PackModel;
import viewpoint.render.PackModels;
import viewpoint.world.ChunkCache;
import viewpoint.world.PackGather;
import viewpoint.world.Recipe;
import zombie.inventory.InventoryItem;
import zombie.inventory.ItemContainer;
import zombie.iso.IsoCell;
import zombie.iso.IsoChunk;
import zombie.iso.IsoGridSquare;
import zombie.iso.IsoObject;
import zombie.iso.areas.IsoRoom;
import zombie.iso.sprite.IsoSprite;

public final class Example {
    private static final String CABINET = "location_shop_generic_01_40";
    private static final Map<PackBind, String> keys = new IdentityHashMap<>();

    public static void main(String[] args) throws Exception {
        Path mod = Path.of(args.length > 0 ? args[0] : "target/mod");
        ZombieBuddy.load(mod);
        var binds = ModelPacks.load(mod.resolve("media/container-states"));
        binds.forEach((key, bind) -> keys.put(bind, key));
        System.out.println("Viewpoint loaded the pack: " + binds.size() + " binds");

        IsoChunk chunk = new IsoChunk();
        IsoRoom shop = new IsoRoom("generalstore"), guns = new IsoRoom("gunstore");
        String[] names = {"empty", "few", "many", "gunstore", "far"};
        IsoObject[] cabinets = {
                cabinet(new IsoGridSquare(10, 10, 0, shop, chunk)),
                cabinet(new IsoGridSquare(11, 10, 0, shop, chunk), 5f),
                cabinet(new IsoGridSquare(12, 10, 0, shop, chunk), 20f, 20f),
                cabinet(new IsoGridSquare(10, 14, 0, guns, chunk), 5f),
                cabinet(new IsoGridSquare(22, 10, 0, shop, chunk), 5f)};
        Frame frame = new Frame();
        frame.camX = 11f;
        frame.camY = 12f;
        for (int n = 1; n <= 3; n++) frame(n, frame, names, cabinets);
        System.out.println("-- contents change: 'empty' gets 30 kg, 'many' is emptied");
        cabinets[0].getContainerByIndex(0).getItems().add(new InventoryItem(30f));
        cabinets[2].getContainerByIndex(0).getItems().clear();
        frame(4, frame, names, cabinets);
        Thread.sleep(600);
        System.out.println("-- 0.6 s later, past the 0.5 s poll");
        for (int n = 5; n <= 6; n++) frame(n, frame, names, cabinets);

        ChunkCache.clear();
        Set<PackModel> models = new LinkedHashSet<>();
        binds.values().forEach(bind -> models.add(bind.model));
        for (PackModel model : models) PackArt.free(model);
        System.out.println("cleared; freed " + models.size() + " models; atlas slots in use: "
                + PackArt.slots());
    }

    private static IsoObject cabinet(IsoGridSquare square, float... weights) {
        ItemContainer container = new ItemContainer(50);
        for (float weight : weights) container.getItems().add(new InventoryItem(weight));
        return new IsoObject(square, new IsoSprite(CABINET), container);
    }

    private static void frame(int n, Frame frame, String[] names, IsoObject[] cabinets)
            throws Exception {
        System.out.println("frame " + n);
        ChunkCache.update(frame, new IsoCell(), 0);
        Recipe recipe = new Recipe();
        PackGather.begin(recipe, true);
        for (int i = 0; i < cabinets.length; i++) {
            IsoObject cabinet = cabinets[i];
            boolean replaced = PackGather.object(cabinet, cabinet.getSprite(), 0f, 0f, 0f, 0);
            float[] box = new float[6];
            boolean hit = PackBoxes.of(cabinet, cabinet.getSquare(), box);
            System.out.println("  " + names[i] + ": "
                    + (replaced ? "model " + keys.get(recipe.placed.get(recipe.placed.size() - 1))
                            : "native sprite")
                    + (hit ? ", hit box " + Arrays.toString(box) : "")
                    + (cabinet.getSquare().invalidated != 0 ? ", square re-meshed" : ""));
            cabinet.getSquare().invalidated = 0;
        }
        PackGather.end();
        List<PackModel> waiting = recipe.waiting == null ? List.of() : recipe.waiting;
        for (PackModel model : waiting) {
            long bytes = PackModels.upload(model, PackLoads.load(model.obj));
            System.out.println("  uploaded " + model.obj.getName() + ": " + bytes
                    + " bytes counted; atlas slots in use: " + PackArt.slots());
        }
    }
}
