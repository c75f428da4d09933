// Stand-in for the Paper server: the settings for loading or creating a world.
package org.bukkit;

import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.generator.ChunkGenerator;

public class WorldCreator {
    private final String name;
    private long seed = ThreadLocalRandom.current().nextLong();
    private World.Environment environment = World.Environment.NORMAL;
    private ChunkGenerator generator;

    public WorldCreator(String name) {
        this.name = name;
    }

    public WorldCreator seed(long seed) {
        this.seed = seed;
        return this;
    }

    /**
     * The environment is only recorded; unlike Paper, Server.createWorld never reads it.
     */
    public WorldCreator environment(World.Environment environment) {
        this.environment = environment;
        return this;
    }

    public WorldCreator generator(ChunkGenerator generator) {
        this.generator = generator;
        return this;
    }

    public String name() { return name; }
    public long seed() { return seed; }
    public World.Environment environment() { return environment; }
    public ChunkGenerator generator() { return generator; }

    /** The loaded world of that name, or the world loaded or created from its folder. */
    public World createWorld() {
        return Bukkit.getServer().createWorld(this);
    }
}
