// Stand-in for the Paper server: the sound events the plug-in names by constant.
package org.bukkit;

public enum Sound {
    BLOCK_NOTE_BLOCK_BASEDRUM("block.note_block.basedrum"),
    ENTITY_SPIDER_STEP("entity.spider.step"),
    ENTITY_WARDEN_HEARTBEAT("entity.warden.heartbeat"),
    ENTITY_WARDEN_ROAR("entity.warden.roar"),
    ENTITY_WITHER_SPAWN("entity.wither.spawn");

    private final String key;

    Sound(String key) {
        this.key = key;
    }

    public NamespacedKey getKey() { return NamespacedKey.minecraft(key); }
}
