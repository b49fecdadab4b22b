/*
 * Renders the page-comments section as a bodiless block macro from a template named "comments"
 * that the theme helper's template manager supplies. There is output only outside preview, when a
 * space or global design exists, the macro runs against a content object, and the skin turns on
 * the bottom-section comments macro; otherwise the result is empty. A missing template is an error
 * rather than an empty result. The ConversionContext execute passes control to the inherited
 * execute and rethrows any MacroException as a MacroExecutionException.
 */
package net.renveno.confluence.skin.core.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionContext;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.user.UserAccessor;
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

public class PageCommentMacro extends AbstractActionMacro  implements Macro {
	
    /**
     * Gives access to the template manager from which the "comments" template is looked up on each
     * render.
     */
    private final GuThemeHelper guThemeHelper;
    private final UserAccessor userAccessor;
    private final XhtmlContent xhtmlContent;
    private final DesignManager designManager;

    @Autowired
    public PageCommentMacro(GuThemeHelper guThemeHelper,
    						@ComponentImport FormatSettingsManager formatSettingsManager,
    						@ComponentImport LocaleManager localeManager,
    						@ComponentImport UserAccessor userAccessor,
    						@ComponentImport XhtmlContent xhtmlContent,
    						@ComponentImport I18nResolver i18nResolver,
                            DesignManager designManager) {
    	super(formatSettingsManager, localeManager, i18nResolver);
        this.guThemeHelper = guThemeHelper;		
        this.userAccessor = userAccessor;
        this.xhtmlContent = xhtmlContent;
        this.designManager = designManager;
	}

    public boolean hasBody()
    {
        return false;
    }


    public Macro.BodyType getBodyType()
    {
        return Macro.BodyType.NONE;
    }


    public Macro.OutputType getOutputType()
    {
        return Macro.OutputType.BLOCK;
    }

    /**
     * Checks run in order: the preview notice, then the design, content and skin flag, then the
     * template lookup; only the last step can throw.
     */
    public String execute(MacroExecutionContext ctx, @SuppressWarnings("rawtypes") Map context) throws MacroException {
        // The macro is not rendered in preview mode; show a notice instead.
        if("preview".equals(ctx.getPageContext().getOutputType()))
            return ThemeUtils.formatHTMLError(xhtmlContent, getText("net.renveno.confluence.skin.core.gu-page-comments.label"), getText("net.renveno.confluence.skin.core.macros.error.nopreviewmode"));

        DesignModuleDescriptor designModuleDescriptor = designManager.getSpaceOrGlobalDesignDescriptor(ctx.getPageContext().getSpaceKey());

        // Without a content object the macro returns "" even when the design enables comments; the
        // design null check must come before getSkin.
        if(designModuleDescriptor != null && ctx.getContent() != null && designModuleDescriptor.getSkin().showBottomSectionCommentsMacro()) {
            // A null result means no template is available, and that is reported as an exception
            // instead of being hidden.
            Template guTemplate = guThemeHelper.getGuTemplateManager().getTemplate("comments");
            
            if(guTemplate!=null) {
                // The timer starts after the template lookup, so only the render itself is timed.
                Timer t=new Timer(PageCommentMacro.class, "");                

            	String result=VelocityUtils.getRenderedTemplate(guTemplate.getTemplate(), context);
            	
            	t.log("finished rendering");
            	
            	return result;
            } else
                throw new MacroException("Template could not be found for the Confluence Version: " + GeneralUtil.getVersionNumber());
        }

        return "";
    }
    
    /**
     * The MacroException becomes the cause of the MacroExecutionException that the Macro interface
     * allows.
     */
    public String execute(Map<String, String> parameters, String body, ConversionContext context) throws MacroExecutionException {
        try {
            return super.execute(parameters, body, context.getPageContext());
        } catch (MacroException e) {
            throw new MacroExecutionException(e);
        }
    }
}
