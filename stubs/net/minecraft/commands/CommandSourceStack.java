// Stand-in for Minecraft's CommandSourceStack: who runs a command (a player or the server), with its
// permission level, and where its feedback goes.
package net.minecraft.commands;

import java.util.function.Supplier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public class CommandSourceStack {
    private static final SimpleCommandExceptionType ERROR_NOT_PLAYER = new SimpleCommandExceptionType(Component.literal("A player is required to run this command here"));

    private final MinecraftServer server;
    private final Entity entity;
    private final int permissionLevel;

    public CommandSourceStack(MinecraftServer server, Entity entity, int permissionLevel) {
        this.server = server;
        this.entity = entity;
        this.permissionLevel = permissionLevel;
    }

    public MinecraftServer getServer() {
        return server;
    }

    /** getServer */
    public MinecraftServer m_81377_() {
        return getServer();
    }

    public ServerLevel getLevel() {
        return entity == null ? server.overworld() : (ServerLevel) entity.level();
    }

    public ServerPlayer getPlayer() {
        return entity instanceof ServerPlayer player ? player : null;
    }

    /** getPlayer */
    public ServerPlayer m_230896_() {
        return getPlayer();
    }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer player) {
            return player;
        }
        throw ERROR_NOT_PLAYER.create();
    }

    /** getPlayerOrException */
    public ServerPlayer m_81375_() throws CommandSyntaxException {
        return getPlayerOrException();
    }

    public boolean hasPermission(int level) {
        return permissionLevel >= level;
    }

    /** hasPermission */
    public boolean m_6761_(int level) {
        return hasPermission(level);
    }

    private void show(Component message) {
        if (entity instanceof ServerPlayer player) {
            player.sendSystemMessage(message);
        } else {
            System.out.println("[Server] " + message.getString());
        }
    }

    /** Feedback to the source; when asked, other operators see it too, grey and in brackets. */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        Component shown = message.get();
        show(shown);
        if (broadcastToAdmins) {
            Component notice = Component.translatable("chat.type.admin", entity == null ? "Server" : entity.getName().getString(), shown)
                    .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC);
            server.getPlayerList().getPlayers().stream()
                    .filter(player -> player != entity && server.getProfilePermissions(player.getGameProfile()) >= 2)
                    .forEach(player -> player.sendSystemMessage(notice));
        }
    }

    /** sendSuccess */
    public void m_288197_(Supplier<Component> message, boolean broadcastToAdmins) {
        sendSuccess(message, broadcastToAdmins);
    }

    public void sendFailure(Component message) {
        show(Component.empty().append(message).withStyle(ChatFormatting.RED));
    }

    /** sendFailure */
    public void m_81352_(Component message) {
        sendFailure(message);
    }
}
