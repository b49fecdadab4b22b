/*
 * Renders a label editor for the current page as a bodiless block macro, using the theme template
 * named "labels-editor". It uses the same gates as the comments section: only a notice in preview,
 * and output only when a space or global design exists, content is present and the skin enables
 * the bottom-section label macro. Before rendering it puts the page context's entity into the
 * Velocity map under "labelable", so the template can reach the object whose labels are edited. A
 * missing template raises an exception, which the ConversionContext execute rethrows as a
 * MacroExecutionException.
 */
package net.renveno.confluence.skin.core.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionContext;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.renderer.v2.macro.MacroException;
import com.atlassian.sal.api.message.I18nResolver;

import java.util.Map;

import net.renveno.confluence.skin.core.GuThemeHelper;
import net.renveno.confluence.skin.core.designs.DesignManager;
import net.renveno.confluence.skin.core.designs.DesignModuleDescriptor;
import net.renveno.confluence.skin.core.models.Template;
import net.renveno.confluence.skin.core.util.ThemeUtils;
import net.renveno.confluence.skin.core.util.Timer;

import org.springframework.beans.factory.annotation.Autowired;

public class PageLabelEditorMacro extends AbstractActionMacro  implements Macro {
	
    private final GuThemeHelper guThemeHelper;
    private final XhtmlContent xhtmlContent;
    private final DesignManager designManager;

    @Autowired
    public PageLabelEditorMacro(GuThemeHelper guThemeHelper,
    							@ComponentImport FormatSettingsManager formatSettingsManager,
    							@ComponentImport LocaleManager localeManager,
    							@ComponentImport XhtmlContent xhtmlContent,
    							@ComponentImport I18nResolver i18nResolver,
                                DesignManager designManager) {
    	super(formatSettingsManager, localeManager, i18nResolver);
        this.guThemeHelper = guThemeHelper;
        this.xhtmlContent = xhtmlContent;
        this.designManager = designManager;
	}


    public boolean hasBody()
    {
        return false;
    }


    public Macro.BodyType getBodyType()
    {
        return BodyType.NONE;
    }


    public Macro.OutputType getOutputType()
    {
        return OutputType.BLOCK;
    }

    /**
     * Mutates the caller's context map: after a successful render the map still holds the
     * "labelable" entry.
     */
    public String execute(MacroExecutionContext ctx, @SuppressWarnings("rawtypes") Map context) throws MacroException {
        // The macro is not rendered in preview mode; show a notice instead.
        if("preview".equals(ctx.getPageContext().getOutputType()))
            return ThemeUtils.formatHTMLError(xhtmlContent, getText("net.renveno.confluence.skin.core.gu-page-label-editor.label"), getText("net.renveno.confluence.skin.core.macros.error.nopreviewmode"));

        DesignModuleDescriptor designModuleDescriptor = designManager.getSpaceOrGlobalDesignDescriptor(ctx.getPageContext().getSpaceKey());
        
        // All three conditions must hold; the design check comes first so that getSkin is never
        // called on null.
        if(designModuleDescriptor != null && ctx.getContent() != null && designModuleDescriptor.getSkin().showBottomSectionLabelMacro()) {
        	
            // Unlike the comments macro, the timer starts before the template lookup, so the
            // logged time includes the lookup.
            Timer t=new Timer(PageLabelEditorMacro.class, "");

        	Template guTemplate = guThemeHelper.getGuTemplateManager().getTemplate("labels-editor");
            if(guTemplate!=null) {
            	// Must be put before rendering, because the template can reach the page's entity
            	// only through this key.
            	context.put("labelable",ctx.getPageContext().getEntity());
            	
            	String result=VelocityUtils.getRenderedTemplate(guTemplate.getTemplate(), context);
            	
            	t.log("finished rendering");
            	
            	return result;
            } else
                throw new MacroException("Template could not be found for the Confluence Version: " + GeneralUtil.getVersionNumber());
        }

        return "";
    }

    /**
     * Wraps MacroException so the method keeps to the MacroExecutionException signature.
     */
    public String execute(Map<String, String> parameters, String body, ConversionContext context) throws MacroExecutionException {
        try {
            return super.execute(parameters, body, context.getPageContext());
        } catch (MacroException e) {
            throw new MacroExecutionException(e);
        }
    }
}
