/*
 * Backs the global header background image page. execute checks the licence and read-only mode,
 * then clears the header configuration cache. The getters expose the global design's images, the
 * uploaded global images, and the stored global start-page and content-page configurations to the
 * view. The services arrive through the setters, and execute's result string selects the view.
 * Image lists and active-image matching are delegated to BackgroundImageHelper.
 */
package net.renveno.confluence.skin.core.header;

import ch.ixdenor.confluence.commons.actions.read.only.mode.ReadonlyAwareAction;

import com.atlassian.confluence.themes.ThemeManager;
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

public class GlobalBackgroundImagesAction extends ReadonlyAwareAction {

    /*
    *
    * Required Services
    *
    * */
    private SoyTemplateRenderer soyTemplateRenderer;
    private DesignManager designManager;
    private GuThemeHelper guThemeHelper;
    private ThemeManager themeManager;
    private HeaderConfigurationService headerConfigurationService;

    /*
    *
    * Default Action Methods
    *
    * */
    @Override
    public String execute() throws Exception {
        // The licence is checked before read-only mode, so an expired licence shows its own result
        // even on a read-only instance.
        if (!guThemeHelper.getLicenseStatus().isValidLicense()) {
            return "themelicenseexpired";
        }

        if (isReadOnlyModeEnabled()) {
            return "readonly";
        }

        // The cache is cleared only after both checks pass, before the view calls the
        // configuration getters.
        this.headerConfigurationService.invalidateCache();
        return "success";
    }

    /*
    *
    * Custom Methods
    *
    * */

    public DesignModuleDescriptor getDesign() {
        // The global design key asks the design manager for the global design descriptor, with no
        // space involved.
        return designManager.getSpaceOrGlobalDesignDescriptor(DesignManager.GLOBAL_DESIGN_KEY);
    }

    public List<HeaderImageModel> getImages() {
        DesignModuleDescriptor design = this.getDesign();
        List<HeaderImageModel> headerImageModels = new ArrayList<>();
        // Design images come first, then uploaded global ones.
        headerImageModels.addAll(BackgroundImageHelper.getDesignImages(design));
        // The global attachments come from the global description through settingsManager, which
        // is inherited from the parent action, and are labelled "global".
        headerImageModels.addAll(BackgroundImageHelper.getHeaderImages(this.settingsManager.getGlobalDescription().getAttachments(), "global"));
        return headerImageModels;
    }

    public Boolean isActiveImage(HeaderConfigurationModel headerModel, HeaderImageModel model) {
        return BackgroundImageHelper.isActiveImage(headerModel, model);
    }

    public boolean getIsGlobalImageDeletable() {
        // A constant true; nothing in this action changes it.
        return true;
    }

    public HeaderConfigurationModel getContentPageHeaderConfiguration() {
        return getHeaderConfiguration(HeaderConfigurationEntity.CONTENT_PAGE_MODE);
    }

    public HeaderConfigurationModel getStartPageHeaderConfiguration() {
        return getHeaderConfiguration(HeaderConfigurationEntity.START_PAGE_MODE);
    }

    public Map<String, Object> getSoyRenderData() {
        // Returns a new, empty map on each call.
        return new HashMap<>();
    }

    private HeaderConfigurationModel getHeaderConfiguration(Integer pageImageMode) {
        // A null space key selects the global configuration, the same rule BackgroundImageHelper
        // uses for its fallback.
        return this.headerConfigurationService.getConfigurationBySpaceKey(null, pageImageMode);
    }

     /*
    *
    * Getter and Setter
    *
    * */

    public void setDesignManager(DesignManager designManager) {
        this.designManager = designManager;
    }

    public GuThemeHelper getGuThemeHelper() {
        return guThemeHelper;
    }

    public void setGuThemeHelper(GuThemeHelper guThemeHelper) {
        this.guThemeHelper = guThemeHelper;
    }

    public void setThemeManager(ThemeManager themeManager) {
        this.themeManager = themeManager;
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
