// Stand-in for Forge's SimpleChannel, integrated-server style: every message is encoded to bytes and
// decoded again before it is handled. Messages to the server are handled on the server thread with
// the local player as sender; messages to the local player are handled on the client thread; messages
// to other players are recorded on their connection, not handled.
package net.minecraftforge.network.simple;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;

public class SimpleChannel {
    private record Message<M>(int id, NetworkDirection direction, BiConsumer<M, FriendlyByteBuf> encoder,
            Function<FriendlyByteBuf, M> decoder, BiConsumer<M, Supplier<NetworkEvent.Context>> consumer) {
    }

    private final ResourceLocation name;
    private final Map<Class<?>, Message<?>> messages = new HashMap<>();

    public SimpleChannel(ResourceLocation name) {
        this.name = name;
    }

    public <M> MessageBuilder<M> messageBuilder(Class<M> type, int id, NetworkDirection direction) {
        return new MessageBuilder<>(this, type, id, direction);
    }

    @SuppressWarnings("unchecked")
    private <M> M roundTrip(M message, NetworkDirection direction) {
        Message<M> registered = (Message<M>) messages.get(message.getClass());
        if (registered == null || registered.direction() != direction) {
            throw new IllegalArgumentException("Message " + message.getClass().getName() + " is not registered on " + name + " for " + direction);
        }
        FriendlyByteBuf out = new FriendlyByteBuf();
        out.writeVarInt(registered.id());
        registered.encoder().accept(message, out);
        FriendlyByteBuf in = FriendlyByteBuf.wrap(out.array());
        if (in.readVarInt() != registered.id()) {
            throw new IllegalStateException("Corrupt message id");
        }
        return registered.decoder().apply(in);
    }

    @SuppressWarnings("unchecked")
    private <M> void handle(M message, NetworkEvent.Context context) {
        ((Message<M>) messages.get(message.getClass())).consumer().accept(message, () -> context);
    }

    /**
     * Looks the sender up in the integrated server, so nothing reaches a remote server; Forge's
     * sendToServer instead sends a packet over the client's connection to whatever server it is
     * joined to.
     */
    public <M> void sendToServer(M message) {
        Minecraft minecraft = Minecraft.m_91087_();
        ServerPlayer sender = minecraft.getSingleplayerServer().getPlayerList().getPlayer(minecraft.f_91074_.getUUID());
        M received = roundTrip(message, NetworkDirection.PLAY_TO_SERVER);
        sender.server.execute(() -> handle(received, new NetworkEvent.Context(NetworkDirection.PLAY_TO_SERVER, sender)));
    }

    public <M> void sendTo(M message, Connection connection, NetworkDirection direction) {
        M received = roundTrip(message, direction);
        // The decoded message object itself goes to the connection, where Forge wraps the encoded
        // bytes in a packet built for the given direction.
        connection.send(received);
        if (connection.isMemoryConnection()) {
            Minecraft.m_91087_().execute(() -> handle(received, new NetworkEvent.Context(direction, null)));
        }
    }

    public static class MessageBuilder<M> {
        private final SimpleChannel channel;
        private final Class<M> type;
        private final int id;
        private final NetworkDirection direction;
        private BiConsumer<M, FriendlyByteBuf> encoder;
        private Function<FriendlyByteBuf, M> decoder;
        private BiConsumer<M, Supplier<NetworkEvent.Context>> consumer;

        MessageBuilder(SimpleChannel channel, Class<M> type, int id, NetworkDirection direction) {
            this.channel = channel;
            this.type = type;
            this.id = id;
            this.direction = direction;
        }

        public MessageBuilder<M> encoder(BiConsumer<M, FriendlyByteBuf> encoder) {
            this.encoder = encoder;
            return this;
        }

        public MessageBuilder<M> decoder(Function<FriendlyByteBuf, M> decoder) {
            this.decoder = decoder;
            return this;
        }

        /** The handler, called on the receiving side's main thread. */
        public MessageBuilder<M> consumerMainThread(BiConsumer<M, Supplier<NetworkEvent.Context>> consumer) {
            this.consumer = consumer;
            return this;
        }

        public void add() {
            if (channel.messages.putIfAbsent(type, new Message<>(id, direction, encoder, decoder, consumer)) != null) {
                throw new IllegalStateException("Message " + type.getName() + " registered twice on " + channel.name);
            }
        }
    }
}
