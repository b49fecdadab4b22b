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

import org.apache.commons.io.IOUtils;

/**
 * Lists the icons of an icon font for the icon pickers of the macro editors. The icons are read
 * from the font's stylesheet: each rule ".name:before { content: "\code"; }" is one icon.
 */
public abstract class AbstractIconFontResource {

    private static final Pattern ICON_RULE = Pattern.compile("\\.([\\w-]+)::?before\\s*\\{[^}]*?content\\s*:\\s*[\"']\\\\?([^\"']*)[\"']");

    /**
     * The icons, as {name, code}.
     */
    @GET
    public List<Map<String, String>> getIcons() throws IOException {
        List<Map<String, String>> icons = new ArrayList<>();
        String css;
        try (InputStream in = getClass().getResourceAsStream("/icon-font/icon-font.css")) {
            css = IOUtils.toString(in, StandardCharsets.UTF_8);
        }
        Matcher matcher = ICON_RULE.matcher(css);
        while (matcher.find()) {
            Map<String, String> icon = new LinkedHashMap<>();
            icon.put("name", matcher.group(1));
            icon.put("code", matcher.group(2));
            icons.add(icon);
        }
        return icons;
    }
}
