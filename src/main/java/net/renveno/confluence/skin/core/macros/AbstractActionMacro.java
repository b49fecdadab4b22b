/*
 * Base for block macros whose body is left unrendered. The one-argument execute builds a Velocity
 * context with a date formatter, adds the page's accessMode parameter, and hands both to the
 * subclass's two-argument execute, so subclasses receive a prepared map instead of building their
 * own.
 */
package net.renveno.confluence.skin.core.macros;

import ch.ixdenor.confluence.commons.MacroUtilities;

import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.macro.ContentFilteringMacro;
import com.atlassian.confluence.macro.MacroExecutionContext;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.macro.MacroException;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.user.User;

import java.util.Map;

public abstract class AbstractActionMacro extends ContentFilteringMacro {

    private final FormatSettingsManager formatSettingsManager;
    private final LocaleManager localeManager;
    private final I18nResolver i18nResolver;

    public AbstractActionMacro(FormatSettingsManager formatSettingsManager, LocaleManager localeManager, I18nResolver i18nResolver) {
        this.formatSettingsManager = formatSettingsManager;
        this.localeManager = localeManager;
        this.i18nResolver = i18nResolver;
    }

    /**
     * Reads the user bound to the current request thread; being static, it can be called without a
     * macro instance.
     */
    public static User getRemoteUser() {
        return AuthenticatedUserThreadLocal.get();
    }

    public String getText(String ident) {
        return i18nResolver.getText(ident);
    }

    @Override
    public boolean isInline() {
        return false;
    }

    @Override
    public RenderMode getBodyRenderMode() {
        return RenderMode.NO_RENDER;
    }

    public String execute(MacroExecutionContext ctx) throws MacroException {
        Map<String, Object> context = MacroUtilities.defaultVelocityContextWithDateFormatter(ctx, formatSettingsManager, localeManager);
        // The accessMode value is copied from the page context's parameters so subclass templates
        // can read it under the same key.
        context.put("accessMode", ctx.getPageContext().getParam("accessMode"));
        return execute(ctx, context);
    }

    /**
     * Implemented by each subclass. It receives the map already filled by the one-argument execute
     * and returns the rendered markup.
     */
    public abstract String execute(MacroExecutionContext ctx, Map context) throws MacroException;

}
