/*
 * Renders a configured navigation menu (the default header menu, the footer, or a named menu)
 * through a Velocity template chosen by style. The XHTML entry point adapts to the legacy execute.
 * That method resolves the space and requires the SkinCore theme there or globally. It then loads
 * the menu tree for the current user from MenuManager and fills the template context. Empty output
 * is returned for anonymous users when the menu is hidden from them, and on two-factor login
 * screens detected from the current request. Administrators may get a demo-menu dialog flag when
 * no menu is defined.
 */
package net.renveno.confluence.skin.core.macros;

import ch.ixdenor.confluence.commons.MacroUtilities;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.languages.LanguageManager;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.themes.Theme;
import com.atlassian.confluence.themes.ThemeManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.confluence.web.context.HttpContext;
import com.atlassian.confluence.web.context.StaticHttpContext;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.macro.BaseMacro;
import com.atlassian.renderer.v2.macro.MacroException;
import com.atlassian.user.User;

import java.util.Map;
import java.util.function.UnaryOperator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import net.renveno.confluence.skin.core.GuThemeHelper;
import net.renveno.confluence.skin.core.SkinCore;
import net.renveno.confluence.skin.core.ThemeConfigurationMap;
import net.renveno.confluence.skin.core.macros.categories.CategoryItem;
import net.renveno.confluence.skin.core.macros.categories.Menu;
import net.renveno.confluence.skin.core.macros.categories.MenuConfigSettings;
import net.renveno.confluence.skin.core.macros.categories.MenuManager;
import net.renveno.confluence.skin.core.util.ThemeUtils;
import net.renveno.confluence.skin.core.util.Timer;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Meta menu macro
 *
 * */
@Component
public class MetaMenuMacro extends BaseMacro implements Macro {

    public static final String PLUGIN_ID_KEY = MetaMenuMacro.class.getCanonicalName();

    /**
     * Joined with the style and ".vm" to form the template path. For example, style "flat" gives
     * .../macros/metamenu-flat.vm.
     */
    private static final String MACRO_BODY_TEMPLATE_PREFIX = "net/renveno/confluence/skin/core/theme/templates/macros/metamenu-";

    private static final String STYLE_METAMENU = "style_metamenu";
    private static final String PARAM_SPACE = "spaceKey";
    private static final String PARAM_ID = "id";
    private static final String PARAM_HIDE_ANONYMOUS = "hideForAnonymous";
    private static final String PARAM_EVENT = "eventForOpen";

    private static final String DEFAULT_EVENT = "click";
    private static final String DEFAULT_STYLE = "flat";

    /**
     * Plugin keys and servlet paths of two two-factor login apps. hideMenus compares the current
     * request path against these paths.
     */
    private static final String SECURE_LOGIN_ADDON_KEY = "de.syracom.confluence.plugins.securelogin";
    private static final String SECURE_LOGIN_STATUS_SESSION_KEY = "twofactorstatus";
    private static final String SECURE_LOGIN_PIN_VALIDATION_PATH = "/plugins/servlet/twofactor/public/pinvalidation";
    private static final String SECURE_LOGIN_ON_BOARDING_PATH = "/plugins/servlet/twofactor/public/onboarding";

    private static final String APP_2FA_FOR_CONFLUENCE_APP_KEY = "com.alphaserve.confluence.authplugin";
    private static final String APP_2FA_FOR_CONFLUENCE_LOGIN_URL = "/plugins/servlet/authplugin/authlogin";
    /**
     * Literal placeholder in menu URLs. urlModifier replaces it with the current username, or
     * removes it when no username is set.
     */
    private static final String USERNAME = "$user.username";

    private final GuThemeHelper guThemeHelper;
    private final MenuManager menuManager;
    private final PermissionManager permissionManager;
    private final ThemeManager themeManager;
    private final XhtmlContent xhtmlContent;
    private final SettingsManager settingsManager;
    private final LanguageManager languageManager;
    private final PluginAccessor pluginAccessor;
    private final HttpContext httpContext;

    @Autowired
    public MetaMenuMacro(final GuThemeHelper guThemeHelper,
                         final MenuManager menuManager,
                         @ComponentImport PermissionManager permissionManager,
                         @ComponentImport ThemeManager themeManager,
                         @ComponentImport XhtmlContent xhtmlContent,
                         @ComponentImport SettingsManager settingsManager,
                         @ComponentImport LanguageManager languageManager,
                         @ComponentImport PluginAccessor pluginAccessor) {
        this.menuManager = menuManager;
        this.guThemeHelper = guThemeHelper;
        this.permissionManager = permissionManager;
        this.themeManager = themeManager;
        this.xhtmlContent = xhtmlContent;
        this.settingsManager = settingsManager;
        this.languageManager = languageManager;
        this.pluginAccessor = pluginAccessor;
        // Created once for this component. hideMenus reads the request and session through it each
        // time the menu is rendered.
        this.httpContext = new StaticHttpContext();
    }

    public boolean hasBody() {
        return false;
    }

    public RenderMode getBodyRenderMode() {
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

    @Override
    public String execute(Map<String, String> parameters, String body, ConversionContext context)
            throws MacroExecutionException {
        // Adapts the XHTML macro call to the legacy signature. The page context serves as the
        // RenderContext, and a MacroException is wrapped in a MacroExecutionException.
        try {
            return execute(parameters, body, context.getPageContext());
        } catch (MacroException e) {
            throw new MacroExecutionException(e);
        }
    }

    /**
     * velocity macro for displaying the menu
     * */
    @SuppressWarnings("unchecked")
    public String execute(Map macroParams, String body, RenderContext renderContext)
            throws MacroException {

        final String menuIdentifier = (String) macroParams.get(PARAM_ID);
        // The timer logs only at the end of a successful render. Early returns and thrown
        // exceptions skip that log.
        final Timer timer = new Timer(MetaMenuMacro.class, "menu for " + menuIdentifier);
        final MenuConfigSettings menuConfig = menuManager.getConfig();

        // Defaults to true, so anonymous users see nothing unless the parameter is explicitly
        // false.
        final Boolean hideForAnonymous = MacroUtilities.getBooleanParameter(macroParams, PARAM_HIDE_ANONYMOUS, true);

        //not visible for anonymous users
        if ((hideForAnonymous && (getRemoteUser() == null))
            || hideMenus()) {
            return "";
        }

        // gather variables
        String spaceKey = (String) macroParams.get(PARAM_SPACE);
        // Lookup order is the spaceKey parameter, then the page context's space, then a spaceKey
        // param on the render context. This branch needs a PageContext, or the cast throws. If all
        // three are blank, the key stays blank and the global theme is checked below.
        if (StringUtils.isBlank(spaceKey)) {
            final PageContext pageContext = (PageContext) renderContext;
            if (StringUtils.isNotBlank(pageContext.getSpaceKey())) {
                spaceKey = pageContext.getSpaceKey();
            } else {
                final Object param = renderContext.getParam(PARAM_SPACE);
                if (param instanceof String && StringUtils.isNotBlank((String) param)) {
                    spaceKey = (String) param;
                }
            }
        }

        // Outside the SkinCore theme the macro returns an inline HTML error instead of throwing.
        if (!isEnterpriseThemeEnabled(spaceKey)) {
            return ThemeUtils.formatHTMLError(xhtmlContent, getText("net.renveno.confluence.skin.core.gu-menu.label"),
                    getText("net.renveno.confluence.skin.core.gu-menu.error.invalid.theme"));
        }

        final ThemeConfigurationMap config = guThemeHelper.getThemeConfiguration(spaceKey);
        final String styleMetamenu = config.getCssStyle("style_menu_theme");
        // The style_metamenu parameter overrides the theme's style_menu_theme setting.
        String style = MacroUtilities.getStringParameter(macroParams, STYLE_METAMENU, styleMetamenu);

        // A named menu must exist in the configuration. The lookup only serves to fail early with
        // a MacroException.
        if (StringUtils.isNotBlank(menuIdentifier)) {
            final Menu menu = menuManager.getMenu(menuConfig, menuIdentifier);
            if (menu == null) {
                throw new MacroException("Could not find the menu " + menuIdentifier);
            }
        }
        // The footer menu always uses the bv-footer template, whatever style was requested.
        if (MenuConfigSettings.FOOTER_MENU_ID.equals(menuIdentifier)) {
            style = "bv-footer";
        }

        // The style becomes part of a template path. A blank style, or one containing a separator
        // or "..", falls back to "flat". For example, "../admin" renders metamenu-flat.vm.
        if (StringUtils.isBlank(style) || !isTemplateNameWithinFolder(style)) {
            style = DEFAULT_STYLE;
        }

        final CategoryItem root = menuManager.getRoot(menuConfig, getRemoteUser(), menuIdentifier);
        if (root == null) {
            throw new MacroException("Could not find the root for the menu " + menuIdentifier);
        }

        // Counts only the children visible to the current user. The count is passed to the
        // template as countChild.
        final int countChild = root.getChilds(menuConfig, getRemoteUser()).size();

        final UnaryOperator<String> urlModifier;
        // The lambda reads the username again when it is applied. Only the full literal
        // $user.username is replaced.
        if(StringUtils.isNotBlank(AuthenticatedUserThreadLocal.getUsername())) {
            urlModifier = url -> url.replace(USERNAME, AuthenticatedUserThreadLocal.getUsername());
        }else{
            urlModifier = url -> url.replace(USERNAME, "");
        }

        // render menu
        final Map<String, Object> context = MacroUtils.defaultVelocityContext();
        // Macro parameters go in first, so the named entries below override any parameter with the
        // same key.
        context.putAll(macroParams);
        context.put("urlModifier", urlModifier);
        context.put("context", renderContext);
        context.put("action", this);
        context.put("macroParams", macroParams);
        context.put("styleMenu", style);
        context.put("rootMenu", root);
        context.put("remoteUser", getRemoteUser());
        context.put("countChild", countChild);
        context.put("spaceKey", spaceKey);
        context.put("menuIdentifier", menuIdentifier);
        context.put("config", config);
        context.put("menuConfig", menuConfig);

        context.put("eventForOpen", MacroUtilities.getStringParameter(macroParams, PARAM_EVENT, DEFAULT_EVENT));

        // The demo dialog can appear only for the default header menu (blank id) or the footer
        // menu, and only when no menu is defined. Every other case gets false.
        if ((StringUtils.isEmpty(menuIdentifier) || MenuConfigSettings.FOOTER_MENU_ID.equals(menuIdentifier))
                && menuManager.isNoMenuDefined()) {
            context.put("demoMenuDialog", showDemoMenuDialog(menuConfig, menuIdentifier));
        } else {
            context.put("demoMenuDialog", false);
        }

        // the style picks the velocity template
        final String renderedTemplate = VelocityUtils.getRenderedTemplate(MACRO_BODY_TEMPLATE_PREFIX + style + ".vm",
                context);

        timer.log("finished rendering ");

        return renderedTemplate;
    }

    /**
     * Rejects "/", "\\" and ".." anywhere in the name, so "a..b" is refused too.
     */
    private boolean isTemplateNameWithinFolder(final String name) {
        return !name.contains("/") && !name.contains("\\") && !name.contains("..");
    }

    private String replaceVars(String url) {
        int index = url.indexOf("$user");
        if(index != -1){
            url.substring(index - 5);
        }
        return "";
    }

    /**
     * A null or empty key means the global theme is used. The result is true only when the theme
     * is a SkinCore instance.
     */
    private boolean isEnterpriseThemeEnabled(String spaceKey) {
        Theme theme;
        if (StringUtils.isNotEmpty(spaceKey)) {
            theme = themeManager.getSpaceTheme(spaceKey);
        } else {
            theme = themeManager.getGlobalTheme();
        }
        return theme != null && theme instanceof SkinCore;
    }

    /**
     * Offered only to logged-in Confluence administrators who have not opted out of the demo menu,
     * and only while the opposite menu has no entries. A footer request checks the header menu;
     * any other request checks the footer.
     */
    private boolean showDemoMenuDialog(final MenuConfigSettings menuConfig, final String menuIdentifier) {
        final User remoteUser = getRemoteUser();
        if (remoteUser != null) {
            final String name = remoteUser.getName();
            if (MenuConfigSettings.FOOTER_MENU_ID.equals(menuIdentifier)) {
                return permissionManager.isConfluenceAdministrator(AuthenticatedUserThreadLocal.getUser())
                        && !menuManager.getNoDemoMenu(name) && !hasHeaderMenu(menuConfig);
            } else {
                return permissionManager.isConfluenceAdministrator(AuthenticatedUserThreadLocal.getUser())
                        && !menuManager.getNoDemoMenu(name) && !hasFooterMenu(menuConfig);
            }

        }
        return false;
    }

    /* check for header menu */
    private boolean hasHeaderMenu(final MenuConfigSettings menuConfig) {
        return hasOppositeDefaultMenu(menuConfig, "");
    }

    /* check for footer menu */
    private boolean hasFooterMenu(final MenuConfigSettings menuConfig) {
        return hasOppositeDefaultMenu(menuConfig, MenuConfigSettings.FOOTER_MENU_ID);
    }

    /**
     * The root is looked up by the global default locale rather than by the current user. The
     * check therefore reflects the globally configured menu.
     */
    private boolean hasOppositeDefaultMenu(MenuConfigSettings menuConfig, String identifier) {
        final String defaultLocale = ThemeUtils.getGlobalDefaultLocaleFromSettings(
                settingsManager.getGlobalSettings(),
                languageManager);
        final CategoryItem rootNode = menuManager.getRoot(menuConfig, defaultLocale, identifier);
        return (rootNode != null && !rootNode.getChilds(menuConfig).isEmpty());
    }

    /**
     * Checks if the menus should be hidden at the login screen.
     * If 2FA plugins are active and a 2FA screen is shown, the menus should be hidden.
     *
     * @return true if menus should be hidden
     */
    private boolean hideMenus() {
        // The first plugin is checked first, and when it is enabled the second is never
        // considered. In that case menus hide only when a session exists without the two-factor
        // status and the path is the PIN or onboarding screen.
        if (pluginAccessor.isPluginEnabled(SECURE_LOGIN_ADDON_KEY)) {
            final String uri = getUriWithoutApplicationContext();
            return isSecureLoginSessionAttributeMissing() && (isSecurityLoginPinValidationScreen(uri) || isSecurityLoginWelcomeScreen(uri));
        } else if (pluginAccessor.isPluginEnabled(APP_2FA_FOR_CONFLUENCE_APP_KEY)) {
            final String uri = getUriWithoutApplicationContext();
            return APP_2FA_FOR_CONFLUENCE_LOGIN_URL.equals(uri);
        }
        return false;
    }

    /**
     * Works on the static HTTP context's current request. With the root context path "", indexOf
     * gives 0, so the whole URI is returned unchanged.
     */
    private String getUriWithoutApplicationContext() {
        // the request is taken from the static HTTP context
        final HttpServletRequest request = httpContext.getRequest();
        if (request == null) {
            return null;
        }
        final String contextPath = request.getContextPath();
        final String requestURI = request.getRequestURI();
        // Strips the context path, e.g. "/wiki/plugins/servlet/authplugin/authlogin" with context
        // "/wiki" gives "/plugins/servlet/authplugin/authlogin". Without a current request there is
        // no URI (null), so no login screen is shown.
        return requestURI.substring(requestURI.indexOf(contextPath) + contextPath.length());
    }

    private boolean isSecureLoginSessionAttributeMissing() {
        // Passing false avoids creating a session. Without a session this returns false, so the
        // menus stay visible.
        final HttpSession session = httpContext.getSession(false);
        return session != null && null == session.getAttribute(SECURE_LOGIN_STATUS_SESSION_KEY);
    }

    private boolean isSecurityLoginPinValidationScreen(final String uriWithoutApplicationContext) {
        return SECURE_LOGIN_PIN_VALIDATION_PATH.equals(uriWithoutApplicationContext);
    }

    private boolean isSecurityLoginWelcomeScreen(final String uriWithoutApplicationContext) {
        return SECURE_LOGIN_ON_BOARDING_PATH.equals(uriWithoutApplicationContext);
    }

    /**
     * Public because execute passes this macro to the template as "action", which makes these
     * methods available there.
     */
    public User getRemoteUser() {
        return AuthenticatedUserThreadLocal.getUser();
    }

    /**
     * Looks up the message key through the static text lookup, without an action instance.
     */
    public String getText(String ident) {
        return ConfluenceActionSupport.getTextStatic(ident);
    }

}
