/*
 * Binds static advice classes to methods of the Viewpoint render, pack loading, world gather,
 * chunk cache and hit box classes, and forwards each call to UploadBudget, SharedAtlas or
 * ContainerStates. Enter advice marked skipOn = true skips the original method when it returns
 * true. The matching exit advice then writes through its writable return parameter, so a skipped
 * call can still report success. UploadScope brackets each upload so UploadBudget only adjusts
 * byte counts inside it. The pack load, atlas put and atlas free hooks work together so owned
 * packs share one atlas allocation and one set of pixel levels.
 */
package pz.viewpointcontainers;

import java.io.File;

import me.zed_0xff.zombie_buddy.Patch;

import viewpoint.core.Frame;
import viewpoint.render.PackData;
import viewpoint.render.PackModel;
import viewpoint.world.Recipe;

import zombie.iso.IsoCell;
import zombie.iso.IsoGridSquare;
import zombie.iso.IsoObject;
import zombie.iso.sprite.IsoSprite;

/**
 * Advice hooks into Viewpoint's upload, atlas, pack loading, gather,
 * chunk cache and hit box code.
 */
public final class Hooks {
    /**
     * Opens and closes the per-thread accounting window around each pack upload.
     */
    @Patch(className = "viewpoint.render.PackModels",
            methodName = "upload",
            strictMatch = true)
    public static final class UploadScope {
        @Patch.OnEnter
        public static void enter() { UploadBudget.begin(); }

        /**
         * Runs even when the upload throws, so the thread's accounting does not stay active after
         * a failed upload.
         */
        @Patch.OnExit(onThrowable = Throwable.class)
        public static void exit() { UploadBudget.end(); }
    }

    @Patch(className = "viewpoint.render.PackData",
            methodName = "bytes",
            strictMatch = true)
    public static final class UploadBytes {
        @Patch.OnExit
        public static void exit(@Patch.This PackData data,
                @Patch.Return(readOnly = false) long value) {
            // Replaces the byte count the data reports; outside an active upload of the shared
            // pixels, bytes returns it unchanged.
            value = UploadBudget.bytes(data, value);
        }
    }

    @Patch(className = "viewpoint.render.PackArt",
            methodName = "put",
            strictMatch = true)
    public static final class AtlasPut {
        /**
         * Returns true when the model was given the captured allocation, which skips the original
         * put.
         */
        @Patch.OnEnter(skipOn = true)
        public static boolean enter(@Patch.Argument(0) PackModel model,
                @Patch.Argument(1) PackData data,
                @Patch.Argument(2) long itemId) {
            return SharedAtlas.reuse(model, data);
        }

        @Patch.OnExit
        public static void exit(@Patch.Argument(0) PackModel model,
                @Patch.Return(readOnly = false) boolean upload) {
            // A skipped put still reports an upload, because the model's fields now point at the
            // resident atlas space.
            if (SharedAtlas.reused()) upload = true;
            SharedAtlas.uploaded(model, upload);
        }
    }

    @Patch(className = "viewpoint.render.PackArt",
            methodName = "free",
            strictMatch = true)
    public static final class AtlasFree {
        /**
         * Skips the original free while other models still share the allocation.
         */
        @Patch.OnEnter(skipOn = true)
        public static boolean enter(@Patch.Argument(0) PackModel model) {
            return SharedAtlas.deferFree(model);
        }
    }

    @Patch(className = "viewpoint.packs.PackLoads",
            methodName = "load",
            strictMatch = true)
    public static final class DecodedAtlas {
        /**
         * Skips the original load when the mesh was parsed against cached pixels; the exit advice
         * then returns that data.
         */
        @Patch.OnEnter(skipOn = true)
        public static boolean enter(@Patch.Argument(0) File packFile) {
            return SharedAtlas.loadWithCachedAtlas(packFile);
        }

        @Patch.OnExit
        public static void exit(@Patch.Argument(0) File packFile,
                @Patch.Return(readOnly = false) PackData data) {
            // Replaces the result with the fast-path data, or with a copy sharing the first
            // captured pixels.
            data = SharedAtlas.loaded(packFile, data);
        }
    }

    /**
     * Begin and End bracket one gather pass, so object calls between them see the recipe and near
     * flag.
     */
    @Patch(className = "viewpoint.world.PackGather",
            methodName = "begin",
            strictMatch = true)
    public static final class Begin {
        @Patch.OnEnter
        public static void enter(@Patch.Argument(0) Recipe recipe,
                @Patch.Argument(1) boolean near) {
            ContainerStates.begin(recipe, near);
        }
    }

    @Patch(className = "viewpoint.world.PackGather",
            methodName = "end",
            strictMatch = true)
    public static final class End {
        @Patch.OnExit
        public static void exit() { ContainerStates.end(); }
    }

    @Patch(className = "viewpoint.world.PackGather",
            methodName = "object",
            strictMatch = true)
    public static final class ObjectModel {
        /**
         * Returning true skips the original per-object gather.
         */
        @Patch.OnEnter(skipOn = true)
        public static boolean enter(@Patch.Argument(0) IsoObject object,
                @Patch.Argument(1) IsoSprite sprite,
                @Patch.Argument(2) float vox,
                @Patch.Argument(3) float voy,
                @Patch.Argument(4) float voz,
                @Patch.Argument(5) int worldZ) {
            return ContainerStates.object(object, sprite, vox, voy, voz, worldZ);
        }

        @Patch.OnExit
        public static void exit(@Patch.Return(readOnly = false) boolean result) {
            // A skipped gather cannot report its own result, so it is forced true whenever
            // ContainerStates.replaced() is set.
            if (ContainerStates.replaced()) result = true;
        }
    }

    @Patch(className = "viewpoint.world.ChunkCache",
            methodName = "update",
            strictMatch = true)
    public static final class Update {
        @Patch.OnEnter
        public static void enter(@Patch.Argument(0) Frame frame,
                @Patch.Argument(1) IsoCell cell,
                @Patch.Argument(2) int monthHour) {
            ContainerStates.tick(frame);
        }
    }

    @Patch(className = "viewpoint.world.ChunkCache",
            methodName = "clear",
            strictMatch = true)
    public static final class Clear {
        /**
         * Forwards only after the original clear has completed.
         */
        @Patch.OnExit
        public static void exit() { ContainerStates.clear(); }
    }

    @Patch(className = "viewpoint.interact.PackBoxes",
            methodName = "of",
            strictMatch = true)
    public static final class HitBox {
        /**
         * Returning true skips the original box computation.
         */
        @Patch.OnEnter(skipOn = true)
        public static boolean enter(@Patch.Argument(0) IsoObject object,
                @Patch.Argument(1) IsoGridSquare square,
                @Patch.Argument(2) float[] output) {
            return ContainerStates.hitBox(object, square, output);
        }

        @Patch.OnExit
        public static void exit(@Patch.Return(readOnly = false) boolean result) {
            // Mirrors the object hook: it forces true when ContainerStates.boxReplaced() is set.
            if (ContainerStates.boxReplaced()) result = true;
        }
    }
}
