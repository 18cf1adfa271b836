/*
 * Contract for clickable NPCs: supportedClickType filters click kinds, accepting all by default,
 * and onClickByPlayer handles the click.
 */
package ru.ixsavio.msb3.api.entity;

import net.minestom.server.entity.Player;

import ru.ixsavio.msb3.api.event.NPCClickEvent;

public interface NPC {

    default boolean supportedClickType(NPCClickEvent.ClickType clickType) {
        return true;
    }

    void onClickByPlayer(Player player, NPCClickEvent.ClickType clickType);
}
