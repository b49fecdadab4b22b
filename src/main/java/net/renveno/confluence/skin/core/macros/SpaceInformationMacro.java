/*
 * Renders the space information box, a variant of SpaceLogoMacro's output. execute returns nothing
 * in a sidebar section of a space that uses a SkinCore theme whose design does not show the space
 * logo in the sidebar. Otherwise it delegates to SpaceLogoMacro.execute. The renderTemplate
 * override adds the design's titled panel box class to the context and renders
 * space-information.vm instead.
 */
package net.renveno.confluence.skin.core.macros;

import ch.ixdenor.confluence.commons.MacroUtilities;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.themes.Theme;
import com.atlassian.confluence.themes.ThemeManager;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.util.Map;

import net.renveno.confluence.skin.core.SkinCore;
import net.renveno.confluence.skin.core.designs.DesignManager;
import net.renveno.confluence.skin.core.designs.DesignModuleDescriptor;
import net.renveno.confluence.skin.core.logo.LogoManager;
import net.renveno.confluence.skin.core.util.ThemeUtils;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class SpaceInformationMacro extends SpaceLogoMacro {

    private static final String MACRO_BODY_TEMPLATE = "net/renveno/confluence/skin/core/theme/templates/macros/space-information.vm";
    private final DesignManager designManager;
    private final ThemeManager themeManager;

    @Autowired
    public SpaceInformationMacro(@ComponentImport SpaceManager spaceManager, LogoManager logoManager, DesignManager designManager, @ComponentImport ThemeManager themeManager) {
        super(spaceManager, logoManager);
        this.designManager = designManager;
        this.themeManager = themeManager;
    }
    
    @Override
    public String execute(Map<String, String> parameters, String body, ConversionContext conversionContext) throws MacroExecutionException {
        // An explicit spaceKey parameter wins; otherwise the conversion context's space key is
        // used.
        String spaceKey = MacroUtilities.getStringParameter(parameters, "spaceKey", conversionContext.getSpaceKey());
        if(checkForSectionDisplay(spaceKey)){
            String sectionKey = ThemeUtils.getSectionKey( conversionContext.getPageContext());
            // StringUtils.contains is null-safe: a null section key gives false, so the macro
            // renders normally.
            if(StringUtils.contains(sectionKey, "sidebar")){
                return "";
            }
        }
        
        return super.execute(parameters, body, conversionContext);
    }

    @Override
    public String renderTemplate(final Map<String, Object> context) {
        // The design is looked up from the context's "spaceKeyOrUsername" entry. With no design
        // found, "design" is not set and the template renders without it.
        DesignModuleDescriptor design = this.designManager.getSpaceOrGlobalDesignDescriptor((String)context.get( "spaceKeyOrUsername" ));
        if(design != null){
            context.put( "design", design.getSkin().getTitledPanelBoxClassname());
        }
        return VelocityUtils.getRenderedTemplate(MACRO_BODY_TEMPLATE, context);
    }    

    /**
     * Returns false for any space whose theme is null or not a SkinCore, so only SkinCore spaces
     * can have the box suppressed. It returns true only when a design exists and it reports not
     * showing the space logo in the sidebar.
     */
    private Boolean checkForSectionDisplay(final String spaceKey ) {
        Theme spaceTheme = themeManager.getSpaceTheme(spaceKey);
        
        if(spaceTheme != null && spaceTheme instanceof SkinCore){
            DesignModuleDescriptor design = designManager.getSpaceOrGlobalDesignDescriptor(spaceKey);
            // returns true if the design does not show the space logo in the sidebar.
            return design != null && !design.getSkin().showSpaceLogoInSidebar();    
        }
        return false;
    }
}
