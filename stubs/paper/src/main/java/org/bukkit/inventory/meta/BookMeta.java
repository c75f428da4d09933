// Stand-in for the Paper server: a book's title, author, generation and pages.
package org.bukkit.inventory.meta;

import java.util.List;

import net.kyori.adventure.text.Component;

public class BookMeta extends ItemMeta {
    public void title(Component title) { put("title", title); }

    public void author(Component author) { put("author", author); }

    public void setGeneration(Generation generation) { put("generation", generation.name()); }

    public void pages(List<Component> pages) { put("pages", List.copyOf(pages)); }

    public enum Generation { ORIGINAL }
}
