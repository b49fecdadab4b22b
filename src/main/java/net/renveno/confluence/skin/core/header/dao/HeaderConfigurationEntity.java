package net.renveno.confluence.skin.core.header.dao;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Default;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

/**
 * Header (background) configuration entity
 */
@Preload
@Table("Header")
public interface HeaderConfigurationEntity extends Entity {
    Integer CONTENT_PAGE_MODE = 1;
    Integer START_PAGE_MODE = 2;

    /**
     * Space key
     * - When the value is null, then it is a global configuration
     * - When the value is filled, then it is a space-based configuration
     */
    @Indexed
    String getSpaceKey();
    void setSpaceKey(final String value);

    /**
     * Image height
     */
    @NotNull
    @Default("120")
    Integer getImageHeight();
    void setImageHeight(final Integer value);

    /**
     * Page image mode
     * - ContentPage
     * - StartPage
     */
    @Indexed
    @NotNull
    @Default("1")
    Integer getPageImageMode();
    void setPageImageMode(final Integer value);

    /**
     * Attachment id
     */
    @Indexed
    Long getAttachmentId();
    void setAttachmentId(final Long value);

    /**
     * The module key of the design that contains the image
     */
    String getCompleteModuleKey();
    void setCompleteModuleKey(final String value);

    /**
     * Image position
     */
    @NotNull
    @Default("top center")
    String getImagePosition();
    void setImagePosition(final String value);

}
