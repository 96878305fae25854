// Plain stand-in for the Viewpoint renderer's visibility owner of a placed model.
package viewpoint.visibility;

public record Owner(int level, int kind) {
    public static Owner of(int level, int kind) { return new Owner(level, kind); }
}
