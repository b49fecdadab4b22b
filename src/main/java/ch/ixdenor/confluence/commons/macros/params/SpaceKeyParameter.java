/*
 * Turns a macro's space parameter into an ordered set of keys. The first non-blank of the three
 * names wins, otherwise the constructor's default is used, and each trimmed comma-separated entry
 * is added once.
 */
package ch.ixdenor.confluence.commons.macros.params;

import com.atlassian.confluence.macro.MacroExecutionContext;
import com.atlassian.confluence.macro.params.ParameterException;

import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * The space keys of a macro's "spaces" (or "space", "spaceKey") parameter, comma separated;
 * "@self" stands for the space of the page rendered.
 */
public class SpaceKeyParameter {

    public static final String SELF = "@self";

    /**
     * The order decides: with spaces="A" and space="B", only A is used.
     */
    private static final String[] NAMES = {"spaces", "space", "spaceKey"};

    private final String defaultValue;

    public SpaceKeyParameter(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public Set<String> findValue(MacroExecutionContext ctx) throws ParameterException {
        String value = defaultValue;
        for (String name : NAMES) {
            String param = ctx.getParams() == null ? null : ctx.getParams().get(name);
            if (StringUtils.isNotBlank(param)) {
                value = param;
                break;
            }
        }
        Set<String> spaceKeys = new LinkedHashSet<>();
        for (String key : StringUtils.split(StringUtils.defaultString(value), ',')) {
            key = key.trim();
            if (SELF.equals(key)) {
                // With no page context or a blank current space, @self adds nothing, so the set
                // may come back empty.
                String current = ctx.getPageContext() == null ? null : ctx.getPageContext().getSpaceKey();
                if (StringUtils.isNotBlank(current)) {
                    spaceKeys.add(current);
                }
            } else if (key.startsWith("@")) {
                // Other @ selectors fail here, including "@all" given under "space" or "spaceKey".
                throw new ParameterException("Unsupported space: " + key);
            } else if (!key.isEmpty()) {
                spaceKeys.add(key);
            }
        }
        return spaceKeys;
    }
}
