package net.renveno.confluence.skin.core.macros.spaceadmin;

import ch.ixdenor.confluence.commons.MacroUtilities;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionContext;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.renderer.v2.macro.MacroException;
import com.atlassian.sal.api.message.I18nResolver;
import com.google.common.base.Joiner;

import java.util.List;
import java.util.Map;

import net.renveno.confluence.skin.core.logo.LogoManager;
import net.renveno.confluence.skin.core.macros.AbstractActionMacro;
import net.renveno.confluence.skin.core.manager.RegistrationManager;

import org.apache.commons.lang.StringUtils;

/**
 * Space Manager Macro
 *
 * This macro prints the space managers of a space, either as avatar boxes
 * or as a comma separated list of usernames
 * 
 */
public class SpaceAdmin extends AbstractActionMacro implements Macro {

	// velocity template
	private static final String TEMPLATE_SPACEADMIN_BOX = "net/renveno/confluence/skin/core/theme/templates/macros/spaceadmin-box.vm";

	// macro parameters
	private static final String PARAM_SPACE = "spaceKey";
	private static final String PARAM_THEME = "theme";

	private static final String PARAM_DESC = "descplain";
	private static final String PARAM_I18N = "desci18n";

	private static final String DESC_DEFAULT = "spaceadmin.manager";

	private final RegistrationManager registrationManager;
	private final SpaceAdminManager spaceAdminManager;
	private final LogoManager logoManager;
	
	/**
	 * Set by the ConversionContext entry point before each render and passed on to the avatar
	 * template. One value a thread, as renders of the shared instance may run at once.
	 */
	private final ThreadLocal<Boolean> isMobileDevice = ThreadLocal.withInitial(() -> false);

	public SpaceAdmin(
			RegistrationManager registrationManager,
			SpaceAdminManager spaceAdminManager,
			FormatSettingsManager formatSettingsManager,
			LogoManager logoManager, LocaleManager localeManager,
			I18nResolver i18nResolver) {
		super(formatSettingsManager, localeManager, i18nResolver);
		this.registrationManager = registrationManager;
		this.spaceAdminManager = spaceAdminManager;
		this.logoManager = logoManager;
	}

	@Override
	public String execute(MacroExecutionContext ctx, Map renderContext) throws MacroException {

		// check the macro license
		String macroLicenseError = registrationManager.getMacroLicenseError(getText("net.renveno.confluence.skin.core.gu-spaceadmin.label"));
		if (StringUtils.isNotBlank(macroLicenseError)) {
			return macroLicenseError;
		}

		// get the macro parameters
		String spaceKey = ctx.getParams().get(PARAM_SPACE);
		String theme = MacroUtilities.getStringParameter(ctx.getParams(), PARAM_THEME, "");

		// use the space of the current page, if the macro parameter is empty
		if(StringUtils.isBlank(spaceKey)) {
			PageContext pageContext = ctx.getPageContext();
			spaceKey = pageContext.getSpaceKey();
		}

		// get all active space manager usernames
		List<String> spaceManagerUserNames = spaceAdminManager.getSpaceManagerUsernames(spaceKey);

		// the output of this macro
		StringBuilder builder = new StringBuilder();

		if(!spaceManagerUserNames.isEmpty()) {

			// avatar boxes for any theme except the plain username list
			if(StringUtils.isNotBlank(theme) && !"username".equals(theme)) {

				// display for each space manager the avatar image
				for (String spaceManager : spaceManagerUserNames) {

					// Blank entries are skipped, since a space with no active managers can come
					// back from the cache as one empty name.
					if(StringUtils.isNotBlank(spaceManager.trim())) {

						// the data needed for the avatar box
						renderContext.put("spaceManager", spaceManager);
						renderContext.put("theme", theme);
						renderContext.put("logo", logoManager.getUserLogo(spaceManager, AuthenticatedUserThreadLocal.get()));

						// get description text
						String description = getDescription(ctx.getParams());
						// Without a description the key is not added to the template context.
						if(StringUtils.isNotBlank(description)) {
							renderContext.put("description", description);
						}

						renderContext.put("isMobileDevice", isMobileDevice.get());

						// render the velocity template
						builder.append(VelocityUtils.getRenderedTemplate(TEMPLATE_SPACEADMIN_BOX, renderContext));
					}

				}


			} else {
				builder.append(Joiner.on(",").join(spaceManagerUserNames));
			}

		}

		return builder.toString();
	}

	public boolean hasBody() {
		return false;
	}

	public String execute(Map<String, String> parameters, String body,
			ConversionContext context) throws MacroExecutionException {

		// Kept per thread because the delegated execute receives only the page context; cleared
		// when this call ends.
		isMobileDevice.set(MacroUtilities.isMobileView(context));

		try {
			// Errors from the shared implementation are wrapped in MacroExecutionException for the
			// XHTML macro API.
			return this.execute(parameters, body, context.getPageContext());
		} catch (MacroException e) {
			throw new MacroExecutionException(e);
		} finally {
			isMobileDevice.remove();
		}
	}

	public BodyType getBodyType() {
		return BodyType.NONE;
	}

	public OutputType getOutputType() {
		return OutputType.BLOCK;
	}

	/**
	 * Returns the description title as from one of the macro parameters
	 */
	private String getDescription(final Map<String, String> macroParams) {

		final String i18n = MacroUtilities.getStringParameter(macroParams, PARAM_I18N, "");
		final String titleParam = MacroUtilities.getStringParameter(macroParams, PARAM_DESC, "");

		String title = "";

		// order is i18n over plain text
		if(StringUtils.isNotBlank(i18n)) {
			title = getText(i18n);
		}

		if(StringUtils.isBlank(title)) {
			title = titleParam;
		}

		return title;
	}

}
