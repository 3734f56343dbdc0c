// Stand-in for Fabric Loader's EntrypointContainer (not served here): one mod's entrypoint, created on first use.
package net.fabricmc.loader.api.entrypoint;

/**
 * No getProvider here, unlike Fabric Loader.
 */
public interface EntrypointContainer<T> {
    T getEntrypoint();
}
