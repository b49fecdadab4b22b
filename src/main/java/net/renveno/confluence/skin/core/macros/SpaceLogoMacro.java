package net.renveno.confluence.skin.core.macros;

import ch.ixdenor.confluence.commons.MacroUtilities;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionContext;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.macro.BaseMacro;
import com.atlassian.renderer.v2.macro.MacroException;

import java.util.Map;

import net.renveno.confluence.skin.core.logo.Logo;
import net.renveno.confluence.skin.core.logo.LogoManager;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Macro to inject the space logo via user macro on any space page.
 */
@Component
public class SpaceLogoMacro extends BaseMacro implements Macro {

    /**
     * Prefix that turns a creator name into the personal-space form, e.g. creator "x" yields "~x".
     */
    private static final String PREFIX_PERSONALSPACE = "~";
    // The velocity template used to render the macro body
    private static final String MACRO_BODY_TEMPLATE = "net/renveno/confluence/skin/core/theme/templates/includes/logo-block.vm";

    private final SpaceManager spaceManager;
    private final LogoManager  logoManager;

    @Autowired
    public SpaceLogoMacro(@ComponentImport SpaceManager spaceManager, LogoManager logoManager) {
        this.spaceManager = spaceManager;
        this.logoManager = logoManager;
    }

    @Override
    public boolean hasBody() {
        return false;
    }

    @Override
    public RenderMode getBodyRenderMode() {
        // Do not modify macro body
        return RenderMode.NO_RENDER;
    }

    @Override
    public BodyType getBodyType() {
        return BodyType.NONE;
    }

    @Override
    public OutputType getOutputType() {
        return OutputType.BLOCK;
    }

    /**
     * Entry point for the older wiki renderer. It wraps the render context and delegates to the
     * XHTML overload, rethrowing its failure as MacroException so both renderers give the same
     * output.
     */
    @Override
    public String execute(Map parameters, String body, RenderContext renderContext) throws MacroException {
        try {
            return this.execute(parameters, body, new DefaultConversionContext(renderContext));
        } catch (MacroExecutionException e) {
            throw new MacroException(e);
        }
    }

    /**
     * Renders the logo block for the space named by "spaceKey", which defaults to the current
     * page's space. Returns "" when no space matches or no logo should be shown.
     */
    @Override
    public String execute(Map<String, String> parameters, String body, ConversionContext conversionContext)
            throws MacroExecutionException {

        // Load config and get parameters
        String spaceKeyOrUsername = MacroUtilities.getStringParameter(parameters, "spaceKey", conversionContext.getSpaceKey());
        Boolean hideGlobalLogo = MacroUtilities.getBooleanParameter(parameters, "hideGlobalLogo", true);

        //
        // Get space
        //
        Space space = spaceManager.getSpace(spaceKeyOrUsername);

        if (space != null) {

            Logo logo = null;

            // If space is the user's 'personal space' then override the space
            // key with an 'image download resource compatible username'. This
            // is in reality just the username prefixed with a '~' character.
            Boolean hasPersonalSpaceUser = space.isPersonal() && space.getCreator() != null;
            // Personal spaces with a known creator show the creator's user logo, looked up for the
            // viewing user. All other spaces, including personal ones without a creator, show the
            // space logo by key.
            if (hasPersonalSpaceUser) {
                // ~ + <username>
                spaceKeyOrUsername = PREFIX_PERSONALSPACE + space.getCreator().getName();
                logo = logoManager.getUserLogo(space.getCreator(), AuthenticatedUserThreadLocal.get());
            }
            else {
                logo =  logoManager.getSpaceLogo(spaceKeyOrUsername); 
            }

            // With hideGlobalLogo on, which is the default, a default logo is suppressed unless
            // it is a user logo. With it off, any non-null logo is rendered.
            if (logo != null && (!hideGlobalLogo || !logo.isDefault() || logo.getType() == Logo.TYPE_USER)) {

                // Get context
                MacroExecutionContext macroExecutionContext = new MacroExecutionContext(parameters, body, conversionContext.getPageContext());

                // Get default velocity context
                Map<String, Object> context = MacroUtilities.defaultVelocityContext(macroExecutionContext);

                // Set context
                context.put("logo", logo);
                context.put("isPersonal", space.isPersonal());
                // For a personal space with a creator this already holds the "~"-prefixed name,
                // not the space key.
                context.put("spaceKeyOrUsername", spaceKeyOrUsername);

                // If personal space, then additionally set the target username &
                // expose the 'User' as 'targetUser' (Confluence User)
                if (hasPersonalSpaceUser) {
                    // Rewrites the earlier isPersonal with true. This branch implies isPersonal,
                    // so the value does not change.
                    context.put("isPersonal", true);
                    context.put("targetUser", space.getCreator());
                    context.put("targetUsername", space.getCreator().getName());
                }

                return renderTemplate(context);
            }
        }

        return "";
    }

    /**
     * Renders macro body with velocity
     *
     * @param context the velocity context
     * @return the processed macro body
     */
    public String renderTemplate(Map<String, Object> context) {

        // Render the macro body (velocity template + context) via VelocityUtils
        return VelocityUtils.getRenderedTemplate(SpaceLogoMacro.MACRO_BODY_TEMPLATE, context);

    }

}
