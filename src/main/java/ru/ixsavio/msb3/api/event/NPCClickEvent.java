/*
 * A custom event fired when a player interacts with or attacks an entity implementing NPC. init
 * registers two global listeners that turn Minestom's interact and attack events into this event,
 * skipping click types the NPC does not support. The event is dispatched first, and then the NPC's
 * own onClickByPlayer handler runs. Clicks are reported only after init is called, and each call
 * adds another pair of listeners.
 */
package ru.ixsavio.msb3.api.event;

import java.util.Objects;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import net.minestom.server.MinecraftServer;
import net.minestom.server.entity.Entity;
import net.minestom.server.entity.Player;
import net.minestom.server.entity.PlayerHand;
import net.minestom.server.event.entity.EntityAttackEvent;
import net.minestom.server.event.player.PlayerEntityInteractEvent;
import net.minestom.server.event.trait.EntityEvent;
import net.minestom.server.event.trait.InstanceEvent;
import net.minestom.server.instance.Instance;

import org.jetbrains.annotations.NotNull;

import ru.ixsavio.msb3.api.entity.NPC;

@RequiredArgsConstructor
public class NPCClickEvent implements EntityEvent, InstanceEvent {

    @Getter
    private final Player player;
    private final NPC npcEntity;
    @Getter
    private final ClickType clickType;

    @Override
    public @NotNull Entity getEntity() {
        // The NPC is cast to Entity, so the event's entity is the clicked NPC itself.
        return (Entity) npcEntity;
    }

    @Override
    public @NotNull Instance getInstance() {
        // The instance comes from the player, not the NPC, and requireNonNull throws if the player
        // has no instance.
        return Objects.requireNonNull(player.getInstance());
    }

    public static void init() {
        MinecraftServer.getGlobalEventHandler().addListener(PlayerEntityInteractEvent.class, event -> {
            // Interact events arrive for each hand, and only the main hand is handled so a single
            // click is reported once.
            if (event.getHand() != PlayerHand.MAIN) return;

            var target = event.getTarget();
            if (target instanceof NPC npc) {
                if (!npc.supportedClickType(ClickType.INTERACT)) return;
                // The event is not cancellable, so the NPC handler on the next line runs
                // regardless of what listeners do.
                MinecraftServer.getGlobalEventHandler().call(new NPCClickEvent(event.getPlayer(), npc, ClickType.INTERACT));
                npc.onClickByPlayer(event.getPlayer(), ClickType.INTERACT);
            }
        }).addListener(EntityAttackEvent.class, event -> {
            var target = event.getTarget();
            if (target instanceof NPC npc) {
                var attacker = event.getEntity();
                // Only attacks by players are reported, and attacks by other entities are ignored.
                if (attacker instanceof Player player) {
                    if (!npc.supportedClickType(ClickType.ATTACK)) return;
                    MinecraftServer.getGlobalEventHandler().call(new NPCClickEvent(player, npc, ClickType.ATTACK));
                    npc.onClickByPlayer(player, ClickType.ATTACK);
                }
            }
        });
    }

    public enum ClickType {
        ATTACK,
        INTERACT
    }
}
