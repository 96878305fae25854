/*
 * Runs the mod's jobs end to end in one JVM. ZombieBuddy loads the built mod once for the class.
 * Before each test the container-states pack is loaded again and the chunk cache cleared. Each
 * test then builds cabinets on a square at 10,10,0 and runs frames of ChunkCache.update followed
 * by a PackGather pass. The checks read what the gather returns per object, the models it queues
 * in recipe.waiting and the binds it puts in recipe.placed, along with PackBoxes hit boxes and
 * PackArt slot counts. A model is placed only on a gather after its data was uploaded; the gather
 * before that just queues it.
 */
package pz.viewpointcontainers;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import me.zed_0xff.zombie_buddy.ZombieBuddy;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import viewpoint.core.Frame;
import viewpoint.interact.PackBoxes;
import viewpoint.packs.ModelPacks;
import viewpoint.packs.PackBind;
import viewpoint.packs.PackLoads;
import viewpoint.render.PackArt;
import viewpoint.render.PackData;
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

/** Each job of the mod, as ZombieBuddy loads it and through the Viewpoint methods it patches. */
class JobsTest {
    /**
     * The sprite the pack has binds for; with an "ammo." prefix it names the gun-store variant's
     * binds.
     */
    static final String CABINET = "location_shop_generic_01_40";
    /**
     * Everything printed while ZombieBuddy loaded the mod, kept for the ready-line test.
     */
    static String started;
    /**
     * Keys come from ContainerStates.bindingKey, so bind() can rebuild the key a gather would
     * choose.
     */
    Map<String, PackBind> binds;

    @BeforeAll
    static void load() throws Exception {
        // Loading weaves the patches into this JVM's host classes, so it runs once for the whole
        // class rather than per test.
        started = Mods.output(() -> {
            ZombieBuddy.load(Mods.BUILT);
            return null;
        });
    }

    @BeforeEach
    void loadPack() throws IOException {
        // A fresh pack and an empty cache keep one test's tracked cabinets and placed binds from
        // leaking into the next.
        binds = ModelPacks.load(Mods.BUILT.resolve("media/container-states"));
        ChunkCache.clear();
    }

    @AfterEach
    void freeModels() {
        // Frees each distinct model once, so a test that counts atlas slots starts from what it
        // uploads itself.
        models().forEach(PackArt::free);
    }

    @Test
    void startPrintsTheReadyLine() {
        // The two sprite IDs are the cabinet and its ammo. variant, and the three assortments
        // match the 0 to 2 range of chooseArrangement.
        assertTrue(started.contains("ready: 2 cabinet/display sprite IDs; authored=true; assortments=3"),
                started);
    }

    @Test
    void gatherQueuesTheModelThenReplacesTheCabinetByFillStateAndRoom() throws IOException {
        // 5 kg in a 50-capacity container is under half full, which gives state 1 (FEW).
        var few = cabinet("generalstore", 5f);
        var guns = cabinet("gunstore", 5f);
        var first = new Recipe();
        // Nothing is uploaded yet, so neither object is replaced and both models are only queued,
        // in gather order.
        assertEquals(List.of(false, false), gather(first, few, guns));
        assertEquals(List.of(bind(CABINET, 1).model, bind("ammo." + CABINET, 1).model), first.waiting);
        upload(first);
        var second = new Recipe();
        // After the upload the same gather replaces both, and the gun-store one gets the ammo.
        // bind.
        assertEquals(List.of(true, true), gather(second, few, guns));
        assertEquals(List.of(bind(CABINET, 1), bind("ammo." + CABINET, 1)), second.placed);
    }

    @Test
    void fillTrackingChangesTheStateAndReMeshesAfterThePoll() throws Exception {
        // 30 kg of 50 is over half, which gives state 2 (MANY).
        var cabinet = cabinet("generalstore", 30f);
        gather(new Recipe(), cabinet);
        // The gather starts tracking the cabinet, and this update marks its square for a re-mesh,
        // which shows as a nonzero invalidated stamp.
        update();
        assertNotEquals(0L, cabinet.getSquare().invalidated);
        var recipe = new Recipe();
        gather(recipe, cabinet);
        assertEquals(List.of(bind(CABINET, 2).model), recipe.waiting);

        // Emptying the container is not seen at once: the update right after leaves the cleared
        // stamp at 0, and only the one after the 600 ms sleep re-meshes.
        cabinet.getContainerByIndex(0).getItems().clear();
        // The stamp is reset so the next checks see only a new re-mesh.
        cabinet.getSquare().invalidated = 0L;
        update();
        assertEquals(0L, cabinet.getSquare().invalidated);
        Thread.sleep(600);
        update();
        assertNotEquals(0L, cabinet.getSquare().invalidated);
        recipe = new Recipe();
        gather(recipe, cabinet);
        // The empty container now gives state 0.
        assertEquals(List.of(bind(CABINET, 0).model), recipe.waiting);
    }

    @Test
    void hitBoxOfAReplacedCabinet() throws IOException {
        var cabinet = cabinet("generalstore", 5f);
        var box = new float[6];
        var recipe = new Recipe();
        gather(recipe, cabinet);
        upload(recipe);
        // The upload alone gives no hit box; a later gather has to place the model first.
        assertFalse(PackBoxes.of(cabinet, cabinet.getSquare(), box));
        gather(new Recipe(), cabinet);
        assertTrue(PackBoxes.of(cabinet, cabinet.getSquare(), box));
        // The box is min x, y, z then max x, y, z: it sits inside tile 10,10 and is 1.8 high.
        assertArrayEquals(new float[] {10.05f, 10.25f, 0f, 10.95f, 10.75f, 1.8f}, box, 1e-5f);
        // On a gun-store square the cabinet maps to the ammo. bind, which was never placed, so no
        // box comes back.
        cabinet.square = new IsoGridSquare(10, 10, 0, new IsoRoom("gunstore"), new IsoChunk());
        assertFalse(PackBoxes.of(cabinet, cabinet.getSquare(), box));
    }

    @Test
    void clearAndRemovalDropTheTracking() throws IOException {
        var cabinet = cabinet("generalstore", 5f);
        var recipe = new Recipe();
        gather(recipe, cabinet);
        upload(recipe);
        gather(new Recipe(), cabinet);
        // Clearing the cache drops the tracking, so the box is gone until the next gather places
        // the model again.
        ChunkCache.clear();
        assertFalse(PackBoxes.of(cabinet, cabinet.getSquare(), new float[6]));
        gather(new Recipe(), cabinet);
        assertTrue(PackBoxes.of(cabinet, cabinet.getSquare(), new float[6]));
        // An objectIndex of -1 is how this test removes the cabinet; the next update then drops
        // its tracking.
        cabinet.objectIndex = -1;
        update();
        assertFalse(PackBoxes.of(cabinet, cabinet.getSquare(), new float[6]));
    }

    @Test
    void ineligibleObjectsKeepTheirSprite() {
        // Each object has one thing that keeps its native sprite: a snow sprite, an attached
        // animation, an overlay, no container, or a different sprite.
        var snowy = cabinet("generalstore", 5f);
        snowy.useSnowSprite = true;
        var animated = cabinet("generalstore", 5f);
        animated.attachedAnimSprite = new ArrayList<>(List.of(new IsoSprite("flies")));
        var overlaid = cabinet("generalstore", 5f);
        overlaid.overlaySprite = new IsoSprite("blood");
        var bare = new IsoObject(snowy.getSquare(), new IsoSprite(CABINET));
        var other = new IsoObject(snowy.getSquare(), new IsoSprite("fridge"), new ItemContainer(5));
        var recipe = new Recipe();
        assertEquals(List.of(false, false, false, false, false),
                gather(recipe, snowy, animated, overlaid, bare, other));
        // When nothing is queued, waiting stays null rather than becoming an empty list.
        assertNull(recipe.waiting);
    }

    @Test
    void authoredModelsShareThePixelsAndOneSlotUntilTheLastIsFreed() throws IOException {
        var models = models();
        PackData first = null;
        for (var model : models) {
            var data = PackLoads.load(model.obj);
            if (first == null) first = data;
            // All authored models get the very same pixel array, not equal copies.
            assertSame(first.levels(), data.levels());
            PackModels.upload(model, data);
        }
        // However many authored models are uploaded, they hold a single atlas slot between them.
        assertEquals(1, PackArt.slots());
        // The slot is kept until the last model that uses it is freed.
        for (var model : models.subList(1, models.size())) PackArt.free(model);
        assertEquals(1, PackArt.slots());
        PackArt.free(models.get(0));
        assertEquals(0, PackArt.slots());
    }

    @Test
    void uploadCountsNativeBytesAgainstTheStandIns() throws IOException {
        var model = bind(CABINET, 0).model;
        var data = PackLoads.load(model.obj);
        // The count is 4 bytes per vertex and per index element, plus the bytes of the first pixel
        // level.
        assertEquals(4L * data.vertices().length + 4L * data.indices().length + data.levels()[0].length,
                PackModels.upload(model, data));
    }

    /**
     * A cabinet on square 10,10,0 of the given room, with a 50-capacity container holding one item
     * for each weight given.
     */
    private static IsoObject cabinet(String room, float... weights) {
        var container = new ItemContainer(50);
        for (float weight : weights) container.getItems().add(new InventoryItem(weight));
        return new IsoObject(new IsoGridSquare(10, 10, 0, new IsoRoom(room), new IsoChunk()),
                new IsoSprite(CABINET), container);
    }

    /** The near LOD bind of a state at 10,10,0, in the assortment that tile gets. */
    private PackBind bind(String sprite, int state) {
        return binds.get(ContainerStates.bindingKey(sprite, state, 0,
                ContainerStates.chooseArrangement(10, 10, 0, sprite)));
    }

    private List<PackModel> models() {
        // Several binds share one model, so the set frees each model once; insertion order makes
        // get(0) the first model in bind order.
        var models = new LinkedHashSet<PackModel>();
        binds.values().forEach(bind -> models.add(bind.model));
        return new ArrayList<>(models);
    }

    private static void update() {
        var frame = new Frame();
        // The camera sits on the cabinets' tile, so they are at distance 0, which is the near LOD.
        frame.camX = 10f;
        frame.camY = 10f;
        ChunkCache.update(frame, new IsoCell(), 0);
    }

    /** One frame: the chunk cache update, then the gather. */
    private static List<Boolean> gather(Recipe recipe, IsoObject... objects) {
        update();
        var replaced = new ArrayList<Boolean>();
        // begin and end bracket every object call, so the recipe gets filled only within one
        // frame.
        PackGather.begin(recipe, true);
        for (var object : objects) {
            replaced.add(PackGather.object(object, object.getSprite(), 0f, 0f, 0f, 0));
        }
        PackGather.end();
        return replaced;
    }

    private static void upload(Recipe recipe) throws IOException {
        // This expects waiting to be non-null, so it is called only after a gather that queued
        // models.
        for (var model : recipe.waiting) PackModels.upload(model, PackLoads.load(model.obj));
    }
}
