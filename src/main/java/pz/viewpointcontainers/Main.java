/*
 * Entry point that only runs ContainerStates initialization.
 */
package pz.viewpointcontainers;

public final class Main {
    public static void main(String[] args) {
        ContainerStates.initialize();
    }
}
