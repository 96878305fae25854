/*
 * Checks the rules the jobs rest on. A copy of the mod, broken in one bind, is loaded once through
 * ZombieBuddy; the test then shows that the patched methods add nothing. Each refusal case edits
 * its own fresh copy and starts that copy's Main in a separate loader. The case reads the
 * IllegalStateException reason from the printed fallback line. The remaining tests call the pure
 * helpers directly: load-state classification, LOD hysteresis, assortment choice, cached bind
 * lookup, gun-store selection, upload charging and bounds transform.
 */
package pz.viewpointcontainers;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import me.zed_0xff.zombie_buddy.ZombieBuddy;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import viewpoint.interact.PackBoxes;
import viewpoint.packs.ModelPacks;
import viewpoint.packs.PackBind;
import viewpoint.world.PackGather;
import viewpoint.world.Recipe;
import zombie.inventory.ItemContainer;
import zombie.iso.IsoChunk;
import zombie.iso.IsoGridSquare;
import zombie.iso.IsoObject;
import zombie.iso.areas.IsoRoom;
import zombie.iso.sprite.IsoSprite;

/** The rules the jobs rest on. This JVM's ZombieBuddy loads a mod whose bundle is broken. */
class RulesTest {
    static final String CABINET = JobsTest.CABINET;
    /**
     * Relative to a mod folder; every edit of the bundle's keys goes through this file.
     */
    static final String PROPERTIES = "media/container-states/package.properties";

    /**
     * Shared by all tests: the broken copy and what loading it printed.
     */
    static Path broken;
    static String printed;

    @TempDir
    Path dir;

    @BeforeAll
    static void loadBroken(@TempDir Path folder) throws Exception {
        broken = Mods.copy(folder);
        // Renaming one bind entry's key leaves one state/LOD/assortment of the cabinet without a
        // bind, so startup reports it missing.
        Mods.edit(broken.resolve(PROPERTIES), "bind.pvcs." + CABINET + ".2.1.v2=", "unbound=");
        printed = Mods.output(() -> {
            ZombieBuddy.load(broken);
            return null;
        });
    }

    @Test
    void aBrokenBundleFallsBackAndThePatchedMethodsKeepTheirOwnValues() throws Exception {
        assertTrue(printed.contains("[PVCS] Native/model-pack fallback: java.lang.IllegalStateException: "
                + "Missing state/LOD/assortment " + CABINET), printed);
        // Even with the pack loaded into Viewpoint, the fallback leaves the patched gather and hit
        // box with their own results.
        ModelPacks.load(broken.resolve("media/container-states"));
        var cabinet = new IsoObject(new IsoGridSquare(1, 1, 0, new IsoRoom("gunstore"), new IsoChunk()),
                new IsoSprite(CABINET), new ItemContainer(50));
        var recipe = new Recipe();
        PackGather.begin(recipe, true);
        assertFalse(PackGather.object(cabinet, cabinet.getSprite(), 0f, 0f, 0f, 0));
        PackGather.end();
        // Nothing is queued either, so waiting is still null.
        assertNull(recipe.waiting);
        assertFalse(PackBoxes.of(cabinet, cabinet.getSquare(), new float[6]));
    }

    @Test
    void initializeRefusesAnIncompleteOrStrayBundle() throws Exception {
        // Each case gets a fresh copy with one change, so every reason is tied to one edit.
        assertRefused("Unsupported assortment count", mod -> Mods.edit(mod.resolve(PROPERTIES),
                "pvs.arrangements=3", "pvs.arrangements=2"));
        assertRefused("Missing or invalid authored model", mod -> {
            // The stray model has only an mtllib line and no geometry, and is listed in the
            // properties by a path outside the pack folder.
            Files.writeString(mod.resolve("media/stray.obj"), "mtllib container-states/display.mtl\n");
            Files.writeString(mod.resolve(PROPERTIES), "model.stray=../stray.obj\n",
                    StandardOpenOption.APPEND);
        });
        // Pointing the shared material at another image breaks the one-atlas rule.
        assertRefused("Authored pack must use its one shared atlas", mod -> Mods.edit(
                mod.resolve("media/container-states/display.mtl"), "display-atlas.png", "other.png"));
        // Removing the ammo. name from the catalog leaves the cabinet's gun-store theme
        // incomplete.
        assertRefused("Incomplete ammunition theme " + CABINET, mod -> Mods.edit(
                mod.resolve("media/container-states/catalog.txt"), "ammo." + CABINET, ""));
        // Marked plain, the bundle needs a folder of models per sprite, which the built copy
        // lacks, so state 0 of the cabinet is the first missing.
        assertRefused("Missing model " + CABINET + "/0", mod -> Mods.edit(mod.resolve(PROPERTIES),
                "id=pvs-authored-displays", "id=plain"));
    }

    @Test
    void aPlainBundleNeedsOneModelFolderASprite() throws Exception {
        var mod = Mods.copy(dir);
        Mods.edit(mod.resolve(PROPERTIES), "id=pvs-authored-displays", "id=plain");
        for (var sprite : List.of(CABINET, "ammo." + CABINET)) {
            var folder = Files.createDirectories(mod.resolve("media/container-states/" + sprite));
            // Empty files for states 0, 1 and 2 are enough for a plain bundle to start.
            for (int state = 0; state < 3; state++) Files.writeString(folder.resolve(state + ".obj"), "");
        }
        // Mods.start runs the copy in its own loader, so the broken mod already loaded in this JVM
        // plays no part.
        var printed = Mods.start(mod);
        assertTrue(printed.contains("ready: 2 cabinet/display sprite IDs; authored=false"), printed);
    }

    @Test
    void loadStateIsEmptyFewOrManyAroundHalf() {
        // The empty flag wins even at 9 of 10.
        assertEquals(LoadState.EMPTY, LoadState.classify(true, 9, 10));
        // Exactly half, 5 of 10, is still FEW; 6 of 10 is past half and gives MANY.
        assertEquals(LoadState.FEW, LoadState.classify(false, 5, 10));
        assertEquals(LoadState.MANY, LoadState.classify(false, 6, 10));
        // A zero capacity, a NaN weight or an infinite capacity never gives MANY; each falls back
        // to FEW.
        assertEquals(LoadState.FEW, LoadState.classify(false, 6, 0));
        assertEquals(LoadState.FEW, LoadState.classify(false, Double.NaN, 10));
        assertEquals(LoadState.FEW, LoadState.classify(false, 6, Double.POSITIVE_INFINITY));
    }

    @Test
    void lodKeepsItsLevelInsideTheHysteresisBands() {
        // The second argument is the squared distance, and the first is the previous LOD, with -1
        // for none. From none, 9 tiles gives 0 and 10 gives 1. At 16 tiles a LOD 1 cabinet stays 1
        // while a LOD 2 one stays 2. From 2, it takes 14 tiles to drop to 1.
        assertEquals(0, ContainerStates.chooseLod(-1, 9 * 9));
        assertEquals(1, ContainerStates.chooseLod(-1, 10 * 10));
        assertEquals(2, ContainerStates.chooseLod(0, 18 * 18));
        assertEquals(1, ContainerStates.chooseLod(1, 8 * 8));
        assertEquals(0, ContainerStates.chooseLod(1, 6 * 6));
        assertEquals(1, ContainerStates.chooseLod(1, 16 * 16));
        assertEquals(2, ContainerStates.chooseLod(1, 18 * 18));
        assertEquals(2, ContainerStates.chooseLod(2, 16 * 16));
        assertEquals(1, ContainerStates.chooseLod(2, 14 * 14));
        assertEquals(0, ContainerStates.chooseLod(2, 6 * 6));
    }

    @Test
    void arrangementIsStableAndCoversTheThreeAssortments() {
        var seen = new HashSet<Integer>();
        // The 40 tiles run along x = -y. Because Java's % keeps the sign, z ranges from -2 to 2.
        for (int x = -20; x < 20; x++) {
            int arrangement = ContainerStates.chooseArrangement(x, -x, x % 3, CABINET);
            assertTrue(arrangement >= 0 && arrangement < 3);
            // A repeated call on the same tile gives the same assortment, so a cabinet does not
            // change look from frame to frame.
            assertEquals(arrangement, ContainerStates.chooseArrangement(x, -x, x % 3, CABINET));
            seen.add(arrangement);
        }
        assertEquals(3, seen.size());
    }

    @Test
    void bindingSelectionLooksUpAgainOnlyOnANewGenerationSpriteOrLocation() {
        var keys = new ArrayList<String>();
        // The one-element array lets the test bump the generation that the selection reads through
        // its lambda.
        int[] generation = {1};
        var bind = new PackBind(null);
        // The lookup records every key asked for, so the test can count lookups and check their
        // keys.
        var selection = new BindingSelection(() -> generation[0], key -> {
            keys.add(key);
            return bind;
        });
        assertTrue(selection.prepare(CABINET, true, 3, true, 4, 5, 0));
        assertSame(bind, selection.selected(0, 0));
        // The same generation, sprite and location reuse the earlier lookup, so still only one key
        // is recorded.
        selection.prepare(CABINET, true, 3, true, 4, 5, 0);
        selection.selected(0, 0);
        assertEquals(List.of("pvcs." + CABINET + ".0.0"), keys);
        // A new generation makes the cabinet look up again, and a new sprite does too, which gives
        // 3 keys.
        generation[0]++;
        selection.prepare(CABINET, true, 3, true, 4, 5, 0);
        selection.prepare("ammo." + CABINET, true, 3, true, 4, 5, 0);
        assertEquals(3, keys.size());
        selection.selected(2, 1);
        int variant = ContainerStates.chooseArrangement(7, 5, 0, "ammo." + CABINET);
        // At tile 7,5 the next selected looks up the key built with that tile's assortment; it is
        // the fifth key recorded.
        selection.prepare("ammo." + CABINET, true, 3, true, 7, 5, 0);
        selection.selected(2, 1);
        assertEquals(ContainerStates.bindingKey("ammo." + CABINET, 2, 1, variant), keys.get(4));
        // With these arguments the keys have a single part after the sprite and no assortment
        // part.
        selection.prepare(CABINET, false, 1, false, 0, 0, 0);
        selection.selected(1, 2);
        assertEquals(List.of("pvcs." + CABINET + ".0", "pvcs." + CABINET + ".1"), keys.subList(5, 7));
        // prepare reports false when the lookup finds no bind.
        assertFalse(new BindingSelection(() -> 1, key -> null).prepare(CABINET, true, 3, true, 0, 0, 0));
    }

    @Test
    void onlyGunStoreRoomsSelectTheMappedModel() {
        var stock = Map.of(CABINET, "ammo." + CABINET);
        assertEquals("ammo." + CABINET, Merchandise.select(CABINET, "gunstore", stock));
        // gunstorestorage also selects the ammo. model, while GunStore does not: the room match is
        // case-sensitive.
        assertEquals("ammo." + CABINET, Merchandise.select(CABINET, "gunstorestorage", stock));
        assertEquals(CABINET, Merchandise.select(CABINET, "GunStore", stock));
        // A null room name, a sprite with no mapping, or an object with no square all keep the
        // original sprite.
        assertEquals(CABINET, Merchandise.select(CABINET, (String) null, stock));
        assertEquals("other", Merchandise.select("other", "gunstore", stock));
        var nowhere = new IsoObject(null, new IsoSprite(CABINET), new ItemContainer(1));
        assertEquals(CABINET, Merchandise.select(CABINET, nowhere, stock));
    }

    @Test
    void sharedUploadsChargeTheMeshUntilTheScopeRunsLong() {
        long mib = 1L << 20;
        // With no time spent, an 8 MiB upload is charged 1 MiB, and with second argument 2 MiB and
        // 3 it is charged 2 MiB. A half-MiB upload is charged in full, and 100 bytes with 4 is
        // charged 4 MiB.
        assertEquals(mib, UploadBudget.charge(8 * mib, 18_000, 1, 0));
        assertEquals(2 * mib, UploadBudget.charge(8 * mib, 2 * mib, 3, 0));
        assertEquals(mib / 2, UploadBudget.charge(mib / 2, 18_000, 1, 0));
        assertEquals(4 * mib, UploadBudget.charge(100, 18_000, 4, 0));
        // Once the elapsed time reaches SOFT_NS, the full 8 MiB is charged.
        assertEquals(8 * mib, UploadBudget.charge(8 * mib, 18_000, 1, UploadBudget.SOFT_NS));
    }

    @Test
    void boundsAreScaledRotatedAndPlaced() {
        var bind = new PackBind(null);
        bind.scale = 2f;
        bind.cos = 0f;
        bind.sin = 1f;
        var out = new float[6];
        // cos 0 and sin 1 make a quarter turn, and everything is doubled. The input's second
        // extent, 2, becomes the height 3 to 7. Its third, 0.5, spans x 10 to 11. Its first, 1,
        // spans y 18 to 20.
        ContainerStates.transformBounds(bind, new float[] {0f, 0f, 0f, 1f, 2f, 0.5f},
                10f, 20f, 3f, out);
        assertArrayEquals(new float[] {10f, 18f, 3f, 11f, 20f, 7f}, out, 1e-6f);
    }

    /**
     * Unlike Consumer, this lets the edit lambdas throw the checked exceptions of file I/O.
     */
    private interface Change {
        void apply(Path mod) throws Exception;
    }

    private void assertRefused(String reason, Change change) throws Exception {
        // Each call copies into a new temporary folder under dir, so the changes of earlier calls
        // in the same test never combine.
        var mod = Mods.copy(Files.createTempDirectory(dir, "mod"));
        change.apply(mod);
        var printed = Mods.start(mod);
        assertTrue(printed.contains("[PVCS] Native/model-pack fallback: java.lang.IllegalStateException: "
                + reason), printed);
    }
}
