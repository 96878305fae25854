package pz.viewpointcontainers;

import java.util.Map;

import zombie.iso.IsoGridSquare;
import zombie.iso.IsoObject;

/** Room test: gun-store rooms select the mapped model ids. */
final class Merchandise {
    /**
     * Exact, case-sensitive room names. A null room is never a gun store.
     */
    static boolean gunStore(String room) {
        return "gunstore".equals(room) || "gunstorestorage".equals(room);
    }

    /** Exact id always keeps its ordinary model in every non-gun-store room. */
    static String select(String itemId, String room, Map<String, String> gunStock) {
        String override = gunStock.get(itemId);
        // The mapped id is used only when both the mapping and the room match.
        return override != null && gunStore(room) ? override : itemId;
    }

    /** Zombie object adapter around the pure selection rule. */
    static String select(String itemId, IsoObject object,
            Map<String, String> gunStock) {
        // Unmapped ids return before any square or room lookup.
        if (!gunStock.containsKey(itemId)) return itemId;
        IsoGridSquare square = object.getSquare();
        // An object with no square or no room gets a null room, so it keeps its ordinary model.
        String room = square == null || square.getRoom() == null ? null
                : square.getRoom().getName();
        return select(itemId, room, gunStock);
    }
}
