/*
 * Keeps header background configurations in Active Objects, found by space key and page image
 * mode, and serves them as models with a resolved download path. Reads go through a shared cache
 * keyed by space and mode. Every write or delete clears the whole cache rather than single keys,
 * so the next read rebuilds entries from the database. Global configurations use a null space key,
 * which find() matches with IS NULL.
 */
package net.renveno.confluence.skin.core.header.service;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheManager;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import net.java.ao.DBParam;
import net.renveno.confluence.skin.core.header.dao.HeaderConfigurationEntity;
import net.renveno.confluence.skin.core.header.rest.HeaderConfigurationModel;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("headerConfigurationService")
public class HeaderConfigurationServiceImpl implements HeaderConfigurationService {

    private static final String CACHE_NAME = HeaderConfigurationServiceImpl.class.getName() + ".cache";

    private final ActiveObjects ao;
    private final AttachmentManager attachmentManager;
    private final Cache cache;

    @Autowired
    public HeaderConfigurationServiceImpl(@ComponentImport ActiveObjects ao, @ComponentImport AttachmentManager attachmentManager,
                                          @ComponentImport CacheManager cacheManager) {
        this.ao = ao;
        this.attachmentManager = attachmentManager;
        this.cache = cacheManager.getCache(CACHE_NAME);
    }

    @Override
    public HeaderConfigurationModel getConfigurationBySpaceKey(String spaceKey, Integer pageImageMode) {
        // String concatenation turns a null space key into "null". The global entry for mode 1 is
        // cached as "null/1", and space DOC as "DOC/1".
        String cacheKey = spaceKey + "/" + pageImageMode;
        HeaderConfigurationModel model = (HeaderConfigurationModel) cache.get(cacheKey);
        // When no row exists, the method returns null without caching anything, so absent
        // configurations reach the database on every call.
        if (model == null) {
            HeaderConfigurationEntity[] entities = find(spaceKey, pageImageMode);
            if (entities.length == 0) {
                return null;
            }
            model = new HeaderConfigurationModel(entities[0]);
            // The download path is resolved once, when the entry is cached. A later change to the
            // attachment shows only after the cache is cleared.
            model.setDownloadPath(getDownloadPath(entities[0]));
            cache.put(cacheKey, model);
        }
        return model;
    }

    @Override
    public void deleteConfigurationBySpaceKey(String spaceKey, Integer pageImageMode) {
        ao.delete(find(spaceKey, pageImageMode));
        invalidateCache();
    }

    @Override
    public void updateOrCreateConfiguration(HeaderConfigurationModel model) {
        // A missing mode defaults to the content page mode. An attachment id of 0 is stored as
        // null, meaning no uploaded image.
        Integer mode = model.getPageImageMode() != null ? model.getPageImageMode() : HeaderConfigurationEntity.CONTENT_PAGE_MODE;
        Long attachmentId = model.getAttachmentId() != 0 ? model.getAttachmentId() : null;
        HeaderConfigurationEntity[] entities = find(model.getSpaceKey(), mode);
        HeaderConfigurationEntity entity;
        // Only the first row for the space and mode is updated. A new row is created with just the
        // key columns and is filled in below.
        if (entities.length > 0) {
            entity = entities[0];
        } else {
            entity = ao.create(HeaderConfigurationEntity.class, new DBParam("SPACE_KEY", model.getSpaceKey()),
                    new DBParam("PAGE_IMAGE_MODE", mode));
        }
        entity.setAttachmentId(attachmentId);
        entity.setCompleteModuleKey(model.getCompleteModuleKey());
        // Height and position are overwritten only when given; a null height or a blank position
        // keeps the stored value.
        if (model.getImageHeight() != null) {
            entity.setImageHeight(model.getImageHeight());
        }
        if (StringUtils.isNotBlank(model.getImagePosition())) {
            entity.setImagePosition(model.getImagePosition());
        }
        entity.save();
        invalidateCache();
    }

    @Override
    public boolean hasConfigurationsByAttachment(Attachment attachment) {
        return ao.count(HeaderConfigurationEntity.class, "ATTACHMENT_ID = ?", attachment.getId()) > 0;
    }

    @Override
    public void deleteConfigurationByAttachment(Attachment attachment) {
        ao.delete(ao.find(HeaderConfigurationEntity.class, "ATTACHMENT_ID = ?", attachment.getId()));
        invalidateCache();
    }

    @Override
    public void invalidateCache() {
        cache.removeAll();
    }

    /**
     * SQL never matches NULL with "=", so a global lookup needs IS NULL instead of a bound
     * parameter.
     */
    private HeaderConfigurationEntity[] find(String spaceKey, Integer pageImageMode) {
        if (spaceKey == null) {
            return ao.find(HeaderConfigurationEntity.class, "SPACE_KEY IS NULL AND PAGE_IMAGE_MODE = ?", pageImageMode);
        }
        return ao.find(HeaderConfigurationEntity.class, "SPACE_KEY = ? AND PAGE_IMAGE_MODE = ?", spaceKey, pageImageMode);
    }

    /**
     * An uploaded image is served from its attachment, a design image from the design's
     * resources. Null when neither is there.
     */
    private String getDownloadPath(HeaderConfigurationEntity entity) {
        // An attachment id takes precedence over a module key. If the attachment is gone, the
        // result is null, with no fallback to the module key.
        if (entity.getAttachmentId() != null && entity.getAttachmentId() != 0) {
            Attachment attachment = attachmentManager.getAttachment(entity.getAttachmentId());
            return attachment != null ? attachment.getDownloadPath() : null;
        }
        if (StringUtils.isNotBlank(entity.getCompleteModuleKey())) {
            return "/download/resources/" + entity.getCompleteModuleKey();
        }
        return null;
    }
}
