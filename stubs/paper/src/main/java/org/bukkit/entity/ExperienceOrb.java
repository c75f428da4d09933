// Stand-in for the Paper server: experience lying in the world.
package org.bukkit.entity;

public class ExperienceOrb extends Entity {
    private int experience;

    public ExperienceOrb() {
        super(EntityType.EXPERIENCE_ORB);
    }

    public void setExperience(int experience) { this.experience = experience; }
}
