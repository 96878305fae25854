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
    static String select(String spriteId, String room, Map<String, String> gunStock) {
        String override = gunStock.get(spriteId);
        // The mapped id is used only when both the mapping and the room match.
        return override != null && gunStore(room) ? override : spriteId;
    }

    /** Zombie object adapter around the pure selection rule. */
    static String select(String spriteId, IsoObject object,
            Map<String, String> gunStock) {
        // Unmapped ids return before any square or room lookup.
        if (!gunStock.containsKey(spriteId)) return spriteId;
        IsoGridSquare square = object.getSquare();
        // An object with no square or no room gets a null room, so it keeps its ordinary model.
        String room = square == null || square.getRoom() == null ? null
                : square.getRoom().getName();
        return select(spriteId, room, gunStock);
    }
}
