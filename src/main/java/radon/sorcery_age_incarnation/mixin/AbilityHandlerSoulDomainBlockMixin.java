/*
 * Cancels ability triggers at their start when a domain-like ability is used in the soul dimension
 * on the server, returning FAILURE so the original trigger body never runs. isBlockedDomainAbility
 * decides what counts: amplification abilities always pass, isDomain abilities are blocked, and
 * otherwise the registry key path is matched by substring. ServerPlayer owners get a red chat
 * message, and other owners are refused silently.
 */
package radon.sorcery_age_incarnation.mixin;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import radon.jujutsu_kaisen.ability.AbilityHandler;
import radon.jujutsu_kaisen.ability.JJKAbilities;
import radon.jujutsu_kaisen.ability.base.Ability;
import radon.sorcery_age_incarnation.event.InnateDomainDuelManager;

@Mixin(value = AbilityHandler.class, remap = false)
public abstract class AbilityHandlerSoulDomainBlockMixin {

    @Inject(method = "trigger", at = @At("HEAD"), cancellable = true)
    private static void sorceryAgeIncarnation$blockDomainsInSoul(LivingEntity owner, Ability ability, CallbackInfoReturnable<Ability.Status> cir) {
        // Client-side levels and null arguments go straight through to the normal trigger.
        if (owner == null || ability == null || owner.m_9236_().f_46443_) {
            return;
        }
        if (!(owner.m_9236_() instanceof ServerLevel level) || !InnateDomainDuelManager.isSoulDimension(level)) {
            return;
        }
        if (!isBlockedDomainAbility(ability)) {
            return;
        }
        if (owner instanceof ServerPlayer serverPlayer) {
            serverPlayer.m_213846_(
                Component.m_237113_("Domains are sealed inside the innate domain.").m_130940_(ChatFormatting.RED)
            );
        }
        cir.setReturnValue(Ability.Status.FAILURE);
    }

    /**
     * Amplification is checked first, so a key path containing both "domain" and "amplification"
     * is still allowed.
     */
    private static boolean isBlockedDomainAbility(Ability ability) {
        if (isDomainAmplificationAbility(ability)) {
            return false;
        }
        if (ability.isDomain()) {
            return true;
        }
        // An ability with no registry key can only be blocked through isDomain.
        ResourceLocation key = JJKAbilities.getKey(ability);
        if (key == null) {
            return false;
        }
        String path = key.m_135815_();
        // This is a plain substring match, so any path containing "wicker" is blocked as well.
        return path.contains("domain") || path.contains("wicker");
    }

    private static boolean isDomainAmplificationAbility(Ability ability) {
        ResourceLocation key = JJKAbilities.getKey(ability);
        if (key != null && key.m_135815_().contains("amplification")) {
            return true;
        }
        // The lower-cased class name is the fallback, so an amplification ability is recognised
        // even when its key lacks the word or is null.
        return ability.getClass().getName().toLowerCase().contains("amplification");
    }
}
