/*
 * Renders the page-attachments section as a bodiless block macro, but only when the design for the
 * page's space, or the global design, turns on the bottom-section attachment macro. The
 * ConversionContext execute hands the parameters and page context to the inherited execute and
 * turns any MacroException into a MacroExecutionException. The MacroExecutionContext overload does
 * the work: a preview check, then the design lookup, then rendering one fixed Velocity template
 * with the context map it is given.
 */
package net.renveno.confluence.skin.core.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionContext;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.renderer.v2.macro.MacroException;
import com.atlassian.sal.api.message.I18nResolver;

import java.util.Map;

import net.renveno.confluence.skin.core.designs.DesignManager;
import net.renveno.confluence.skin.core.designs.DesignModuleDescriptor;
import net.renveno.confluence.skin.core.util.ThemeUtils;
import net.renveno.confluence.skin.core.util.Timer;

import org.springframework.beans.factory.annotation.Autowired;

public class PageAttachmentMacro extends AbstractActionMacro implements Macro {
	
    /**
     * Classpath location of the Velocity template; it is rendered with the caller's context map as
     * is, so this macro adds no values of its own.
     */
    private static final String MACRO_BODY_TEMPLATE = "net/renveno/confluence/skin/core/theme/templates/includes/content-attachments.vm";
    private final XhtmlContent xhtmlContent;
    private final DesignManager designManager;

    @Autowired
    public PageAttachmentMacro(@ComponentImport FormatSettingsManager formatSettingsManager,
                             @ComponentImport LocaleManager localeManager,
                             @ComponentImport XhtmlContent xhtmlContent,
                             @ComponentImport I18nResolver i18nResolver,
                             DesignManager designManager)
    {
    	super(formatSettingsManager, localeManager, i18nResolver);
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
     * Returns one of three results: a formatted notice in preview output, an empty string when no
     * design is found or its skin hides the attachment section, or the rendered template
     * otherwise.
     */
    public String execute(MacroExecutionContext ctx, @SuppressWarnings("rawtypes") Map context) throws MacroException {

        // The macro is not rendered in preview mode; show a notice instead.
        if("preview".equals(ctx.getPageContext().getOutputType()))
            return ThemeUtils.formatHTMLError(xhtmlContent, getText("net.renveno.confluence.skin.core.gu-page-attachment.label"), getText("net.renveno.confluence.skin.core.macros.error.nopreviewmode"));

    	// Starts empty so that every skipped case returns "" rather than null.
    	String result = "";
        DesignModuleDescriptor designModuleDescriptor = designManager.getSpaceOrGlobalDesignDescriptor(ctx.getPageContext().getSpaceKey());

        // The null check must stay first; the && short-circuit keeps getSkin from being called on
        // a missing design.
        if(designModuleDescriptor != null && designModuleDescriptor.getSkin().showBottomSectionAttachmentMacro()) {
        	
            // The timer is created just before rendering, so the logged time covers only the
            // template render.
            Timer t=new Timer(PageAttachmentMacro.class, "");

            result= VelocityUtils.getRenderedTemplate(MACRO_BODY_TEMPLATE, context);
    		
    		t.log("finished rendering");
        }
        
        return result;
    }

    /**
     * Wraps the checked MacroException so this method keeps to its MacroExecutionException
     * signature, with the original exception as the cause.
     */
    public String execute(Map<String, String> parameters, String body, ConversionContext context) throws MacroExecutionException {
        try {
            return super.execute(parameters, body, context.getPageContext());
        } catch (MacroException e) {
            throw new MacroExecutionException(e);
        }
    }
}
