/*
 * Active Objects entity that stores a section's required key, its content of unlimited length and
 * an optional space key; it is preloaded.
 */
package net.renveno.confluence.skin.core.macros.sections.dao;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;

@Preload
public interface SectionEntity extends Entity {

    @NotNull
    String getKey();

    void setKey(String key);

    @StringLength(StringLength.UNLIMITED)
    String getContent();

    void setContent(String content);

    String getSpaceKey();

    void setSpaceKey(String spaceKey);


}
