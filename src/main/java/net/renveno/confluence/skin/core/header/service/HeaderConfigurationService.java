package net.renveno.confluence.skin.core.header.service;

import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.confluence.pages.Attachment;

import net.renveno.confluence.skin.core.header.rest.HeaderConfigurationModel;

/**
 * Header background configurations, one per space (null: global) and page image mode.
 */
@Transactional
public interface HeaderConfigurationService {

    /**
     * The configuration with its download path filled, or null when there is none.
     */
    HeaderConfigurationModel getConfigurationBySpaceKey(String spaceKey, Integer pageImageMode);

    void deleteConfigurationBySpaceKey(String spaceKey, Integer pageImageMode);

    /**
     * Saves the model under its space key and page image mode (content page mode when none).
     */
    void updateOrCreateConfiguration(HeaderConfigurationModel model);

    boolean hasConfigurationsByAttachment(Attachment attachment);

    void deleteConfigurationByAttachment(Attachment attachment);

    void invalidateCache();

}
