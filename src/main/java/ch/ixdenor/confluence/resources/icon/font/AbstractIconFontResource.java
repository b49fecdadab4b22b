package ch.ixdenor.confluence.resources.icon.font;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ws.rs.GET;
import javax.ws.rs.QueryParam;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Lists the icons of an icon font for the icon pickers of the macro editors. The icons are read
 * from the font's stylesheet: each rule ".name:before { content: "\code"; }" is one icon.
 */
public abstract class AbstractIconFontResource {

    private static final Pattern ICON_RULE = Pattern.compile("\\.([\\w-]+)::?before\\s*\\{[^}]*?content\\s*:\\s*[\"']\\\\?([^\"']*)[\"']");

    /**
     * The font's stylesheet on the class path.
     */
    protected String getStylesheet() {
        return "/icon-font/icon-font.css";
    }

    /**
     * The icons, as {name, code}, whose name contains q (all without q).
     */
    @GET
    public List<Map<String, String>> getIcons(@QueryParam("q") String q) throws IOException {
        List<Map<String, String>> icons = new ArrayList<>();
        String css;
        try (InputStream in = getClass().getResourceAsStream(getStylesheet())) {
            if (in == null) {
                return icons;
            }
            css = IOUtils.toString(in, StandardCharsets.UTF_8);
        }
        Matcher matcher = ICON_RULE.matcher(css);
        while (matcher.find()) {
            if (StringUtils.isBlank(q) || StringUtils.containsIgnoreCase(matcher.group(1), q.trim())) {
                Map<String, String> icon = new LinkedHashMap<>();
                icon.put("name", matcher.group(1));
                icon.put("code", matcher.group(2));
                icons.add(icon);
            }
        }
        return icons;
    }
}
