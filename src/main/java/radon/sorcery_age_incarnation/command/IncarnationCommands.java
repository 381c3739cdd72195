/*
 * Registers the mod's five command trees each time Forge posts RegisterCommandsEvent on the game
 * bus. The innate severance subcommands are attached inside
 * IncarnationFragmentConfigCommand.register, not here.
 */
package radon.sorcery_age_incarnation.command;

import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "sorcery_age_incarnation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class IncarnationCommands {
    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        TakeoverAcceptCommand.register(event.getDispatcher());
        TakeoverDeclineCommand.register(event.getDispatcher());
        EnchainAcceptCommand.register(event.getDispatcher());
        EnchainDeclineCommand.register(event.getDispatcher());
        IncarnationFragmentConfigCommand.register(event.getDispatcher());
    }
}
