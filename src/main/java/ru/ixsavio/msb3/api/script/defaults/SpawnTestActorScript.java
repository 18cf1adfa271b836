/*
 * Spawns a custom-named skeleton in the calling player's instance at the player's position, with a
 * patrol over a fixed four-point path set as its current action.
 */
package ru.ixsavio.msb3.api.script.defaults;

import java.util.List;

import net.kyori.adventure.text.Component;
import net.minestom.server.coordinate.Vec;
import net.minestom.server.entity.EntityType;

import ru.ixsavio.msb3.api.ai.action.PatrolAction;
import ru.ixsavio.msb3.api.entity.EntityAI;
import ru.ixsavio.msb3.api.player.MsbPlayer;
import ru.ixsavio.msb3.api.script.InstantScript;
import ru.ixsavio.msb3.api.util.Params;

public class SpawnTestActorScript extends InstantScript {

    public SpawnTestActorScript() {
        super("test_actor");
    }

    @Override
    public void start(MsbPlayer player, Params params) {
        var instance = player.getInstance();
        var pos = player.getPosition();

        var entity = new EntityAI(EntityType.SKELETON);
        entity.setCustomName(Component.text("Test actor"));
        entity.setCustomNameVisible(true);

        // The path points are absolute world coordinates, not offsets from the spawn position.
        var action = new PatrolAction();
        action.setPath(List.of(
                new Vec(10.22, 46, -6.13),
                new Vec(12.99, 46, -22.02),
                new Vec(11.82, 46, -39.27),
                new Vec(47.15, 47, -39.14)
        ));

        // The action is set before setInstance, so the entity joins the instance already holding
        // it.
        entity.getAi().getActor().setCurrentAction(action);
        entity.setInstance(instance, pos);
    }
}
