/*
 * Creates a text-display debug label that always turns to face the viewer (centre billboard) and
 * stays visible through blocks.
 */
package ru.ixsavio.msb3.api.entity.debug;

import net.kyori.adventure.text.Component;
import net.minestom.server.entity.EntityType;
import net.minestom.server.entity.metadata.display.AbstractDisplayMeta;
import net.minestom.server.entity.metadata.display.TextDisplayMeta;

public class DebugHologram extends DebugRendererEntity {

    public DebugHologram(String layerName, Component text) {
        super(EntityType.TEXT_DISPLAY, layerName);
        TextDisplayMeta meta = (TextDisplayMeta) getEntityMeta();
        meta.setText(text);
        meta.setBillboardRenderConstraints(AbstractDisplayMeta.BillboardConstraints.CENTER);
        meta.setSeeThrough(true);
    }
}
