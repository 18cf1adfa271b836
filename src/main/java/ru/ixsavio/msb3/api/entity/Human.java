/*
 * Shows a player-shaped NPC that takes its look from a skin and shows its name as a floating text
 * label. Each viewer first gets a player-info packet carrying the skin under a generated username,
 * then the spawn, then that username added to a team. The teams are shared per colour and hide the
 * vanilla name tag. The name is drawn by a separate text display entity two blocks up. That entity
 * is created lazily once the NPC is in an instance, follows every teleport and position refresh,
 * copies the viewable rule and is removed along with the NPC.
 */
package ru.ixsavio.msb3.api.entity;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

import lombok.Getter;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.minestom.server.MinecraftServer;
import net.minestom.server.coordinate.Point;
import net.minestom.server.coordinate.Pos;
import net.minestom.server.coordinate.Vec;
import net.minestom.server.entity.Entity;
import net.minestom.server.entity.EntityType;
import net.minestom.server.entity.GameMode;
import net.minestom.server.entity.Player;
import net.minestom.server.entity.PlayerSkin;
import net.minestom.server.entity.attribute.Attribute;
import net.minestom.server.entity.metadata.display.AbstractDisplayMeta;
import net.minestom.server.entity.metadata.display.TextDisplayMeta;
import net.minestom.server.instance.Instance;
import net.minestom.server.network.packet.server.play.PlayerInfoRemovePacket;
import net.minestom.server.network.packet.server.play.PlayerInfoUpdatePacket;
import net.minestom.server.network.packet.server.play.TeamsPacket;
import net.minestom.server.scoreboard.Team;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Human extends EntityAI {
    /**
     * Shared counter that gives each NPC a distinct username: Human_1, Human_2 and so on.
     */
    private static final AtomicInteger freeId = new AtomicInteger(0);
    /**
     * One team per colour, keyed by hex string and shared by every NPC of that colour.
     */
    private static final Map<String, Team> npcTeams = new ConcurrentHashMap<>();
    /**
     * The label sits two blocks above the feet; an NPC at (10, 64, 5) gets its label at (10, 66,
     * 5).
     */
    private static final Point displayNamePositionOffset = new Vec(0d, 2d, 0d);

    @Getter
    private Component name;
    private final String username;
    @Getter
    private final PlayerSkin skin;
    private final NamedTextColor teamColor;
    /**
     * Built once in the constructor, so it keeps the name given at creation even after setName.
     */
    private final PlayerInfoUpdatePacket createPacket;
    private final PlayerInfoRemovePacket removePacket;
    private final Team team;

    private Entity displayNameEntity;
    /**
     * Kept so that a label created later picks up a rule set before it existed.
     */
    private Predicate<Player> lastViewableRule;

    public Human(@NotNull String name, PlayerSkin skin) {
        this(Component.text(name, NamedTextColor.YELLOW), skin);
    }

    public Human(@NotNull Component name, PlayerSkin skin) {
        this(name, skin, NamedTextColor.YELLOW);
    }

    public Human(@NotNull Component name, PlayerSkin skin, @NotNull NamedTextColor teamColor) {
        super(EntityType.PLAYER);
        this.name = name;
        // The username must be set before getCreatePacket runs, because the packet entry embeds
        // it.
        this.username = "Human_" + freeId.incrementAndGet();
        this.skin = skin;
        this.teamColor = teamColor;
        this.createPacket = getCreatePacket();
        this.removePacket = new PlayerInfoRemovePacket(getUuid());
        // teamColor is assigned above because pickTeam reads it.
        this.team = pickTeam();

        // The vanilla custom name stays hidden; the text display entity shows the name.
        getEntityMeta().setCustomNameVisible(false);
        setBoundingBox(0.6, 1.8, 0.6);
        getAttribute(Attribute.MOVEMENT_SPEED).setBaseValue(0.2f);
    }

    private PlayerInfoUpdatePacket getCreatePacket() {
        var properties = List.of(new PlayerInfoUpdatePacket.Property("textures", skin.textures(), skin.signature()));
        return new PlayerInfoUpdatePacket(PlayerInfoUpdatePacket.Action.ADD_PLAYER, new PlayerInfoUpdatePacket.Entry(
                getUuid(),
                username,
                properties,
                false,
                0,
                GameMode.CREATIVE,
                name,
                null,
                0
        ));
    }

    @Override
    public CompletableFuture<Void> setInstance(@NotNull Instance instance, @NotNull Pos spawnPosition) {
        // The label is created only after the NPC has joined the instance, since
        // getDisplayNameEntity places it in this entity's instance.
        return super.setInstance(instance, spawnPosition).thenRun(this::getDisplayNameEntity);
    }

    @Override
    public @NotNull CompletableFuture<Void> teleport(@NotNull Pos position, @NotNull Vec velocity, long @Nullable [] chunks, int flags, boolean shouldConfirm) {
        return super.teleport(position, velocity, chunks, flags, shouldConfirm)
                .thenRun(() -> getDisplayNameEntity().teleport(position.add(displayNamePositionOffset), chunks, flags, shouldConfirm));
    }

    @Override
    public void refreshPosition(@NotNull Pos newPosition, boolean ignoreView, boolean sendPackets) {
        super.refreshPosition(newPosition, ignoreView, sendPackets);
        getDisplayNameEntity().refreshPosition(newPosition.add(displayNamePositionOffset), ignoreView, sendPackets);
    }

    @Override
    protected void remove(boolean permanent) {
        super.remove(permanent);
        if (displayNameEntity != null) {
            displayNameEntity.remove();
        }
    }

    @Override
    public void updateNewViewer(@NotNull Player player) {
        // The info packet goes out before the spawn so the client already knows the profile and
        // skin for this UUID when the player entity appears.
        player.sendPacket(createPacket);
        super.updateNewViewer(player);

        // Adding the username to the colour team applies the hidden name tag and the team colour
        // for this viewer.
        player.sendPacket(new TeamsPacket(
                team.getTeamName(),
                new TeamsPacket.AddEntitiesToTeamAction(List.of(username))
        ));
    }

    @Override
    public void updateOldViewer(@NotNull Player player) {
        // Removes the profile entry from the viewer along with the entity.
        player.sendPacket(removePacket);
        super.updateOldViewer(player);
    }

    @Override
    public void updateViewableRule() {
        super.updateViewableRule();
        if (displayNameEntity != null) {
            displayNameEntity.updateViewableRule();
        }
    }

    @Override
    public void updateViewableRule(@Nullable Predicate<Player> predicate) {
        // The rule is saved before it is applied so a label created afterwards gets the same rule.
        this.lastViewableRule = predicate;

        super.updateViewableRule(predicate);
        if (displayNameEntity != null) {
            displayNameEntity.updateViewableRule(predicate);
        }
    }

    /**
     * For YELLOW, the key is its hex string and the team is named NPC_r255_g255_b85; later NPCs of
     * that colour reuse it.
     */
    private Team pickTeam() {
        return npcTeams.computeIfAbsent(teamColor.asHexString(), key ->
                MinecraftServer.getTeamManager().createBuilder("NPC_r%s_g%s_b%s".formatted(teamColor.red(), teamColor.green(), teamColor.blue()))
                .collisionRule(TeamsPacket.CollisionRule.ALWAYS)
                .teamColor(teamColor)
                .nameTagVisibility(TeamsPacket.NameTagVisibility.NEVER)
                .build());
    }

    /**
     * Synchronized so that concurrent first calls create only one label entity. After the first
     * call, the same entity is returned.
     */
    private synchronized Entity getDisplayNameEntity() {
        if (displayNameEntity == null) {
            displayNameEntity = new Entity(EntityType.TEXT_DISPLAY);
            var meta = (TextDisplayMeta) displayNameEntity.getEntityMeta();
            meta.setText(name);
            meta.setHasNoGravity(true);
            meta.setBillboardRenderConstraints(AbstractDisplayMeta.BillboardConstraints.VERTICAL);

            if (lastViewableRule != null) {
                displayNameEntity.updateViewableRule(lastViewableRule);
            }

            // Uses the NPC's current instance and position, so the NPC must already be placed for
            // the label to appear in the right world.
            displayNameEntity.setInstance(instance, getPosition().add(displayNamePositionOffset));
        }

        return displayNameEntity;
    }

    /**
     * Updates the label text at once if the label exists; otherwise the new name is used when the
     * label is created.
     */
    public void setName(@NotNull Component name) {
        this.name = name;
        if (displayNameEntity != null) {
            var meta = (TextDisplayMeta) displayNameEntity.getEntityMeta();
            meta.setText(name);
        }
    }
}
