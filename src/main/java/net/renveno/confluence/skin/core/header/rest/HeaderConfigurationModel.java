/*
 * Header background configuration held as entries of a raw HashMap, so Jackson reads and writes it
 * as a JSON object keyed by the constant names, ignoring unknown properties. Typed getters and
 * setters wrap get and put, and the entity constructor copies stored rows into the same map.
 */
package net.renveno.confluence.skin.core.header.rest;

import com.atlassian.confluence.api.serialization.RestEnrichable;

import java.util.HashMap;

import net.renveno.confluence.skin.core.header.dao.HeaderConfigurationEntity;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@RestEnrichable
@JsonIgnoreProperties(ignoreUnknown = true)
public class HeaderConfigurationModel extends HashMap {
    private static final String KEY_DOWNLOAD_PATH = "downloadPath";
    private static final String KEY_ATTACHMET_ID = "attachmentId";
    private static final String KEY_MODULE_KEY = "completeModuleKey";
    private static final String KEY_SPACE_KEY = "spaceKey";
    private static final String KEY_IMAGE_HEIGHT = "imageHeight";
    private static final String KEY_IMAGE_POSITION = "imagePosition";
    private static final String KEY_PAGE_IMAGE_MODE = "pageImageMode";

    public HeaderConfigurationModel() {
    }

    /**
     * Copies all six entity columns; downloadPath is not part of the entity and stays absent until
     * setDownloadPath is called.
     */
    public HeaderConfigurationModel(HeaderConfigurationEntity entity) {
        setSpaceKey(entity.getSpaceKey());
        setImageHeight(entity.getImageHeight());
        setPageImageMode(entity.getPageImageMode());
        setImagePosition(entity.getImagePosition());
        setAttachmentId(entity.getAttachmentId());
        setCompleteModuleKey(entity.getCompleteModuleKey());
    }

    public String getDownloadPath() {
        return (String) get(KEY_DOWNLOAD_PATH);
    }

    public void setDownloadPath(String downloadPath) {
        put(KEY_DOWNLOAD_PATH, downloadPath);
    }

    public String getSpaceKey() {
        return (String) get(KEY_SPACE_KEY);
    }

    public void setSpaceKey(String spaceKey) {
        put(KEY_SPACE_KEY, spaceKey);
    }

    public Integer getImageHeight() {
        return (Integer) get(KEY_IMAGE_HEIGHT);
    }

    public void setPageImageMode(Integer pageImageMode) {
        put(KEY_PAGE_IMAGE_MODE, pageImageMode);
    }

    public Integer getPageImageMode() {
        return (Integer) get(KEY_PAGE_IMAGE_MODE);
    }

    public void setImageHeight(Integer imageHeight) {
        put(KEY_IMAGE_HEIGHT, imageHeight);
    }

    public String getImagePosition() {
        return (String) get(KEY_IMAGE_POSITION);
    }

    public void setImagePosition(String imagePosition) {
        put(KEY_IMAGE_POSITION, imagePosition);
    }

    public void setAttachmentId(Long attachmentId) {
        put(KEY_ATTACHMET_ID, attachmentId);
    }

    public Long getAttachmentId() {
        // Parses through toString so the value works whether the setter stored a Long or JSON
        // deserialization stored another number type. For example, an Integer 42 becomes "42" and
        // then 42L. A missing key yields 0L, never null.
        return get(KEY_ATTACHMET_ID) != null ? Long.parseLong(get(KEY_ATTACHMET_ID).toString()) : 0L;
    }

    public void setCompleteModuleKey(String completeModuleKey) {
        put(KEY_MODULE_KEY, completeModuleKey);
    }

    public String getCompleteModuleKey() {
        return (String) get(KEY_MODULE_KEY);
    }
}
