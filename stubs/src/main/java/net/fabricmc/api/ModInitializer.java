// Stand-in for the Fabric loader's ModInitializer: the "main" entrypoint that a server calls once at start.
package net.fabricmc.api;

public interface ModInitializer {
    void onInitialize();
}
