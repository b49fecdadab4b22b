/*
 * Active Objects entity for the DESIGNS table: each preloaded row pairs a required space key with
 * a required design key, each at most 255 characters.
 */
package net.renveno.confluence.skin.core.designs;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Preload
@Table("DESIGNS")
public interface DesignAssignment extends Entity
{
    @NotNull
    @StringLength(value = 255)
    String getSpaceKey();
    void setSpaceKey(String spaceKey);

    @NotNull
    @StringLength(value = 255)
    String getDesignKey();
    void setDesignKey(String designKey);
}
