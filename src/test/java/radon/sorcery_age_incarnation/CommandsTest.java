/*
 * Server command tests for the /sai_incarnation tree and the /jjk_ accept and decline replies. run
 * types a command as a player, ticks twice and returns that player's chat, so a test can assert on
 * the reply line. The checks cover server config values and their client sync, argument bounds,
 * tab completion and a refused player. They also cover takeover and enchain answers and visits
 * between the overworld and the soul dimension, with their effect on items, game mode, camera and
 * shrine restriction.
 */
package radon.sorcery_age_incarnation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraftforge.fml.loading.StandInLauncher;

import org.junit.jupiter.api.Test;

import radon.sorcery_age_incarnation.client.ClientIncarnationState;
import radon.sorcery_age_incarnation.config.ConfigHolder;
import radon.sorcery_age_incarnation.network.IncarnationPacketHandler;
import radon.sorcery_age_incarnation.network.packet.c2s.EnchainRequestC2SPacket;
import radon.sorcery_age_incarnation.network.packet.c2s.IncarnateC2SPacket;
import radon.sorcery_age_incarnation.network.packet.c2s.InnateSeveranceOutcomeChoiceC2SPacket;
import radon.sorcery_age_incarnation.network.packet.c2s.TakeoverRequestC2SPacket;
import radon.sorcery_age_incarnation.registry.IncarnationItems;
import radon.sorcery_age_incarnation.util.IncarnationDataUtil;

class CommandsTest extends ModTestBase {
    /**
     * Types the command as the given player and returns that player's whole chat after two ticks,
     * not just the newest line.
     */
    private List<String> run(ServerPlayer player, String command) {
        StandInLauncher.type(player, command);
        tick(2);
        return chat(player);
    }

    @Test
    void configCommandsChangeTheServerConfigAndResyncPlayers() {
        run(dev, "/sai_incarnation setDefaultFragments 5");
        run(dev, "/sai_incarnation setPlayerChoiceEnabled true");
        run(dev, "/sai_incarnation setVesselClaimChance 50");
        run(dev, "/sai_incarnation setProgressionGUI true");
        run(dev, "/sai_incarnation setRequirements 300 minecraft:story/mine_stone");
        List<String> chat = run(dev, "/sai_incarnation getRequirements");

        assertEquals(5, ConfigHolder.SERVER.defaultIncarnationFragments.get());
        assertTrue(ConfigHolder.SERVER.allowPlayerChosenIncarnationFragments.get());
        assertEquals(50, ConfigHolder.SERVER.vesselClaimChancePercent.get());
        assertTrue(ConfigHolder.SERVER.progressionGuiEnabled.get());
        assertEquals(300, ConfigHolder.SERVER.incarnationExperienceRequirement.get());
        assertEquals(5, ClientIncarnationState.getDefaultIncarnationFragments());
        assertTrue(ClientIncarnationState.isPlayerFragmentChoiceEnabled());
        // The reply lists the values set above: experience 300 and the single advancement, in the
        // form Experience=<n>, Achievements=<ids>.
        assertEquals("Incarnation Requirements: Experience=300, Achievements=minecraft:story/mine_stone", chat.get(chat.size() - 1));
    }

    @Test
    void configCommandsCheckTheirRangeAndPermission() {
        List<String> chat = run(dev, "/sai_incarnation setDefaultFragments 1");
        assertTrue(chat.contains("Integer must not be less than 2, found 1"), chat.toString());

        // The parsed input has no leading slash, and the completion list must match exactly, in
        // this order.
        List<String> suggested = server.getCommands().getDispatcher().getCompletionSuggestions(
                server.getCommands().getDispatcher().parse("sai_incarnation setP", dev.createCommandSourceStack())).join().getList().stream()
                .map(suggestion -> suggestion.getText()).toList();
        assertEquals(List.of("setPlayerChoiceEnabled", "setProgressionGUI"), suggested);

        ServerPlayer alex = StandInLauncher.join(server, "Alex");
        List<String> refused = run(alex, "/sai_incarnation setDefaultFragments 5");
        assertEquals(20, ConfigHolder.SERVER.defaultIncarnationFragments.get());
        assertTrue(refused.contains("Incorrect argument for command"), refused.toString());
    }

    @Test
    void anAdvancementRequirementHoldsIncarnationBackUntilThePlayerHasIt() {
        String modern = "jujutsu_kaisen:jujutsu_kaisen/the_strongest_of_modern_times";
        List<String> suggested = server.getCommands().getDispatcher().getCompletionSuggestions(
                server.getCommands().getDispatcher().parse("sai_incarnation setRequirements 100 ", dev.createCommandSourceStack())).join().getList().stream()
                .map(suggestion -> suggestion.getText()).toList();
        assertEquals(List.of("jujutsu_kaisen:jujutsu_kaisen/the_strongest_of_all_time", modern), suggested);

        run(dev, "/sai_incarnation setRequirements 100 " + modern);
        data(dev).setExperience(500.0F);
        IncarnationPacketHandler.INSTANCE.sendToServer(new IncarnateC2SPacket(2));
        tick(2);
        assertFalse(IncarnationDataUtil.isIncarnatedSoul(dev));
        assertTrue(chat(dev).contains("Incarnation requirements not met: Missing advancements: " + modern + "."), chat(dev).toString());

        dev.getAdvancements().award(server.getAdvancements().getAdvancement(new ResourceLocation(modern)), "requirement");
        StandInLauncher.leave(dev);
        // dev is rebound to the player returned by the rejoin, and later checks read that
        // instance.
        dev = StandInLauncher.joinLocal(server, "Dev");
        IncarnationPacketHandler.INSTANCE.sendToServer(new IncarnateC2SPacket(2));
        tick(2);
        assertTrue(IncarnationDataUtil.isIncarnatedSoul(dev));
    }

    @Test
    void theVesselAcceptsOrDeclinesATakeoverByCommand() {
        ServerPlayer alex = incarnateWithVessel();
        assertTrue(run(alex, "/jjk_takeover_accept " + UUID.randomUUID()).contains("No pending takeover request."));

        IncarnationPacketHandler.INSTANCE.sendToServer(new TakeoverRequestC2SPacket());
        tick(2);
        assertTrue(run(alex, "/jjk_takeover_decline " + dev.getUUID()).contains("Takeover declined."));
        assertNull(IncarnationDataUtil.getPendingTakeoverUUID(alex));
        assertTrue(chat(dev).contains("Your takeover request was declined."), chat(dev).toString());

        IncarnationPacketHandler.INSTANCE.sendToServer(new TakeoverRequestC2SPacket());
        tick(2);
        run(alex, "/jjk_takeover_accept " + dev.getUUID());
        assertTrue(IncarnationDataUtil.isBeingControlled(alex));
        assertEquals(GameType.SURVIVAL, dev.gameMode.getGameModeForPlayer());
        assertEquals(GameType.SPECTATOR, alex.gameMode.getGameModeForPlayer());
        assertEquals(dev, alex.getCamera());
    }

    @Test
    void theVesselAcceptsOrDeclinesAnEnchainPactByCommand() {
        ServerPlayer alex = incarnateWithVessel();
        IncarnationPacketHandler.INSTANCE.sendToServer(new EnchainRequestC2SPacket());
        tick(2);
        run(alex, "/jjk_enchain_accept " + dev.getUUID());

        assertTrue(IncarnationDataUtil.isEnchainPactAccepted(dev));
        assertTrue(ClientIncarnationState.isEnchainPactAccepted());
        assertTrue(run(alex, "/jjk_enchain_accept " + dev.getUUID()).contains("No pending enchain request."));
    }

    @Test
    void innateSeveranceCommandsAnswerWithoutADuelAndVisitGoesToTheSoulDimensionAndBack() {
        assertTrue(run(dev, "/sai_incarnation innateSeverance").contains("Only an incarnated soul can invoke Innate Severance."));
        assertTrue(run(dev, "/sai_incarnation innateSeverance status").contains("No active severance duel. Cooldown: 0s. Active duels: 0."));
        assertTrue(run(dev, "/sai_incarnation innateSeverance status Dev").contains("Dev -> No active severance duel. Cooldown: 0s. Active duels: 0."));
        assertTrue(run(dev, "/sai_incarnation innateSeverance resetCooldown").contains("Innate Severance cooldown reset for 1 player(s)."));
        assertTrue(run(dev, "/sai_incarnation innateSeverance forceEnd Dev draw").contains("Target player is not in an active severance duel."));

        data(dev).setExperience(500.0F);
        IncarnationPacketHandler.INSTANCE.sendToServer(new IncarnateC2SPacket(2));
        tick(2);
        run(dev, "/sai_incarnation innateSeverance visit");
        assertEquals("sorcery_age_incarnation:soul", dev.level().dimension().location().toString());
        run(dev, "/sai_incarnation innateSeverance visit");
        assertEquals("minecraft:overworld", dev.level().dimension().location().toString());
    }

    @Test
    void aFormerSoulComesBackFromItsInnateDomainWithItsItemsAndFreeToPlay() {
        // Dev beats its vessel Alex in Innate Severance and keeps its former body: no longer a soul, no vessel.
        ServerPlayer alex = incarnateWithVessel();
        run(dev, "/sai_incarnation innateSeverance");
        tick(320);
        alex.hurt(alex.damageSources().playerAttack(dev), 15.0F);
        tick(5);
        IncarnationPacketHandler.INSTANCE.sendToServer(new InnateSeveranceOutcomeChoiceC2SPacket(false));
        tick(2);
        dev.getInventory().f_35974_.set(0, new ItemStack(IncarnationItems.TECHNIQUE_CHOOSER.get()));

        // Two visits make a round trip. Afterwards dev must be in the overworld with the chooser
        // still in slot 0, in survival, free of the pre-link shrine restriction, and with its
        // camera on itself.
        run(dev, "/sai_incarnation innateSeverance visit");
        run(dev, "/sai_incarnation innateSeverance visit");
        assertEquals("minecraft:overworld", dev.level().dimension().location().toString());
        assertEquals(IncarnationItems.TECHNIQUE_CHOOSER.get(), dev.getInventory().f_35974_.get(0).getItem());
        assertEquals(GameType.SURVIVAL, dev.gameMode.getGameModeForPlayer());
        assertFalse(IncarnationDataUtil.isPreLinkShrineRestrictionActive(dev));
        assertEquals(dev, dev.getCamera());
    }

    @Test
    void aSoulHoldingItsVesselsBodyGivesItsItemsBackWhenItTurnsToItsInnateDomain() {
        ServerPlayer alex = incarnateWithVessel();
        alex.getInventory().f_35974_.set(0, new ItemStack(IncarnationItems.TECHNIQUE_CHOOSER.get()));
        IncarnationPacketHandler.INSTANCE.sendToServer(new TakeoverRequestC2SPacket());
        tick(2);
        run(alex, "/jjk_takeover_accept " + dev.getUUID());

        run(dev, "/sai_incarnation innateSeverance visit");
        run(dev, "/sai_incarnation innateSeverance visit");
        assertEquals(IncarnationItems.TECHNIQUE_CHOOSER.get(), alex.getInventory().f_35974_.get(0).getItem());

        // So does one that holds the body while the vessel is away.
        StandInLauncher.leave(alex);
        tick(2);
        // With alex offline, each visit is followed by a 40-tick wait, and only after both is alex
        // joined again, with slot 0 then checked.
        run(dev, "/sai_incarnation innateSeverance visit");
        tick(40);
        run(dev, "/sai_incarnation innateSeverance visit");
        tick(40);
        alex = StandInLauncher.join(server, "Alex");
        tick(2);
        assertEquals(IncarnationItems.TECHNIQUE_CHOOSER.get(), alex.getInventory().f_35974_.get(0).getItem());

        // So does one that challenges its vessel in the middle of a takeover.
        IncarnationPacketHandler.INSTANCE.sendToServer(new TakeoverRequestC2SPacket());
        tick(2);
        run(alex, "/jjk_takeover_accept " + dev.getUUID());
        run(dev, "/sai_incarnation innateSeverance");
        tick(320);
        assertEquals(IncarnationItems.TECHNIQUE_CHOOSER.get(), alex.getInventory().f_35974_.get(0).getItem());
    }
}
