// Stand-in for the Paper server: a display showing text.
package org.bukkit.entity;

import net.kyori.adventure.text.Component;

import org.bukkit.Color;

public class TextDisplay extends Display {
    private Component text;

    public TextDisplay() {
        super(EntityType.TEXT_DISPLAY);
    }

    public Component text() { return text; }

    public void text(Component text) { this.text = text; }

    public void setAlignment(TextAlignment alignment) { settings.put("alignment", alignment); }
    public void setLineWidth(int width) { settings.put("line_width", width); }
    public void setDefaultBackground(boolean background) { settings.put("default_background", background); }
    public void setBackgroundColor(Color color) { settings.put("background", color); }
    public void setShadowed(boolean shadowed) { settings.put("shadowed", shadowed); }
    public void setSeeThrough(boolean seeThrough) { settings.put("see_through", seeThrough); }

    /**
     * Only CENTER exists here; Paper's TextAlignment also has LEFT and RIGHT.
     */
    public enum TextAlignment { CENTER }
}
