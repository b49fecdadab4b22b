/*
 * Resolves the header background image configuration for a space and turns it into inline CSS
 * values. When the space has no configuration of its own, it falls back to the global one. Each
 * instance method goes through getHeaderConfiguration, which maps the landing-page flag to a
 * page-image mode and asks the service once or twice. Static helpers build HeaderImageModel lists
 * from design resources and uploaded attachments. isActiveImage matches one of these models
 * against a stored configuration. Fixed lists of vertical and horizontal image positions are
 * exposed for choosing a position.
 */
package net.renveno.confluence.skin.core.header;

import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.setup.settings.DarkFeatures;
import com.atlassian.plugin.elements.ResourceDescriptor;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.renveno.confluence.skin.core.darkfeature.DarkFeatureKeys;
import net.renveno.confluence.skin.core.designs.DesignModuleDescriptor;
import net.renveno.confluence.skin.core.header.dao.HeaderConfigurationEntity;
import net.renveno.confluence.skin.core.header.rest.HeaderBackgroundResource;
import net.renveno.confluence.skin.core.header.rest.HeaderConfigurationModel;
import net.renveno.confluence.skin.core.header.rest.HeaderImageModel;
import net.renveno.confluence.skin.core.header.service.HeaderConfigurationService;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * Hilfsmethodenansammlung für die Kopfbild-Sektion im Theme.
 */
public class BackgroundImageHelper {

    private static final List<String> IMAGE_POSITIONS_VERTICAL = Arrays.asList("top", "center", "bottom");
    private static final List<String> IMAGE_POSITIONS_HORIZONTAL = Arrays.asList("left", "center", "right");
    /**
     * An immutable map keyed by fixed names. The two position getters look up these same strings,
     * so the keys must stay in step with them.
     */
    private static final Map<String, List<String>> IMAGE_POSITIONS = ImmutableMap.<String, List<String>>builder()
            .put("image-positions-vertical", IMAGE_POSITIONS_VERTICAL)
            .put("image-positions-horizontal", IMAGE_POSITIONS_HORIZONTAL)
            .build();

    private HeaderConfigurationService headerConfigurationService;

    public BackgroundImageHelper(HeaderConfigurationService headerConfigurationService) {
        this.headerConfigurationService = headerConfigurationService;
    }

    public HeaderConfigurationModel getHeaderConfiguration(String spaceKey, String isLandingPageStr) {
        // Only the exact string "true" selects start-page mode; null, "TRUE" or "yes" all give the
        // content-page mode.
        boolean isLandingPage = "true".equals(isLandingPageStr);
        Integer pageImageMode = isLandingPage ? HeaderConfigurationEntity.START_PAGE_MODE : HeaderConfigurationEntity.CONTENT_PAGE_MODE;

        HeaderConfigurationModel headerConfig = this.headerConfigurationService.getConfigurationBySpaceKey(spaceKey, pageImageMode);
//        Global
        if (headerConfig == null) {
            // A null space key asks the service for the global configuration, and the page mode is
            // kept. For example, space "DOC" with no start-page configuration of its own gets the
            // global start-page one.
            headerConfig = this.headerConfigurationService.getConfigurationBySpaceKey(null, pageImageMode);
        }
        return headerConfig;
    }

    public String getInlineHeaderStyle(String spaceKey, String isLandingPageStr) {
        HeaderConfigurationModel headerConfiguration = getHeaderConfiguration(spaceKey, isLandingPageStr);
        // With no configuration, or with a blank download path, the method returns an empty string
        // so no broken url() is emitted.
        if (headerConfiguration == null) return "";
        String downloadPath = headerConfiguration.getDownloadPath();
        if (StringUtils.isBlank(downloadPath)) return "";

        StringBuilder inlineStyleBuilder = new StringBuilder();

        // For example, path /download/x.png and position "center top" give
        // "background-image:url(/download/x.png); background-position:center top;". The position
        // is inserted as stored, without being matched against the position lists.
        inlineStyleBuilder
                .append("background-image:url(").append(downloadPath).append("); ")
                .append("background-position:").append(headerConfiguration.getImagePosition()).append(";");

        return inlineStyleBuilder.toString();
    }

    public String getInlineHeaderHeight(String spaceKey, String isLandingPageStr) {
        HeaderConfigurationModel headerConfiguration = getHeaderConfiguration(spaceKey, isLandingPageStr);
        // The height depends only on a configuration being found, not on an image being set. For
        // example, height 200 gives "min-height:200px;".
        if (headerConfiguration == null) return "";
        StringBuilder inlineStyleBuilder = new StringBuilder();
        inlineStyleBuilder
                .append("min-height:")
                .append(headerConfiguration.getImageHeight())
                .append("px;");

        return inlineStyleBuilder.toString();
    }

    public String getBackgroundImage(String spaceKey, String isLandingPageStr) {
        HeaderConfigurationModel headerConfiguration = getHeaderConfiguration(spaceKey, isLandingPageStr);

        // Returns null when there is no configuration, unlike the inline-style methods, which
        // return "".
        if (headerConfiguration != null) {
            return headerConfiguration.getDownloadPath();
        }
        return null;
    }

    public List<String> getImagePositionsVertical() {
        return IMAGE_POSITIONS.get("image-positions-vertical");
    }

    public List<String> getImagePositionsHorizontal() {
        return IMAGE_POSITIONS.get("image-positions-horizontal");
    }

    /**
     * Each design background resource becomes a "design" model. Its key is the design's complete
     * key plus "/" plus the resource name, and its path is /download/resources/ followed by that
     * key. For example, key "plugin:design" and resource "bg.jpg" give "plugin:design/bg.jpg".
     * These models get no attachment id, so isActiveImage compares them by module key.
     */
    public static List<HeaderImageModel> getDesignImages(DesignModuleDescriptor design) {
        List<HeaderImageModel> headerImageModels = new ArrayList<>();
        List<ResourceDescriptor> backgroundImages = design.getBackgroundImages();
        for (ResourceDescriptor backgroundImage : backgroundImages) {
            String completeModuleKey = design.getCompleteKey() + "/" + backgroundImage.getName();
            HeaderImageModel headerImageModel = new HeaderImageModel();
            headerImageModel.setType("design");
            headerImageModel.setCompleteModuleKey(completeModuleKey);
            headerImageModel.setPath("/download/resources/" + completeModuleKey);
            headerImageModels.add(headerImageModel);
        }

        return headerImageModels;
    }

    public static List<HeaderImageModel> getHeaderImages(List<Attachment> attachments, String type) {
        List<HeaderImageModel> headerImageModels = new ArrayList<>();
        // Only attachments whose file name starts with BACKGROUND_HEADER_IMAGE_NAME count as
        // header images; all others are skipped. Each match keeps its attachment id and download
        // path and is labelled with the caller's type.
        List<Attachment> uploadedImages = attachments
                .stream()
                .filter(s -> s.getFileName().startsWith(HeaderBackgroundResource.BACKGROUND_HEADER_IMAGE_NAME))
                .collect(Collectors.toList());
        for (Attachment uploadedImage : uploadedImages) {
            HeaderImageModel headerImageModel = new HeaderImageModel();
            headerImageModel.setType(type);
            headerImageModel.setAttachmentId(uploadedImage.getId());
            headerImageModel.setPath(uploadedImage.getDownloadPath());
            headerImageModels.add(headerImageModel);
        }

        return headerImageModels;
    }

    public static Boolean isActiveImage(HeaderConfigurationModel headerModel, HeaderImageModel model) {
        if (headerModel == null || model == null) {
            return false;
        }

        // Without usable attachment ids, compare by design module key
        if (headerModel.getAttachmentId() == 0 || model.getAttachmentId() == null) {
            // When the ids cannot decide, an empty module key on either side counts as no match,
            // so two empty keys are never equal.
            if (StringUtils.isEmpty(headerModel.getCompleteModuleKey())) {
                return false;
            }
            if (StringUtils.isEmpty(model.getCompleteModuleKey())) {
                return false;
            }
            return headerModel.getCompleteModuleKey().equals(model.getCompleteModuleKey());
        }

        // Both ids are usable here and are compared by value; for example, 42 and 42 match, while
        // 42 and 43 do not.
        return NumberUtils.compare(model.getAttachmentId(), headerModel.getAttachmentId()) == 0;
    }

    public static Boolean isContentBackgroundImage(DarkFeatures darkFeatures) {
        // True only when the HEADER_IMAGE_IN_BACKGROUND dark feature is enabled.
        return darkFeatures.isFeatureEnabled(DarkFeatureKeys.HEADER_IMAGE_IN_BACKGROUND);
    }

}
