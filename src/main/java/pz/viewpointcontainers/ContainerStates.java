/*
 * Draws pack models in place of supported container sprites, chosen by fill state, level of detail
 * and assortment. initialize checks the bundle and fills the catalog. begin and end bracket one
 * thread's recipe build; inside it, object emits models and hitBox supplies picking boxes, and
 * replaced and boxReplaced report the last result. tick runs each frame: it stores the camera and
 * walks a rotating queue of per-object watches within item, visit and time budgets, weighing
 * contents over several frames. A change of state, LOD or merchandise selection invalidates the
 * object's render chunk so it is rebuilt.
 */
package pz.viewpointcontainers;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.WeakHashMap;

import viewpoint.core.Frame;
import viewpoint.packs.ModelPacks;
import viewpoint.packs.PackBind;
import viewpoint.packs.PackLoads;
import viewpoint.render.PackModel;
import viewpoint.visibility.Edges;
import viewpoint.visibility.Owner;
import viewpoint.world.ChunkCache;
import viewpoint.world.Recipe;
import viewpoint.world.WorldMesher;

import zombie.iso.IsoGridSquare;
import zombie.iso.IsoObject;
import zombie.iso.sprite.IsoSprite;

// Replaces eligible container sprites with pack models chosen by fill state
// (empty / few / many), level of detail and assortment.
public final class ContainerStates {
  /**
   * Once the queue holds this many watches, new objects keep their ordinary sprite.
   */
  private static final int MAX_TRACKED = 4096;
  /**
   * Per tick, at most this many watches are visited and ITEMS_PER_FRAME items are weighed.
   */
  private static final int VISITS_PER_FRAME = 24;
  private static final int ITEMS_PER_FRAME = 512;

  /**
   * Half a second between finished samples of the same object; FRAME_NS caps one tick's loop at
   * half a millisecond.
   */
  private static final long POLL_NS = 500_000_000L;
  private static final long FRAME_NS = 500_000L;
  private static final Set<String> supported = new HashSet<>();
  /**
   * Overlay names are read verbatim from overlays.txt, one per line, without stripping.
   */
  private static final Set<String> overlays = new HashSet<>();
  private static final Map<String, String> ammoSprites = new HashMap<>();
  /**
   * Weak keys let a collected object's watch disappear; tick also removes entries whose chunk
   * unloads.
   */
  private static final WeakHashMap<IsoObject, Watch> watches = new WeakHashMap<>();
  private static final ArrayDeque<Watch> queue = new ArrayDeque<>();
  /**
   * Each thread has its own render flags, so separate recipe builds do not share replaced or
   * boxReplaced.
   */
  private static final ThreadLocal<Context> context = ThreadLocal.withInitial(Context::new);
  /**
   * A private Recipe field, reached by reflection, that lists models still loading.
   */
  private static Field waiting;
  private static boolean ready, authored;
  private static int arrangements = 1;
  private static float cameraX, cameraY, cameraZ;
  private static int failures;

  private static final class Context {
    Recipe recipe;
    boolean near, replaced, boxReplaced;
    long now;
  }

  /**
   * sample resumes from containerIndex and itemIndex while sampling is true; count,
   * containerCount, weight, capacity, nonempty and invalid hold its running totals. renderedBind
   * is the last bind actually emitted, and tick does not sample again before nextCheck.
   */
  private static final class Watch {
    final WeakReference<IsoObject> object;
    String sprite, selectionSprite;
    int containerIndex, itemIndex, count, containerCount;
    double weight, capacity;
    boolean sampling, nonempty, invalid;
    long nextCheck;
    int lod;
    int state = LoadState.FEW;
    PackBind renderedBind;
    final BindingSelection selection = new BindingSelection();
    Watch(IsoObject o, String s) {object = new WeakReference<>(o); sprite = s;}
  }

  public static void initialize() {
    // If the expected classes or members are absent, these lookups throw into the catch below, and
    // ready stays false.
    try {
      Class.forName("viewpoint.world.PackGather")
          .getDeclaredMethod("object", IsoObject.class, IsoSprite.class,
              float.class, float.class, float.class, int.class);
      Class.forName("viewpoint.interact.PackBoxes")
          .getDeclaredMethod("of", IsoObject.class, IsoGridSquare.class, float[].class);
      waiting = Recipe.class.getDeclaredField("waiting");
      waiting.setAccessible(true);

      // The bundle root is three directories above the code source location.
      var root = Path.of(ContainerStates.class.getProtectionDomain()
          .getCodeSource().getLocation().toURI()).getParent().getParent().getParent();
      var bundle = root.resolve("container-states");
      var properties = new Properties();
      try (var r = Files.newBufferedReader(bundle.resolve("package.properties"))) {
        properties.load(r);
      }
      authored = "pvs-authored-displays".equals(properties.getProperty("id"));
      arrangements = Integer.parseInt(properties.getProperty("pvs.arrangements", "1"));
      // Only 1 or 3 are accepted, matching the three outcomes of chooseArrangement.
      if (arrangements != 1 && arrangements != 3)
        throw new IllegalStateException("Unsupported assortment count");
      var authoredModels = new HashSet<Path>();

      if (authored) {
        for (var key : properties.stringPropertyNames()) {
          if (!key.startsWith("model.")) continue;
          // normalize followed by startsWith rejects paths such as ../x.obj that would leave the
          // bundle.
          var model = bundle.resolve(properties.getProperty(key)).normalize();
          if (!model.startsWith(bundle) || !Files.isRegularFile(model))
            throw new IllegalStateException("Missing or invalid authored model " + model);
          String material;
          try (var lines = Files.lines(model)) {
            // A model with no mtllib line makes orElseThrow throw, which disables the feature.
            material = lines
                .filter(line -> line.startsWith("mtllib "))
                .findFirst()
                .orElseThrow()
                .substring("mtllib ".length())
                .strip();
          }
          var materials = model.getParent().resolve(material).normalize();
          if (!materials.startsWith(bundle))
            throw new IllegalStateException("Material outside pack");
          if (!Files.readString(materials).lines()
              .anyMatch(line -> line.strip().equals("map_Kd display-atlas.png")))
            throw new IllegalStateException("Authored pack must use its one shared atlas");
          authoredModels.add(model);
        }
        if (authoredModels.isEmpty()) throw new IllegalStateException("No authored models");
        SharedAtlas.initialize(authoredModels);
      }
      for (var line : Files.readAllLines(bundle.resolve("catalog.txt"))) {
        var sprite = line.strip();
        if (sprite.isEmpty()) continue;
        for (int state = LoadState.EMPTY; state <= LoadState.MANY; state++) {
          if (authored) {
            for (int lod = 0; lod < 3; lod++) {
              // The empty state has one variant; every other state needs one per assortment. With
              // three assortments, state n at LOD 2 needs bind.pvcs.S.n.2, bind.pvcs.S.n.2.v1 and
              // bind.pvcs.S.n.2.v2.
              for (int variant = 0;
                  variant < (state == LoadState.EMPTY ? 1 : arrangements); variant++) {
                if (!properties.containsKey("bind."
                    + bindingKey(sprite, state, lod, variant)))
                  throw new IllegalStateException("Missing state/LOD/assortment " + sprite);
              }
            }
          } else if (!Files.isRegularFile(bundle.resolve(sprite + "/" + state + ".obj"))) {
            throw new IllegalStateException("Missing model " + sprite + "/" + state);
          }
        }
        supported.add(sprite);
      }
      // The list is space-separated; both the sprite and its ammo. twin must already be in the
      // catalog.
      for (var sprite : properties.getProperty("pvs.ammo.sprites", "").split(" ")) {
        if (sprite.isEmpty()) continue;
        if (!supported.contains(sprite) || !supported.contains("ammo." + sprite))
          throw new IllegalStateException("Incomplete ammunition theme " + sprite);
        ammoSprites.put(sprite, "ammo." + sprite);
      }
      overlays.addAll(Files.readAllLines(bundle.resolve("overlays.txt")));
      ready = !supported.isEmpty();
      System.out.println("[PVS] ProjectViewpointShelves 0.4.8 ready: "
          + supported.size() + " cabinet/display sprite IDs; authored=" + authored
          + "; assortments=" + arrangements + "; empty / few / many.");
    } catch (Exception | LinkageError error) {
      ready = false;
      error(error);
    }
  }

  /**
   * Must run before object on this thread; context.now timestamps every load request in the build.
   */
  public static void begin(Recipe recipe, boolean near) {
    var context = ContainerStates.context.get();
    context.recipe = ready ? recipe : null;
    context.near = near;
    context.replaced = false;
    context.now = System.nanoTime();
  }

  /**
   * Resetting every field makes a later object or hitBox call outside a build return false.
   */
  public static void end() {
    var context = ContainerStates.context.get();
    context.recipe = null;
    context.near = false;
    context.replaced = false;
    context.boxReplaced = false;
    context.now = 0L;
  }

  public static boolean replaced() {
    return context.get().replaced;
  }

  public static boolean boxReplaced() {
    return context.get().boxReplaced;
  }

  static boolean decorativePart(String sprite) {
    return "location_shop_generic_01_43".equals(sprite)
        || "location_shop_generic_01_44".equals(sprite);
  }

  /**
   * Needs a catalog sprite and at least one container, unless the sprite is a decorative part.
   */
  private static boolean eligible(IsoObject object, IsoSprite sprite) {
    if (object == null || sprite == null || !supported.contains(sprite.name)
        || (object.getContainerCount() == 0 && !decorativePart(sprite.name))) return false;
    // Skip snow-covered objects, attached animations and overlays not listed in overlays.txt.
    if (object.isUseSnowSprite() || object.getAttachedAnimSprite() != null
        && !object.getAttachedAnimSprite().isEmpty()) return false;
    return object.getOverlaySprite() == null
        || overlays.contains(object.getOverlaySprite().name);
  }

  /**
   * For authored packs, the LOD 0 empty key equals bindingKey with variant 0, so the probe in
   * object and BindingSelection find the same entry.
   */
  private static String key(String sprite, int state, int lod) {
    return "pvcs." + sprite + "." + state + (authored ? "." + lod : "");
  }

  /**
   * For sprite S, state n, LOD 2: variant 1 gives pvcs.S.n.2.v1, and variant 0 gives pvcs.S.n.2.
   */
  static String bindingKey(String sprite, int state, int lod, int variant) {
    return "pvcs." + sprite + "." + state + "." + lod
        + (state == LoadState.EMPTY || variant == 0 ? "" : ".v" + variant);
  }

  /**
   * Mixes the coordinates and the sprite's hashCode into a 64-bit hash, then applies further shift
   * and multiply rounds, so a given square and sprite always get the same assortment while
   * neighbours differ. floorMod keeps the result in 0..2 even when the hash is negative.
   */
  static int chooseArrangement(int x, int y, int z, String sprite) {
    long hash = 0xcbf29ce484222325L;
    hash = (hash ^ x) * 1099511628211L;
    hash = (hash ^ y) * 1099511628211L;
    hash = (hash ^ z) * 1099511628211L;
    hash = (hash ^ sprite.hashCode()) * 1099511628211L;
    hash = (hash ^ (hash >>> 33)) * 0xff51afd7ed558ccdL;
    hash = (hash ^ (hash >>> 33)) * 0xc4ceb9fe1a85ec53L;
    return (int) Math.floorMod(hash ^ (hash >>> 33), 3L);
  }

  /**
   * Merchandise.select may name a different sprite from the drawn one. A change after the first
   * selection drops the rendered bind and rebuilds the chunk; an object without a square is
   * unlocated and so gets variant 0.
   */
  private static boolean prepareSelection(Watch watch, IsoObject object, String sprite) {
    var square = object.getSquare();
    var selection = Merchandise.select(sprite, object, ammoSprites);
    if (!selection.equals(watch.selectionSprite)) {
      var hadSelection = watch.selectionSprite != null;
      watch.selectionSprite = selection;
      watch.renderedBind = null;
      if (hadSelection) invalidate(object);
    }
    return watch.selection.prepare(selection, authored, arrangements, square != null,
        square == null ? 0 : square.getX(), square == null ? 0 : square.getY(),
        square == null ? 0 : square.getZ());
  }

  /**
   * Distances are squared tiles. With no LOD or LOD 0, beyond 9 tiles gives 1 and beyond 17 gives
   * 2. LOD 1 returns to 0 only under 7 tiles; LOD 2 returns to 1 only under 15. At 8 tiles, a new
   * object gets 0, one at LOD 1 stays at 1, and one at LOD 2 moves to 1.
   */
  static int chooseLod(int previous, double distanceSquared) {
    // Hysteresis prevents rapid near/middle/far model swapping at thresholds.
    if (previous < 0)
      return distanceSquared > 17.0 * 17.0 ? 2 : distanceSquared > 9.0 * 9.0 ? 1 : 0;
    if (previous == 0)
      return distanceSquared > 17.0 * 17.0 ? 2 : distanceSquared > 9.0 * 9.0 ? 1 : 0;
    if (previous == 1)
      return distanceSquared < 7.0 * 7.0 ? 0 : distanceSquared > 17.0 * 17.0 ? 2 : 1;
    return distanceSquared < 7.0 * 7.0 ? 0 : distanceSquared < 15.0 * 15.0 ? 1 : 2;
  }

  /**
   * Non-authored packs have one model per state, so their LOD stays 0.
   */
  private static int lodFor(Watch watch, IsoObject object) {
    var square = object.getSquare();
    if (!authored || square == null) return 0;
    double dx = square.getX() + 0.5 - cameraX;
    double dy = square.getY() + 0.5 - cameraY;
    double dz = (square.getZ() - cameraZ) * 2.4494896;
    return chooseLod(watch.lod, dx * dx + dy * dy + dz * dz);
  }

  public static boolean object(IsoObject object, IsoSprite sprite,
      float vox, float voy, float voz, int worldZ) {
    var context = ContainerStates.context.get();
    context.replaced = false;
    if (!ready || context.recipe == null || !context.near
        || !eligible(object, sprite)) return false;
    try {
      var watch = watches.get(object);
      if (watch == null) {
        // The queue size sets the limit on tracking.
        if (queue.size() >= MAX_TRACKED) return false;
        if (ModelPacks.bind(key(sprite.name, LoadState.EMPTY, 0)) == null) return false;
        watch = new Watch(object, sprite.name);
        watches.put(object, watch);
        queue.addLast(watch);
        // Until the first sample completes, pick the initial state from a quick emptiness check.
        boolean empty = true;
        for (int i = 0; i < object.getContainerCount(); i++) {
          var container = object.getContainerByIndex(i);
          if (container != null && !container.isEmpty()) {
            empty = false;
            break;
          }
        }
        // Unchecked contents stay in middle uniformly.
        watch.state = empty ? LoadState.EMPTY : LoadState.FEW;
        watch.lod = -1;
      } else if (!sprite.name.equals(watch.sprite)) {
        // A new sprite for the same object throws away any partial sample and asks for an
        // immediate one.
        watch.sprite = sprite.name;
        watch.sampling = false;
        watch.nextCheck = 0L;
        watch.renderedBind = null;
      }

      // The LOD is also computed here, so the first render uses the right band before tick has
      // seen the object.
      watch.lod = lodFor(watch, object);
      if (!prepareSelection(watch, object, sprite.name)) return false;
      var bind = watch.selection.selected(watch.state, watch.lod);
      if (bind == null) return false;
      // When PackLoads.want rejects the model, it joins the recipe's waiting list. The previously
      // emitted bind is reused only if its model reports state 3; otherwise the plain sprite
      // draws.
      if (!PackLoads.want(bind.model, context.now)) {
        waitFor(context.recipe, bind.model);
        if (watch.renderedBind == null || watch.renderedBind.model.state() != 3)
          return false;
        bind = watch.renderedBind;
      }
      Recipe.model(context.recipe, bind, true, vox, voy, voz, worldZ, 0,
          Owner.of(worldZ, Edges.ownerKind(sprite)));
      watch.renderedBind = bind;
      context.replaced = true;
      return true;
    } catch (Exception | LinkageError error) {
      error(error);
      return false;
    }
  }

  @SuppressWarnings("unchecked")
  private static void waitFor(Recipe recipe, PackModel model)
      throws IllegalAccessException {
    if (model.state() == 4) return;
    // The list is created on first use, and each model is added once per recipe.
    var models = (ArrayList<PackModel>) waiting.get(recipe);
    if (models == null) waiting.set(recipe, models = new ArrayList<>());
    if (!models.contains(model)) models.add(model);
  }

  /**
   * Sampling can span several ticks. The first call snapshots counts and capacity, and later calls
   * resume at containerIndex/itemIndex. Returns the items visited so the caller can charge its
   * budget.
   */
  private static int sample(Watch watch, IsoObject object, int budget, long now) {
    int visited = 0;
    if (!watch.sampling) {
      // The first call takes a snapshot of container count, total capacity and item count before
      // anything is weighed.
      watch.containerCount = object.getContainerCount();
      watch.capacity = 0.0;
      watch.nonempty = watch.invalid = false;
      watch.weight = 0.0;
      watch.containerIndex = watch.itemIndex = watch.count = 0;
      for (int i = 0; i < watch.containerCount; i++) {
        var container = object.getContainerByIndex(i);
        if (container == null) continue;
        int capacity = container.getCapacity();
        // A non-positive capacity marks the sample invalid; classify then receives capacity 0.
        if (capacity <= 0) watch.invalid = true;
        else watch.capacity += capacity;
        int count = container.getItems().size();
        watch.count += count;
        watch.nonempty |= count != 0;
      }
      watch.sampling = true;
    }
    // If containers were added or removed mid-sample, sampling restarts; nextCheck 0 lets the next
    // tick begin again.
    if (object.getContainerCount() != watch.containerCount) {
      watch.sampling = false;
      watch.nextCheck = 0L;
      return visited;
    }
    while (watch.containerIndex < watch.containerCount && visited < budget) {
      var container = object.getContainerByIndex(watch.containerIndex);
      if (container == null) {
        watch.containerIndex++;
        watch.itemIndex = 0;
        continue;
      }
      var items = container.getItems();
      if (watch.itemIndex >= items.size()) {
        watch.containerIndex++;
        watch.itemIndex = 0;
        continue;
      }
      // Null items still count against the budget.
      var item = items.get(watch.itemIndex++);
      visited++;
      if (item == null) continue;
      float weight = item.getUnequippedWeight();
      if (!Float.isFinite(weight) || weight < 0f) watch.invalid = true;
      else watch.weight += weight;
      // Stop sampling early once the weight exceeds half the capacity.
      if (!watch.invalid && watch.weight > watch.capacity * 0.5) {
        // Jumping to the end skips the remaining items but still runs the recount below. For
        // example, capacity 40 with item weights 10, 8 and 5 stops after the third, since 23 > 20.
        watch.containerIndex = watch.containerCount;
        break;
      }
    }
    // The sample is not finished, so the next tick resumes it here.
    if (watch.containerIndex != watch.containerCount) return visited;
    int count = 0;
    for (int i = 0; i < watch.containerCount; i++) {
      var container = object.getContainerByIndex(i);
      if (container != null) count += container.getItems().size();
    }
    // If items were added or removed since the snapshot, the weight is unreliable and sampling
    // restarts.
    if (count != watch.count) {
      watch.sampling = false;
      watch.nextCheck = 0L;
      return visited;
    }
    int next = LoadState.classify(!watch.nonempty, watch.weight,
        watch.invalid ? 0.0 : watch.capacity);
    // Only a change of state rebuilds the chunk.
    if (next != watch.state) {
      watch.state = next;
      invalidate(object);
    }
    watch.sampling = false;
    watch.nextCheck = now + POLL_NS;
    return visited;
  }

  private static void invalidate(IsoObject object) {
    var square = object.getSquare();
    if (square != null && square.getChunk() != null && square.getChunk().loaded)
      square.invalidateRenderChunkLevel(0x100L);
  }

  /**
   * The camera is stored even when nothing is tracked, so lodFor uses the current position.
   */
  public static void tick(Frame frame) {
    cameraX = frame.camX;
    cameraY = frame.camY;
    cameraZ = frame.camZ;
    if (!ready || queue.isEmpty()) return;
    long start = System.nanoTime();
    // visits never exceeds the queue size, so no watch is handled twice in one tick.
    int budget = ITEMS_PER_FRAME, visits = Math.min(queue.size(), VISITS_PER_FRAME);
    try {
      while (visits-- > 0 && budget > 0 && System.nanoTime() - start < FRAME_NS) {
        var watch = queue.removeFirst();
        var object = watch.object.get();
        if (object == null) continue;
        var square = object.getSquare();
        // An object that is off a square, in an unloaded chunk or has a negative index is dropped
        // from both the map and the queue.
        if (square == null || square.getChunk() == null || !square.getChunk().loaded
            || object.getObjectIndex() < 0) {
          watches.remove(object);
          continue;
        }
        queue.addLast(watch);
        float dx = square.getX() - frame.camX, dy = square.getY() - frame.camY;
        // Objects more than 80 tiles away, or more than 2 levels from the camera, keep their place
        // in the queue but are not updated.
        if (dx * dx + dy * dy > 80f * 80f || Math.abs(square.getZ() - frame.camZ) > 2f) continue;
        var sprite = object.getSprite();
        // An ineligible object loses its rendered bind, so hitBox stops using the model's box.
        if (!eligible(object, sprite)) {
          watch.renderedBind = null;
          continue;
        }
        if (!prepareSelection(watch, object, sprite.name)) continue;
        int lod = lodFor(watch, object);
        if (lod != watch.lod) {
          watch.lod = lod;
          invalidate(object);
        }
        var now = System.nanoTime();
        if (now < watch.nextCheck) continue;
        // Each call weighs at most 64 items, and the items actually visited come out of the frame
        // budget.
        budget -= sample(watch, object, Math.min(64, budget), now);
      }
    } catch (Exception | LinkageError error) {
      error(error);
    }
  }

  /**
   * Writes the box of the model last drawn for the object as min x, y, z then max x, y, z, so
   * picking matches what is drawn. When it returns false, out is left untouched.
   */
  public static boolean hitBox(IsoObject object, IsoGridSquare square, float[] out) {
    var context = ContainerStates.context.get();
    context.boxReplaced = false;
    if (!ready || square == null || !ChunkCache.packsOn(square)
        || !eligible(object, object == null ? null : object.getSprite())) return false;
    var watch = watches.get(object);
    if (watch == null || watch.renderedBind == null || !watch.sprite.equals(object.getSprite().name))
      return false;
    if (!prepareSelection(watch, object, watch.sprite)) return false;
    var bind = watch.renderedBind;
    // A changed selection drops the rendered bind, so no model stands for it yet.
    if (bind == null) return false;
    var bounds = bind.model.bounds();
    if (bounds == null) return false;
    // The origin is the square's centre plus the bind offset; the height adds the scaled level,
    // WorldMesher.rise and bind.z.
    transformBounds(bind, bounds, square.getX() + 0.5f + bind.x,
        square.getY() + 0.5f + bind.y,
        square.getZ() * 2.4494896f
            + WorldMesher.rise(object) + bind.z, out);
    context.boxReplaced = true;
    return true;
  }

  /**
   * context.remove affects only the calling thread.
   */
  public static void clear() {
    watches.clear();
    queue.clear();
    context.remove();
  }

  /**
   * bounds holds the minimums at 0..2 and the maximums at 3..5, and each of the 8 corners uses its
   * three bits to pick min or max per axis. Model axis 1 becomes height. The two ground axes are
   * scaled, rotated by bind.cos and bind.sin, and subtracted from the origin.
   */
  static void transformBounds(PackBind bind, float[] bounds, float ox, float oy,
      float oz, float[] out) {
    for (int i = 0; i < 3; i++) {
      out[i] = Float.MAX_VALUE;
      out[i + 3] = -Float.MAX_VALUE;
    }
    for (int corner = 0; corner < 8; corner++) {
      float px = bounds[(corner & 1) * 3] * bind.scale;
      float pz = bounds[1 + ((corner >> 1) & 1) * 3] * bind.scale;
      float py = bounds[2 + ((corner >> 2) & 1) * 3] * bind.scale;
      float rx = px * bind.cos - py * bind.sin;
      float ry = px * bind.sin + py * bind.cos;
      float x = ox - rx;
      float y = oy - ry;
      float z = oz + pz;
      out[0] = Math.min(out[0], x);
      out[3] = Math.max(out[3], x);
      out[1] = Math.min(out[1], y);
      out[4] = Math.max(out[4], y);
      out[2] = Math.min(out[2], z);
      out[5] = Math.max(out[5], z);
    }
  }

  /**
   * The counter keeps rising past five, so later errors are silent.
   */
  private static void error(Throwable error) {
    if (++failures <= 5) System.out.println("[PVCS] Native/model-pack fallback: " + error);
  }
}
