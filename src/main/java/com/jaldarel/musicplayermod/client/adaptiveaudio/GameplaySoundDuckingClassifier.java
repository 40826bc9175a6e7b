/*
 * Classifies a gameplay sound name into a ducking trigger level, or none, so loud or threatening
 * sounds can lower music. Names are first normalized to lowercase with any namespace prefix
 * removed, then checked from the strongest tier down: exact critical names, exact major names,
 * danger (an exact list plus fireball and impact name patterns), and finally combat name patterns.
 * The first tier that matches decides the result.
 */
package com.jaldarel.musicplayermod.client.adaptiveaudio;

import java.util.Locale;
import java.util.Optional;
import java.util.Set;

public final class GameplaySoundDuckingClassifier {
    private static final Set<String> CRITICAL_SOUNDS = Set.of(
            "entity.creeper.primed",
            "entity.generic.explode",
            "entity.tnt.primed",
            "entity.wither.spawn",
            "entity.wither.death",
            "entity.ender_dragon.death",
            "entity.lightning_bolt.thunder"
    );

    private static final Set<String> MAJOR_SOUNDS = Set.of(
            "entity.ender_dragon.growl",
            "entity.ender_dragon.flap",
            "entity.ender_dragon.shoot",
            "entity.wither.ambient",
            "entity.wither.shoot",
            "entity.wither.break_block",
            "entity.warden.emerge",
            "entity.warden.roar",
            "entity.warden.sonic_boom",
            "entity.ghast.warn",
            "entity.ghast.scream",
            "entity.ravager.roar",
            "entity.elder_guardian.curse"
    );

    private static final Set<String> DANGEROUS_PROJECTILE_AND_ABILITY_SOUNDS = Set.of(
            "entity.ghast.shoot",
            "entity.blaze.shoot",
            "item.firecharge.use",
            "entity.breeze.shoot",
            "entity.breeze.wind_burst",
            "entity.wind_charge.wind_burst",
            "entity.shulker.shoot",
            "entity.evoker.prepare_attack",
            "entity.evoker.cast_spell",
            "entity.vex.charge",
            "entity.guardian.attack",
            "entity.llama.spit",
            "entity.trident.throw",
            "entity.trident.hit",
            "entity.arrow.shoot",
            "entity.arrow.hit",
            "entity.arrow.hit_player",
            "item.crossbow.shoot",
            "item.mace.smash_air",
            "item.mace.smash_ground",
            "item.mace.heavy_smash_air",
            "item.mace.heavy_smash_ground"
    );

    /**
     * Tiers are checked strongest first, so a name matching several rules gets the highest
     * trigger; for example "minecraft:entity.player.attack.strong" normalizes to
     * "entity.player.attack.strong", misses the sets and danger patterns, and contains ".attack."
     * so it returns COMBAT.
     */
    public Optional<AdaptiveDuckingTrigger> classify(String rawSoundName) {
        String soundName = normalize(rawSoundName);
        // Null, blank and whitespace-only names all normalize to empty and produce no trigger.
        if (soundName.isEmpty()) return Optional.empty();
        if (CRITICAL_SOUNDS.contains(soundName)) return Optional.of(AdaptiveDuckingTrigger.CRITICAL);
        if (MAJOR_SOUNDS.contains(soundName)) return Optional.of(AdaptiveDuckingTrigger.MAJOR);
        if (matchesDanger(soundName)) return Optional.of(AdaptiveDuckingTrigger.DANGER);
        if (matchesCombat(soundName)) return Optional.of(AdaptiveDuckingTrigger.COMBAT);
        return Optional.empty();
    }

    private static boolean matchesDanger(String soundName) {
        return DANGEROUS_PROJECTILE_AND_ABILITY_SOUNDS.contains(soundName)
                || isFireballCue(soundName)
                || isProjectileImpactCue(soundName);
    }

    private static boolean isFireballCue(String soundName) {
        // Needs both a fireball-family word and an action suffix: "entity.small_fireball.hit"
        // matches as DANGER, while a fireball name ending in something like ".ambient" does not.
        boolean fireballFamily = soundName.contains("fireball") || soundName.contains("firecharge");
        return fireballFamily && (soundName.endsWith(".shoot")
                || soundName.endsWith(".use")
                || soundName.endsWith(".hit")
                || soundName.endsWith(".explode"));
    }

    private static boolean isProjectileImpactCue(String soundName) {
        // Any name ending in ".hit_player" or ".hit_ground" counts, whatever the entity or item
        // prefix.
        return soundName.endsWith(".hit_player")
                || soundName.endsWith(".hit_ground")
                || soundName.equals("entity.splash_potion.break")
                || soundName.equals("entity.lingering_potion.throw");
    }

    private static boolean matchesCombat(String soundName) {
        // The sweep suffix is accepted for any prefix, before the entity-only checks below.
        if (soundName.endsWith(".sweep_attack")) return true;
        // Entity names match on any ".attack" suffix or segment, so "entity.x.attack_big" and
        // "entity.x.attack.strong" both count; non-entity names fall through to the exact item
        // list.
        if (soundName.startsWith("entity.")) {
            return soundName.endsWith(".attack")
                    || soundName.contains(".attack.")
                    || soundName.contains(".attack_")
                    || soundName.endsWith(".fangs_attack");
        }
        return soundName.equals("item.trident.throw")
                || soundName.equals("item.crossbow.shoot")
                || soundName.equals("item.mace.smash_air")
                || soundName.equals("item.mace.smash_ground")
                || soundName.equals("item.mace.heavy_smash_air")
                || soundName.equals("item.mace.heavy_smash_ground");
    }

    private static String normalize(String rawSoundName) {
        if (rawSoundName == null) return "";
        // Locale.ROOT keeps lowercasing independent of the user's locale, so set lookups match on
        // every system.
        String normalized = rawSoundName.trim().toLowerCase(Locale.ROOT);
        if (normalized.isEmpty()) return "";
        int namespaceSeparator = normalized.indexOf(':');
        // Only the text after the first colon is kept, and only if something follows it: "
        // Minecraft:Entity.Arrow.Hit " becomes "entity.arrow.hit", but "foo:" is kept whole
        // because the colon is the last character.
        return namespaceSeparator >= 0 && namespaceSeparator < normalized.length() - 1
                ? normalized.substring(namespaceSeparator + 1)
                : normalized;
    }
}
