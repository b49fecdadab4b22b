/*
 * Backs the space administration page for choosing header background images. execute checks the
 * theme license and calls the configuration service's invalidateCache. The view then reads the
 * getters for the space's design, the candidate images and the content-page and start-page
 * configurations. Images from three sources are merged into one list. Each configuration is looked
 * up for the space first and then globally. Collaborators arrive through setters, and every getter
 * reaches the space through getSpaceKey, which dereferences getSpace() without a null check.
 */
package net.renveno.confluence.skin.core.header;

import com.atlassian.confluence.spaces.actions.AbstractSpaceAdminAction;
import com.atlassian.confluence.spaces.actions.SpaceAware;
import com.atlassian.confluence.util.breadcrumbs.Breadcrumb;
import com.atlassian.confluence.util.breadcrumbs.BreadcrumbAware;
import com.atlassian.confluence.util.breadcrumbs.SpaceAdminActionBreadcrumb;
import com.atlassian.soy.renderer.SoyTemplateRenderer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.renveno.confluence.skin.core.GuThemeHelper;
import net.renveno.confluence.skin.core.designs.DesignManager;
import net.renveno.confluence.skin.core.designs.DesignModuleDescriptor;
import net.renveno.confluence.skin.core.header.dao.HeaderConfigurationEntity;
import net.renveno.confluence.skin.core.header.rest.HeaderConfigurationModel;
import net.renveno.confluence.skin.core.header.rest.HeaderImageModel;
import net.renveno.confluence.skin.core.header.service.HeaderConfigurationService;

public class SpaceBackgroundImagesAction extends AbstractSpaceAdminAction implements SpaceAware, BreadcrumbAware {

    private SoyTemplateRenderer soyTemplateRenderer;
    private DesignManager designManager;
    private GuThemeHelper guThemeHelper;
    private HeaderConfigurationService headerConfigurationService;


    @Override
    public String execute() throws Exception {
        // An invalid license returns the "themelicenseexpired" result before the cache call, so
        // nothing else in execute runs.
        if (!guThemeHelper.getLicenseStatus().isValidLicense()) {
            return "themelicenseexpired";
        }

        // Reached only with a valid license, so it runs on every licensed load of this page,
        // before the success result hands over to the view.
        headerConfigurationService.invalidateCache();

        return "success";
    }

    @Override
    public boolean isSpaceRequired() {
        // Declares that the action works on a space; getSpaceKey and getImages call getSpace() and
        // use space without checking for null.
        return true;
    }

    @Override
    public boolean isViewPermissionRequired() {
        return true;
    }

    @Override
    public Breadcrumb getBreadcrumb() {
        return new SpaceAdminActionBreadcrumb(this, space);
    }

    public String getSpaceKey() {
        return getSpace().getKey();
    }

    public DesignModuleDescriptor getDesign() {
        // getImages uses this descriptor as the source of the design-supplied images.
        return designManager.getSpaceOrGlobalDesignDescriptor(getSpaceKey());
    }

    public List<HeaderImageModel> getImages() {
        DesignModuleDescriptor design = getDesign();
        List<HeaderImageModel> headerImageModels = new ArrayList<>();

        // The list order is fixed: design images first, then this space's description attachments
        // tagged "space", then the global description attachments tagged "global", and the view
        // sees them in that order.
        headerImageModels.addAll(BackgroundImageHelper.getDesignImages(design));
        // space and settingsManager are inherited from the base action and are not declared in
        // this class.
        headerImageModels.addAll(
                BackgroundImageHelper.getHeaderImages(space.getDescription().getAttachments(), "space"));
        headerImageModels.addAll(BackgroundImageHelper
                .getHeaderImages(settingsManager.getGlobalDescription().getAttachments(), "global"));

        return headerImageModels;
    }

    public HeaderConfigurationModel getContentPageHeaderConfiguration() {
        return getHeaderConfiguration(HeaderConfigurationEntity.CONTENT_PAGE_MODE);
    }

    public HeaderConfigurationModel getStartPageHeaderConfiguration() {
        return getHeaderConfiguration(HeaderConfigurationEntity.START_PAGE_MODE);
    }

    /**
     * Instance wrapper around the static helper, so the view template can call it through the
     * action with a configuration and an image.
     */
    public Boolean isActiveImage(HeaderConfigurationModel headerModel, HeaderImageModel model) {
        return BackgroundImageHelper.isActiveImage(headerModel, model);
    }

    /**
     * Returns a new empty mutable map on every call; nothing in this class fills it.
     */
    public Map<String, Object> getSoyRenderData() {
        return new HashMap<>();
    }


    // Falls back to the global configuration when the space has none
    private HeaderConfigurationModel getHeaderConfiguration(Integer pageImageMode) {
        // A null space key in the fallback call selects the global row, matching the entity rule
        // that a null key marks a global configuration.
        HeaderConfigurationModel configuration = headerConfigurationService
                .getConfigurationBySpaceKey(getSpaceKey(), pageImageMode);

        if (configuration == null) {
            configuration = headerConfigurationService.getConfigurationBySpaceKey(null, pageImageMode);
        }

        return configuration;
    }

    public void setDesignManager(DesignManager designManager) {
        this.designManager = designManager;
    }

    public void setGuThemeHelper(GuThemeHelper guThemeHelper) {
        this.guThemeHelper = guThemeHelper;
    }

    public void setHeaderConfigurationService(HeaderConfigurationService headerConfigurationService) {
        this.headerConfigurationService = headerConfigurationService;
    }

    public SoyTemplateRenderer getSoyRenderer() {
        return soyTemplateRenderer;
    }

    public void setSoyTemplateRenderer(SoyTemplateRenderer soyTemplateRenderer) {
        this.soyTemplateRenderer = soyTemplateRenderer;
    }


}
