// Plain stand-in for the Viewpoint renderer's chunk recipe: the models placed, and those waiting.
package viewpoint.world;

import java.util.ArrayList;
import java.util.List;

import viewpoint.packs.PackBind;
import viewpoint.render.PackModel;
import viewpoint.visibility.Owner;

public class Recipe {
    /** Created on demand; the host loads and uploads these. */
    public ArrayList<PackModel> waiting;
    public final List<PackBind> placed = new ArrayList<>();

    public static void model(Recipe recipe, PackBind bind, boolean lit, float x, float y, float z,
            int level, int flags, Owner owner) {
        recipe.placed.add(bind);
    }
}
