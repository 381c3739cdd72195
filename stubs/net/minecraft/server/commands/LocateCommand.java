// Stand-in for Minecraft's /locate structure: finds the nearest structure of an id through the level's
// chunk generator and tells where it is and how far, horizontally (operators only).
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.datafixers.util.Pair;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.structure.Structure;

public class LocateCommand {
    private static final DynamicCommandExceptionType ERROR_STRUCTURE_NOT_FOUND =
            new DynamicCommandExceptionType(id -> Component.translatable("commands.locate.structure.not_found", id));
    private static final DynamicCommandExceptionType ERROR_STRUCTURE_INVALID =
            new DynamicCommandExceptionType(id -> Component.translatable("commands.locate.structure.invalid", id));

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The argument is a plain id, where Minecraft also accepts a #tag of structures.
        dispatcher.register(Commands.literal("locate").requires(source -> source.hasPermission(2))
                .then(Commands.literal("structure").then(Commands.argument("structure", StringArgumentType.greedyString())
                        .executes(context -> locateStructure(context.getSource(), StringArgumentType.getString(context, "structure"))))));
    }

    private static int locateStructure(CommandSourceStack source, String id) throws CommandSyntaxException {
        ServerLevel level = source.getLevel();
        ResourceLocation location = new ResourceLocation(id);
        Holder<Structure> structure = level.registryAccess().registryOrThrow(Registries.STRUCTURE)
                .getHolder(ResourceKey.create(Registries.STRUCTURE, location)).orElseThrow(() -> ERROR_STRUCTURE_INVALID.create(id));
        // The search starts at the executing entity, else at the level's spawn, where Minecraft
        // starts at the source's own position.
        BlockPos origin = source.getEntity() == null ? level.getSharedSpawnPos() : source.getEntity().blockPosition();
        Pair<BlockPos, Holder<Structure>> found = level.getChunkSource().getGenerator()
                .findNearestMapStructure(level, HolderSet.direct(structure), origin, 100, false);
        if (found == null) {
            throw ERROR_STRUCTURE_NOT_FOUND.create(id);
        }
        BlockPos pos = found.getFirst();
        long dx = pos.getX() - origin.getX();
        long dz = pos.getZ() - origin.getZ();
        int distance = (int) Math.floor(Math.sqrt(dx * dx + dz * dz));
        // The coordinates carry no teleport suggestion on click, which Minecraft adds.
        Component coordinates = Component.literal("[" + pos.getX() + ", ~, " + pos.getZ() + "]").withStyle(ChatFormatting.GREEN);
        source.sendSuccess(() -> Component.translatable("commands.locate.structure.success", location, coordinates, distance), false);
        return distance;
    }
}
