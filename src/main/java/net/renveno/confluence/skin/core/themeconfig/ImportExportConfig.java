package net.renveno.confluence.skin.core.themeconfig;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

/**
 * Which parts of the configuration an export or import covers (by export key), and an optional
 * target space.
 */
public class ImportExportConfig {

    private final Set<String> checked = new HashSet<String>();
    private boolean importAll;
    private String spaceKey;

    public ImportExportConfig() {
    }

    /**
     * From the import form: a checkbox per export key, named by the key ("on" or "true" when
     * ticked), and the field "spaceKey".
     */
    public ImportExportConfig(HttpServletRequest request) {
        for (Map.Entry<String, String[]> parameter : request.getParameterMap().entrySet()) {
            for (String value : parameter.getValue()) {
                if ("on".equalsIgnoreCase(value) || "true".equalsIgnoreCase(value)) {
                    checked.add(parameter.getKey());
                }
            }
        }
        setSpaceKey(request.getParameter("spaceKey"));
    }

    public boolean isChecked(String key) {
        return importAll || checked.contains(key);
    }

    public void setImportAll(Boolean importAll) {
        this.importAll = Boolean.TRUE.equals(importAll);
    }

    /**
     * Null or a space key; blank is taken as null.
     */
    public String getSpaceKey() {
        return spaceKey;
    }

    public void setSpaceKey(String spaceKey) {
        this.spaceKey = StringUtils.isBlank(spaceKey) ? null : spaceKey.trim();
    }
}
