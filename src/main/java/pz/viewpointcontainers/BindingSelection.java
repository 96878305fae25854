/*
 * Caches the pack binds that one rendered object uses. prepare records the selection sprite, the
 * pack mode, the assortment count and the square, and looks up the empty-state bind. selected then
 * returns the bind for a fill state and LOD, and redoes the lookup only when one of those two
 * changes. prepare must run first: selected returns null until prepare has found an empty bind. A
 * new value from the generation supplier repeats every lookup, and a change of square picks the
 * assortment variant again.
 */
package pz.viewpointcontainers;

import java.util.function.Function;
import java.util.function.IntSupplier;

import viewpoint.packs.ModelPacks;
import viewpoint.packs.PackBind;

final class BindingSelection {
  private static final IntSupplier NATIVE_GENERATION = ModelPacks::generation;
  private static final Function<String, PackBind> NATIVE_BIND = ModelPacks::bind;

  private final IntSupplier generation;
  private final Function<String, PackBind> lookup;
  private String sprite;
  private int x, y, z, arrangements, epoch;
  /**
   * Starting state and lod at -1 matches no real request, so the next selected call always
   * performs a lookup.
   */
  private int variant = 0, state = -1, lod = -1;
  private boolean authored, located, initialized;
  private PackBind empty;
  private PackBind selected;

  BindingSelection() {
    this(NATIVE_GENERATION, NATIVE_BIND);
  }

  BindingSelection(IntSupplier generation, Function<String, PackBind> lookup) {
    this.generation = generation;
    this.lookup = lookup;
  }

  boolean prepare(String sprite, boolean authored, int arrangements,
                  boolean located, int x, int y, int z) {
    var currentEpoch = generation.getAsInt();
    var identity = !initialized || !sprite.equals(this.sprite)
        || this.authored != authored || this.arrangements != arrangements;
    // A new identity also counts as a move, so the variant is recomputed whenever the sprite or
    // the pack settings change.
    var relocated = identity
        || this.located != located || this.x != x || this.y != y || this.z != z;
    if (identity || currentEpoch != epoch) {
      this.sprite = sprite;
      this.authored = authored;
      this.arrangements = arrangements;
      epoch = currentEpoch;
      empty = lookup.apply(key(LoadState.EMPTY, 0, 0));
      selected = null;
      lod = state = -1;
    }
    if (relocated) {
      this.located = located;
      this.x = x;
      this.y = y;
      this.z = z;
      variant = authored && arrangements > 1 && located
          ? ContainerStates.chooseArrangement(x, y, z, sprite) : 0;
      selected = null;
      lod = state = -1;
    }
    initialized = true;
    return empty != null;
  }

  PackBind selected(int state, int lod) {
    if (empty == null) return null;
    if (this.state != state || this.lod != lod) {
      this.state = state;
      this.lod = lod;
      selected = state == LoadState.EMPTY && lod == 0
          ? empty : lookup.apply(key(state, lod, variant));
    }
    return selected;
  }

  /**
   * Non-authored keys ignore LOD and variant, so every LOD of state n for sprite S shares the one
   * key pvcs.S.n.
   */
  private String key(int state, int lod, int variant) {
    return authored
        ? ContainerStates.bindingKey(sprite, state, lod, variant)
        : "pvcs." + sprite + "." + state;
  }
}
