/*
 * Stand-in for the Minecraft 1.21.4 Java Edition client (protocol 769).
 *
 * This is a test/dev stand-in, not a game: the real client is a separate host program that is not
 * available here. It connects the way a player's client does (offline mode, no encryption, compression
 * once the server asks for it), does the protocol chores a client must do so the server keeps the
 * player (known packs, client settings, configuration acknowledgements, keep-alives, pings,
 * teleport confirmations, chunk batch acknowledgements, resource pack answers), and prints what a
 * player would see. It is built on Minestom's own packet records and registries.
 *
 * Run:
 *   java -cp <classpath> stubs.client.MinecraftClient <host> <port> <playerName>
 *       joins the server, then reads input lines from stdin; ends 2 s after stdin EOF, or when the
 *       server disconnects it
 *   java -cp <classpath> stubs.client.MinecraftClient ping <host> <port>
 *       status ping (server list), prints the MOTD and exits
 *
 * Input lines (stdin, or send(String) from tests):
 *   /<command args>      chat command, sent without the slash
 *   click <slot>         left-click (PICKUP, button 0) a slot of the open window (player inventory if none)
 *   close                close the open window
 *   interact <entityId>  use (right-click, main hand) an entity (sends InteractAt, then Interact)
 *   attack <entityId>    hit an entity
 *   move <x> <y> <z>     move the player to a position
 *
 * Output lines (stdout, one per event, also kept for tests; numbers printed with 2 decimals):
 *   MOTD: <plain description>            status ping
 *   Favicon: yes|no                      status ping
 *   PLAYERS: <online>/<max>              status ping
 *   CHAT: <plain text>                   system chat message
 *   ACTIONBAR: <plain text>              system message shown above the hotbar
 *   BOSSBAR: <plain title>               boss bar shown or renamed
 *   WINDOW: <plain title>                window (inventory menu) opened
 *   SLOT <n>: <plain custom name or material key>   item in slot n of the open window (empty slots
 *                                        are skipped in full updates, single updates print minecraft:air)
 *   WINDOW_CLOSED                        the server closed the window
 *   RESOURCE_PACK: <url> <hash>          resource pack offered (answered accepted, then loaded)
 *   SPAWN <id> <entity type key> <x> <y> <z>   entity spawned
 *   TAB: <player name>                   player added to the tab list
 *   PARTICLE <particle key> <x> <y> <z>  particle shown
 *   POSITION <x> <y> <z>                 own position set by the server (join, teleport)
 *   DISCONNECT: <plain reason>           kicked or connection lost ("connection closed")
 */
package stubs.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.kyori.adventure.resource.ResourcePackStatus;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.minestom.server.MinecraftServer;
import net.minestom.server.coordinate.Point;
import net.minestom.server.coordinate.Vec;
import net.minestom.server.entity.EntityType;
import net.minestom.server.entity.PlayerHand;
import net.minestom.server.entity.RelativeFlags;
import net.minestom.server.item.ItemComponent;
import net.minestom.server.item.ItemStack;
import net.minestom.server.network.ConnectionState;
import net.minestom.server.network.NetworkBuffer;
import net.minestom.server.network.packet.PacketRegistry;
import net.minestom.server.network.packet.PacketVanilla;
import net.minestom.server.network.packet.PacketWriting;
import net.minestom.server.network.packet.client.ClientPacket;
import net.minestom.server.network.packet.client.common.ClientKeepAlivePacket;
import net.minestom.server.network.packet.client.common.ClientPongPacket;
import net.minestom.server.network.packet.client.common.ClientResourcePackStatusPacket;
import net.minestom.server.network.packet.client.common.ClientSettingsPacket;
import net.minestom.server.network.packet.client.configuration.ClientFinishConfigurationPacket;
import net.minestom.server.network.packet.client.configuration.ClientSelectKnownPacksPacket;
import net.minestom.server.network.packet.client.handshake.ClientHandshakePacket;
import net.minestom.server.network.packet.client.login.ClientLoginAcknowledgedPacket;
import net.minestom.server.network.packet.client.login.ClientLoginStartPacket;
import net.minestom.server.network.packet.client.play.ClientChunkBatchReceivedPacket;
import net.minestom.server.network.packet.client.play.ClientClickWindowPacket;
import net.minestom.server.network.packet.client.play.ClientCloseWindowPacket;
import net.minestom.server.network.packet.client.play.ClientCommandChatPacket;
import net.minestom.server.network.packet.client.play.ClientConfigurationAckPacket;
import net.minestom.server.network.packet.client.play.ClientInteractEntityPacket;
import net.minestom.server.network.packet.client.play.ClientPlayerLoadedPacket;
import net.minestom.server.network.packet.client.play.ClientPlayerPositionPacket;
import net.minestom.server.network.packet.client.play.ClientTeleportConfirmPacket;
import net.minestom.server.network.packet.client.status.StatusRequestPacket;
import net.minestom.server.network.packet.server.ServerPacket;
import net.minestom.server.network.packet.server.common.DisconnectPacket;
import net.minestom.server.network.packet.server.common.KeepAlivePacket;
import net.minestom.server.network.packet.server.common.PingPacket;
import net.minestom.server.network.packet.server.common.ResourcePackPushPacket;
import net.minestom.server.network.packet.server.configuration.FinishConfigurationPacket;
import net.minestom.server.network.packet.server.configuration.SelectKnownPacksPacket;
import net.minestom.server.network.packet.server.login.LoginDisconnectPacket;
import net.minestom.server.network.packet.server.login.LoginSuccessPacket;
import net.minestom.server.network.packet.server.login.SetCompressionPacket;
import net.minestom.server.network.packet.server.play.ActionBarPacket;
import net.minestom.server.network.packet.server.play.BossBarPacket;
import net.minestom.server.network.packet.server.play.ChunkBatchFinishedPacket;
import net.minestom.server.network.packet.server.play.CloseWindowPacket;
import net.minestom.server.network.packet.server.play.JoinGamePacket;
import net.minestom.server.network.packet.server.play.OpenWindowPacket;
import net.minestom.server.network.packet.server.play.ParticlePacket;
import net.minestom.server.network.packet.server.play.PlayerInfoUpdatePacket;
import net.minestom.server.network.packet.server.play.PlayerPositionAndLookPacket;
import net.minestom.server.network.packet.server.play.SetSlotPacket;
import net.minestom.server.network.packet.server.play.SpawnEntityPacket;
import net.minestom.server.network.packet.server.play.StartConfigurationPacket;
import net.minestom.server.network.packet.server.play.SystemChatPacket;
import net.minestom.server.network.packet.server.play.WindowItemsPacket;
import net.minestom.server.network.packet.server.status.ResponsePacket;
import net.minestom.server.network.player.ClientSettings;
import net.minestom.server.registry.Registries;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.zip.DataFormatException;

public final class MinecraftClient implements AutoCloseable {
    private static final PlainTextComponentSerializer PLAIN = PlainTextComponentSerializer.plainText();
    private static final Duration JOIN_TIMEOUT = Duration.ofSeconds(60);
    private static final Duration EOF_GRACE = Duration.ofSeconds(2);
    private static final float CHUNKS_PER_TICK = 64f;

    // Only these clientbound packets are decoded; everything else (chunks, entity metadata...) is skipped.
    private static final Set<Class<?>> HANDLED = Set.of(
            ResponsePacket.class, SetCompressionPacket.class, LoginSuccessPacket.class, LoginDisconnectPacket.class,
            DisconnectPacket.class, KeepAlivePacket.class, PingPacket.class, SelectKnownPacksPacket.class,
            FinishConfigurationPacket.class, ResourcePackPushPacket.class, StartConfigurationPacket.class,
            JoinGamePacket.class, PlayerPositionAndLookPacket.class, ChunkBatchFinishedPacket.class,
            SystemChatPacket.class, ActionBarPacket.class, BossBarPacket.class, OpenWindowPacket.class,
            WindowItemsPacket.class, SetSlotPacket.class, CloseWindowPacket.class, SpawnEntityPacket.class,
            PlayerInfoUpdatePacket.class, ParticlePacket.class);

    private final Socket socket;
    private final DataInputStream in;
    private final OutputStream out;
    private final Registries registries;
    private final Object writeLock = new Object();
    private final List<String> lines = new ArrayList<>();
    private final CountDownLatch joined = new CountDownLatch(1);

    private volatile ConnectionState state = ConnectionState.HANDSHAKE; // changed under writeLock
    private volatile int compressionThreshold = 0; // 0 = no compression
    private volatile boolean closed;
    private volatile boolean disconnected;

    // Play state, written by the reader thread
    private volatile double x, y, z;
    private volatile boolean loaded;
    private volatile int windowId = -1;
    private volatile int stateId;
    private final Map<Integer, ItemStack> windowSlots = new ConcurrentHashMap<>();

    private MinecraftClient(String host, int port, Registries registries) throws IOException {
        this.socket = new Socket();
        socket.connect(new InetSocketAddress(host, port), 10_000);
        socket.setTcpNoDelay(true);
        this.in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        this.out = socket.getOutputStream();
        this.registries = registries;
    }

    /** Joins the server as {@code name}; returns once the player is in the world (or was kicked). */
    public static MinecraftClient connect(String host, int port, String name) throws IOException {
        MinecraftClient client = new MinecraftClient(host, port, registries());
        client.sendAndSwitch(new ClientHandshakePacket(MinecraftServer.PROTOCOL_VERSION, host, port,
                ClientHandshakePacket.Intent.LOGIN), ConnectionState.LOGIN);
        UUID offlineUuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        client.sendPacket(new ClientLoginStartPacket(name, offlineUuid));
        Thread reader = new Thread(client::readLoop, "minecraft-client-" + name);
        reader.setDaemon(true);
        reader.start();
        try {
            if (!client.joined.await(JOIN_TIMEOUT.toMillis(), TimeUnit.MILLISECONDS)) {
                client.close();
                throw new IOException("Timed out joining " + host + ":" + port + " as " + name);
            }
        } catch (InterruptedException e) {
            client.close();
            throw new IOException("Interrupted while joining", e);
        }
        return client;
    }

    /** Status ping (server list): returns the printed lines (MOTD, Favicon, PLAYERS). */
    public static List<String> ping(String host, int port) throws IOException {
        try (MinecraftClient client = new MinecraftClient(host, port, null)) {
            client.sendAndSwitch(new ClientHandshakePacket(MinecraftServer.PROTOCOL_VERSION, host, port,
                    ClientHandshakePacket.Intent.STATUS), ConnectionState.STATUS);
            client.sendPacket(new StatusRequestPacket());
            while (true) {
                if (client.readPacket() instanceof ResponsePacket response) {
                    JsonObject json = JsonParser.parseString(response.jsonResponse()).getAsJsonObject();
                    JsonElement description = json.get("description");
                    client.print("MOTD: " + (description == null ? ""
                            : plain(GsonComponentSerializer.gson().deserializeFromTree(description))));
                    JsonElement favicon = json.get("favicon");
                    client.print("Favicon: " + (favicon != null && !favicon.getAsString().isEmpty() ? "yes" : "no"));
                    JsonObject players = json.getAsJsonObject("players");
                    if (players != null) {
                        client.print("PLAYERS: " + players.get("online").getAsInt()
                                + "/" + players.get("max").getAsInt());
                    }
                    return client.lines();
                }
            }
        }
    }

    /** Sends one input line (see the top comment for the accepted lines). */
    public void send(String line) {
        String input = line.strip();
        if (input.startsWith("/")) {
            sendPlay(new ClientCommandChatPacket(input.substring(1)));
            return;
        }
        String[] args = input.split("\\s+");
        try {
            switch (args[0]) {
                case "click" -> click(Integer.parseInt(args[1]));
                case "close" -> {
                    sendPlay(new ClientCloseWindowPacket(Math.max(windowId, 0)));
                    windowId = -1;
                    windowSlots.clear();
                }
                case "interact" -> {
                    // Like the game: "interact at" (where the entity was hit, here its feet), then "interact"
                    int entityId = Integer.parseInt(args[1]);
                    sendPlay(new ClientInteractEntityPacket(entityId,
                            new ClientInteractEntityPacket.InteractAt(0f, 0f, 0f, PlayerHand.MAIN), false));
                    sendPlay(new ClientInteractEntityPacket(entityId,
                            new ClientInteractEntityPacket.Interact(PlayerHand.MAIN), false));
                }
                case "attack" -> sendPlay(new ClientInteractEntityPacket(Integer.parseInt(args[1]),
                        new ClientInteractEntityPacket.Attack(), false));
                case "move" -> {
                    x = Double.parseDouble(args[1]);
                    y = Double.parseDouble(args[2]);
                    z = Double.parseDouble(args[3]);
                    // The position goes out exactly as typed, with on-ground set; the game would
                    // move the player by its own physics and collisions instead.
                    sendPlay(new ClientPlayerPositionPacket(new Vec(x, y, z), true, false));
                }
                default -> throw new IllegalArgumentException("Unknown input: " + line);
            }
        } catch (NumberFormatException | IndexOutOfBoundsException e) {
            throw new IllegalArgumentException("Bad input: " + line, e);
        }
    }

    private void click(int slot) {
        ItemStack picked = windowSlots.getOrDefault(slot, ItemStack.AIR); // the cursor holds it after the click
        // The changed-slot list is always empty here, while the game lists each slot the click
        // changed.
        sendPlay(new ClientClickWindowPacket(Math.max(windowId, 0), stateId, (short) slot, (byte) 0,
                ClientClickWindowPacket.ClickType.PICKUP, List.of(), picked));
    }

    /**
     * Waits for a printed line matching {@code match} among the lines kept since connect or the last
     * {@link #clearLines()}, and returns it. Throws {@link AssertionError} (listing the lines) on timeout.
     */
    public String awaitLine(Predicate<String> match, Duration timeout) {
        long deadline = System.nanoTime() + timeout.toNanos();
        synchronized (lines) {
            int index = 0;
            while (true) {
                if (index > lines.size()) index = 0; // cleared meanwhile
                for (; index < lines.size(); index++) {
                    if (match.test(lines.get(index))) return lines.get(index);
                }
                long left = deadline - System.nanoTime();
                if (left <= 0) {
                    throw new AssertionError("No matching line within " + timeout + "; lines: " + lines);
                }
                try {
                    lines.wait(TimeUnit.NANOSECONDS.toMillis(left) + 1);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new AssertionError("Interrupted while waiting for a line", e);
                }
            }
        }
    }

    /** Waits for a printed line containing {@code text}. */
    public String awaitLine(String text, Duration timeout) {
        return awaitLine(line -> line.contains(text), timeout);
    }

    /** Lines printed since connect or the last {@link #clearLines()}. */
    public List<String> lines() {
        synchronized (lines) {
            return List.copyOf(lines);
        }
    }

    /** Forgets the lines kept so far, so the next {@link #awaitLine} only sees new output. */
    public void clearLines() {
        synchronized (lines) {
            lines.clear();
        }
    }

    /** True until the connection is closed (by {@link #close()} or by the server). */
    public boolean isConnected() {
        return !closed;
    }

    @Override
    public void close() {
        closed = true;
        try {
            socket.close();
        } catch (IOException ignored) {
            // closing anyway
        }
        joined.countDown();
    }

    // --- Receiving ---

    private void readLoop() {
        try {
            while (!closed) {
                ServerPacket packet = readPacket();
                if (packet != null) handle(packet);
            }
        } catch (Exception e) {
            if (!closed && !disconnected) {
                if (!(e instanceof IOException)) e.printStackTrace();
                disconnected = true;
                print("DISCONNECT: connection closed");
            }
        } finally {
            close();
        }
    }

    /** Reads one frame; returns the decoded packet, or null for packets this client ignores. */
    private ServerPacket readPacket() throws IOException {
        byte[] frame = new byte[readVarInt()];
        in.readFully(frame);
        NetworkBuffer buffer = NetworkBuffer.wrap(frame, 0, frame.length, registries);
        if (compressionThreshold > 0) {
            int dataLength = buffer.read(NetworkBuffer.VAR_INT);
            if (dataLength != 0) {
                NetworkBuffer decompressed = NetworkBuffer.staticBuffer(dataLength, registries);
                try {
                    buffer.decompress(buffer.readIndex(), buffer.readableBytes(), decompressed);
                } catch (DataFormatException e) {
                    throw new IOException("Bad compressed packet", e);
                }
                buffer = decompressed;
            }
        }
        int packetId = buffer.read(NetworkBuffer.VAR_INT);
        // Unknown or undecodable packets are logged and skipped here, where the game drops the
        // connection with a decoding error.
        PacketRegistry.PacketInfo<ServerPacket> info;
        try {
            info = PacketVanilla.SERVER_PACKET_PARSER.stateRegistry(state).packetInfo(packetId);
        } catch (IllegalStateException e) {
            System.err.println("Unknown packet 0x" + Integer.toHexString(packetId) + " in state " + state);
            return null;
        }
        if (!HANDLED.contains(info.packetClass())) return null;
        try {
            return info.serializer().read(buffer);
        } catch (RuntimeException e) {
            System.err.println("Could not decode " + info.packetClass().getSimpleName() + ": " + e);
            return null;
        }
    }

    private int readVarInt() throws IOException {
        int value = 0;
        for (int i = 0; i < 5; i++) {
            int b = in.readUnsignedByte();
            value |= (b & 0x7F) << (7 * i);
            if ((b & 0x80) == 0) return value;
        }
        throw new IOException("VarInt too long");
    }

    private void handle(ServerPacket packet) {
        switch (packet) {
            case SetCompressionPacket p -> compressionThreshold = p.threshold();
            case LoginSuccessPacket p -> {
                sendAndSwitch(new ClientLoginAcknowledgedPacket(), ConnectionState.CONFIGURATION);
                sendPacket(new ClientSettingsPacket(ClientSettings.DEFAULT));
            }
            case LoginDisconnectPacket p -> disconnect(p.kickMessage());
            case DisconnectPacket p -> disconnect(p.message());
            case SelectKnownPacksPacket p -> sendPacket(new ClientSelectKnownPacksPacket(p.entries()));
            case FinishConfigurationPacket p ->
                    sendAndSwitch(new ClientFinishConfigurationPacket(), ConnectionState.PLAY);
            case StartConfigurationPacket p ->
                    sendAndSwitch(new ClientConfigurationAckPacket(), ConnectionState.CONFIGURATION);
            case KeepAlivePacket p -> sendPacket(new ClientKeepAlivePacket(p.id()));
            case PingPacket p -> sendPacket(new ClientPongPacket(p.id()));
            case ResourcePackPushPacket p -> {
                print("RESOURCE_PACK: " + p.url() + " " + p.hash());
                // All three answers go out at once and nothing is downloaded or hash-checked,
                // unlike the game, which fetches the pack before reporting it loaded.
                sendPacket(new ClientResourcePackStatusPacket(p.id(), ResourcePackStatus.ACCEPTED));
                sendPacket(new ClientResourcePackStatusPacket(p.id(), ResourcePackStatus.DOWNLOADED));
                sendPacket(new ClientResourcePackStatusPacket(p.id(), ResourcePackStatus.SUCCESSFULLY_LOADED));
            }
            case JoinGamePacket p -> loaded = false;
            case PlayerPositionAndLookPacket p -> {
                Point pos = p.position();
                x = (p.flags() & RelativeFlags.X) != 0 ? x + pos.x() : pos.x();
                y = (p.flags() & RelativeFlags.Y) != 0 ? y + pos.y() : pos.y();
                z = (p.flags() & RelativeFlags.Z) != 0 ? z + pos.z() : pos.z();
                sendPacket(new ClientTeleportConfirmPacket(p.teleportId()));
                print("POSITION " + fmt(x) + " " + fmt(y) + " " + fmt(z));
                if (!loaded) {
                    loaded = true;
                    sendPacket(new ClientPlayerLoadedPacket());
                    joined.countDown();
                }
            }
            // Always asks for 64 chunks per tick, where the game sends a rate measured from how
            // fast it processes chunks.
            case ChunkBatchFinishedPacket p -> sendPacket(new ClientChunkBatchReceivedPacket(CHUNKS_PER_TICK));
            case SystemChatPacket p -> print((p.overlay() ? "ACTIONBAR: " : "CHAT: ") + plain(p.message()));
            case ActionBarPacket p -> print("ACTIONBAR: " + plain(p.text()));
            case BossBarPacket p -> {
                if (p.action() instanceof BossBarPacket.AddAction add) print("BOSSBAR: " + plain(add.title()));
                if (p.action() instanceof BossBarPacket.UpdateTitleAction update) {
                    print("BOSSBAR: " + plain(update.title()));
                }
            }
            case OpenWindowPacket p -> {
                windowId = p.windowId();
                windowSlots.clear();
                print("WINDOW: " + plain(p.title()));
            }
            case WindowItemsPacket p -> {
                if (p.windowId() != windowId) return;
                stateId = p.stateId();
                for (int slot = 0; slot < p.items().size(); slot++) {
                    ItemStack item = p.items().get(slot);
                    windowSlots.put(slot, item);
                    if (!item.isAir()) print("SLOT " + slot + ": " + itemName(item));
                }
            }
            case SetSlotPacket p -> {
                if (p.windowId() != windowId) return;
                stateId = p.stateId();
                windowSlots.put((int) p.slot(), p.itemStack());
                print("SLOT " + p.slot() + ": " + itemName(p.itemStack()));
            }
            case CloseWindowPacket p -> {
                windowId = -1;
                windowSlots.clear();
                print("WINDOW_CLOSED");
            }
            case SpawnEntityPacket p -> {
                EntityType type = EntityType.fromId(p.type());
                print("SPAWN " + p.entityId() + " " + (type == null ? "unknown:" + p.type() : type.name()) + " "
                        + fmt(p.position().x()) + " " + fmt(p.position().y()) + " " + fmt(p.position().z()));
            }
            case PlayerInfoUpdatePacket p -> {
                if (!p.actions().contains(PlayerInfoUpdatePacket.Action.ADD_PLAYER)) return;
                for (PlayerInfoUpdatePacket.Entry entry : p.entries()) print("TAB: " + entry.username());
            }
            case ParticlePacket p -> print("PARTICLE " + p.particle().name() + " "
                    + fmt(p.x()) + " " + fmt(p.y()) + " " + fmt(p.z()));
            default -> {
            }
        }
    }

    private void disconnect(Component reason) {
        disconnected = true;
        print("DISCONNECT: " + plain(reason));
    }

    // --- Sending ---

    private void sendPlay(ClientPacket packet) {
        if (state != ConnectionState.PLAY) {
            throw new IllegalStateException("Not in play (state " + state + "), cannot send " + packet);
        }
        sendPacket(packet);
    }

    private void sendPacket(ClientPacket packet) {
        sendAndSwitch(packet, null);
    }

    /** Sends a packet in the current state, then switches to {@code nextState} (if not null). */
    private void sendAndSwitch(ClientPacket packet, ConnectionState nextState) {
        synchronized (writeLock) {
            NetworkBuffer buffer = NetworkBuffer.resizableBuffer(256, registries);
            PacketWriting.writeFramedPacket(buffer, state, packet, compressionThreshold);
            byte[] bytes = new byte[(int) buffer.writeIndex()];
            buffer.copyTo(0, bytes, 0, bytes.length);
            try {
                out.write(bytes);
                out.flush();
            } catch (IOException e) {
                if (!closed) System.err.println("Could not send " + packet.getClass().getSimpleName() + ": " + e);
            }
            if (nextState != null) state = nextState;
        }
    }

    // --- Output ---

    private void print(String line) {
        System.out.println(line);
        synchronized (lines) {
            lines.add(line);
            lines.notifyAll();
        }
    }

    private static String plain(Component component) {
        return PLAIN.serialize(component);
    }

    private static String itemName(ItemStack item) {
        Component name = item.get(ItemComponent.CUSTOM_NAME);
        return name != null ? plain(name) : item.material().name();
    }

    private static String fmt(double value) {
        return String.format(Locale.ROOT, "%.2f", value);
    }

    /** Minestom's registries decode items; outside a server JVM a (never started) Minestom process provides them. */
    private static synchronized Registries registries() {
        if (MinecraftServer.process() == null) MinecraftServer.init();
        return MinecraftServer.process();
    }

    // --- Command line ---

    public static void main(String[] args) throws Exception {
        if (args.length == 3 && args[0].equals("ping")) {
            ping(args[1], Integer.parseInt(args[2]));
            System.exit(0);
        }
        if (args.length != 3) {
            System.err.println("Usage: MinecraftClient <host> <port> <playerName>"
                    + " | MinecraftClient ping <host> <port>");
            System.exit(2);
        }
        MinecraftClient client = connect(args[0], Integer.parseInt(args[1]), args[2]);
        Thread input = new Thread(() -> {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (line.isBlank()) continue;
                    try {
                        client.send(line);
                    } catch (RuntimeException e) {
                        System.err.println(e.getMessage());
                    }
                }
            } catch (IOException e) {
                System.err.println("stdin: " + e);
            }
            try {
                Thread.sleep(EOF_GRACE.toMillis()); // let the answers to the last lines arrive
            } catch (InterruptedException ignored) {
                // closing anyway
            }
            client.close();
        }, "minecraft-client-input");
        input.setDaemon(true);
        input.start();
        while (client.isConnected()) Thread.sleep(100);
        System.exit(0);
    }
}
