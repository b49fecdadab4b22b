/*
 * Lists randomly chosen members of one group, at most count names, by shuffling the group's member
 * names and taking the first count of them. The legacy RenderContext execute wraps its context in
 * a DefaultConversionContext, calls the ConversionContext execute and maps errors back to
 * MacroException. The template receives this macro under "macro", so it can call getUserProperty
 * for each listed name to read user details.
 */
package net.renveno.confluence.skin.core.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.user.UserDetailsManager;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.macro.BaseMacro;
import com.atlassian.renderer.v2.macro.MacroException;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.user.Group;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * This Confluence macro lists a number of random users that are members of a user group without showing
 * any duplicates.
 *
 */
@Component
public class RandomUserListMacro extends BaseMacro implements Macro {

    private static final String PARAMETER_COUNT = "count";
    /**
     * The whole value is passed as a single group name to getGroup; it is not split.
     */
    private static final String PARAMETER_GROUP = "groups";

    private static final String DEFAULT_GROUPS = "confluence-users";
    /**
     * Used when the count is missing or is not numeric.
     */
    private static final Integer DEFAULT_COUNT = 3;

    private static final String MACRO_BODY_TEMPLATE = "net/renveno/confluence/skin/core/theme/templates/macros/random-user-list.vm";

    private final I18nResolver i18nResolver;
    private UserAccessor userAccessor;
    private UserDetailsManager userDetailsManager;

    @Autowired
    public RandomUserListMacro(@ComponentImport I18nResolver i18nResolver, @ComponentImport UserAccessor userAccessor, @ComponentImport UserDetailsManager userDetailsManager) {
        this.i18nResolver = i18nResolver;
        this.userAccessor = userAccessor;
        this.userDetailsManager = userDetailsManager;
    }

    @Override
    public String execute(Map parameters, String body, RenderContext renderContext) throws MacroException {
        try {
            return execute(parameters, body, new DefaultConversionContext(renderContext));
        } catch (MacroExecutionException e) {
            throw new MacroException(e);
        }
    }

    @Override
    public String execute(Map<String, String> parameters, String body, ConversionContext context) throws MacroExecutionException {
        int count = DEFAULT_COUNT;
        String groups = DEFAULT_GROUPS;

        // Only a numeric count parameter overrides the default; one that is no whole int keeps it.
        if(NumberUtils.isNumber(parameters.get(PARAMETER_COUNT)))
            count = NumberUtils.toInt(parameters.get(PARAMETER_COUNT), DEFAULT_COUNT);

        // Zero or negative counts, for example "0" or "-2", fail with a localized error instead of
        // rendering an empty list.
        if(count < 1)
            throw new MacroExecutionException(i18nResolver.getText("net.renveno.confluence.skin.core.bv-random-user-list.error.count"));

        if(StringUtils.isNotBlank(parameters.get(PARAMETER_GROUP)))
            groups = parameters.get(PARAMETER_GROUP);

        // An unknown group name returns null and ends in a localized error rather than an empty
        // list.
        Group group = userAccessor.getGroup(groups);

        if(group == null)
            throw new MacroExecutionException(i18nResolver.getText("net.renveno.confluence.skin.core.bv-random-user-list.error.group"));

        List<String> usernameList = userAccessor.getMemberNamesAsList(group);
        // Taking a prefix of the shuffled list uses each list position at most once, so no entry
        // is picked twice.
        Collections.shuffle(usernameList);

        // Example: count 3 on a group with 2 members drops count to 2, so subList(0, 2) stays in
        // range and the template is told 2.
        if(usernameList.size() < count)
            count = usernameList.size();

        usernameList = usernameList.subList(0, count);

        // The count, groups and usernameList keys carry the final values, after the defaults and
        // the cap have been applied.
        Map<String, Object> contextMap = MacroUtils.defaultVelocityContext();
        contextMap.put(PARAMETER_COUNT, count);
        contextMap.put(PARAMETER_GROUP, groups);
        contextMap.put("usernameList", usernameList);
        // The user viewing the page, taken from the current request thread.
        contextMap.put("remoteUser", AuthenticatedUserThreadLocal.get());
        contextMap.put("macro", this);
        return VelocityUtils.getRenderedTemplate(MACRO_BODY_TEMPLATE, contextMap);
    }

    @Override
    public RenderMode getBodyRenderMode() {
        return RenderMode.NO_RENDER;
    }

    @Override
    public boolean hasBody() {
        return false;
    }

    public BodyType getBodyType() {
        return BodyType.NONE;
    }

    public OutputType getOutputType() {
        return OutputType.BLOCK;
    }

    /**
     * Returns the user's named string property, or "" when the user does not exist or the property
     * is blank, so the template never receives null.
     */
    public String getUserProperty(String username, String key) {
        ConfluenceUser user = userAccessor.getUserByName(username);
        if(user != null) {
            String property = userDetailsManager.getStringProperty(user, key);
            if(StringUtils.isNotBlank(property))
                return property;
        }

        return "";
    }
}
