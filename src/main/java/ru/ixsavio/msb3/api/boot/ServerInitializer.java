/*
 * Lifecycle callbacks that ServerBootstrap invokes during startup. Only onDefaultModulesLoaded
 * must be implemented; the other callbacks do nothing by default.
 */
package ru.ixsavio.msb3.api.boot;

import team.unnamed.creative.ResourcePack;

public abstract class ServerInitializer {

    public void onLoad() {}

    public abstract void onDefaultModulesLoaded();

    public void onInitializeResources(ResourcePack resourcePack) {}

    public void onResourcePackCompiled(ResourcePack resourcePack) {}

    public void onServerStarted() {}

}
