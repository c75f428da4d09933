// Stand-in for the Paper server: the entity types, with their classes and sizes.
package org.bukkit.entity;

import java.util.Locale;

/**
 * Only a few of Paper's types, each with a fixed width and height, which Paper's EntityType does
 * not carry.
 */
public enum EntityType {
    ENDERMAN(Enderman.class, 0.6, 2.9), HUSK(Mob.class, 0.6, 1.95), ZOMBIE(Mob.class, 0.6, 1.95),
    SPIDER(Mob.class, 1.4, 0.9), BOGGED(Mob.class, 0.6, 1.99), WITCH(Mob.class, 0.6, 1.95),
    WITHER_SKELETON(Mob.class, 0.7, 2.4), PLAYER(Player.class, 0.6, 1.8), MANNEQUIN(Mannequin.class, 0.6, 1.8),
    ITEM(Item.class, 0.25, 0.25), EXPERIENCE_ORB(ExperienceOrb.class, 0.5, 0.5), INTERACTION(Interaction.class, 1.0, 1.0),
    BLOCK_DISPLAY(BlockDisplay.class, 0.0, 0.0), ITEM_DISPLAY(ItemDisplay.class, 0.0, 0.0),
    TEXT_DISPLAY(TextDisplay.class, 0.0, 0.0);

    private final Class<? extends Entity> entityClass;
    private final double width;
    private final double height;

    EntityType(Class<? extends Entity> entityClass, double width, double height) {
        this.entityClass = entityClass;
        this.width = width;
        this.height = height;
    }

    public Class<? extends Entity> getEntityClass() { return entityClass; }

    double width() { return width; }

    double height() { return height; }

    /** "Wither Skeleton" for WITHER_SKELETON. */
    String displayName() {
        StringBuilder name = new StringBuilder();
        for (String word : name().toLowerCase(Locale.ROOT).split("_")) {
            if (!name.isEmpty()) name.append(' ');
            name.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return name.toString();
    }
}
