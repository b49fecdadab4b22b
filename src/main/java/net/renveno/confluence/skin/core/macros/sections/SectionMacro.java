/*
 * Macro that renders a stored section inline into a page. It takes the space key from the
 * parameters, or from the current page when none is given. It publishes the parameters into the
 * render context and converts the stored content from storage format to view HTML. It then appends
 * whatever the service adds for the section's web panels. Any error is logged and the section
 * renders as an empty string.
 */
package net.renveno.confluence.skin.core.macros.sections;

import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.macro.BaseMacro;
import com.atlassian.renderer.v2.macro.MacroException;

import java.util.Map;

import net.renveno.confluence.skin.core.util.Timer;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SectionMacro extends BaseMacro {

    /**
     * Variables
     */
    private final SectionService sectionService;
    private final XhtmlContent xhtmlContent;

    private Logger logger = LoggerFactory.getLogger(SectionMacro.class);

    /**
     * Constructor
     */
    public SectionMacro(SectionService sectionService, XhtmlContent xhtmlContent) {
        this.sectionService = sectionService;
        this.xhtmlContent = xhtmlContent;
    }

    /**
     * Overridden stuff
     */
    @Override
    public boolean isInline() {
        return false;
    }

    @Override
    public boolean hasBody() {
        return false;
    }

    @Override
    public RenderMode getBodyRenderMode() {
        return RenderMode.NO_RENDER;
    }

    @Override
    public String execute(@SuppressWarnings("rawtypes") Map macroParams, String body, RenderContext renderContext) throws MacroException {
        // Both values are cast from the raw map; a non-String value throws ClassCastException
        // before rendering starts.
        String spaceKey = (String) macroParams.get("spaceKey");
        String section = (String) macroParams.get("section");

        Timer timer = new Timer(SectionMacro.class, "section for " + section);

        // No space key given => fall back to the space of the current page
        if (StringUtils.isBlank(spaceKey)) {
            // This cast is outside the try, so a render context that is not a PageContext fails
            // here rather than being logged.
            PageContext pageContext = (PageContext) renderContext;
            spaceKey = pageContext.getSpaceKey();
        }

        // The parameters and the section key go into the shared render context before conversion,
        // so they are present while the section content renders.
        renderContext.getParams().putAll(macroParams);
        renderContext.getParams().put(SectionService.CONTEXT_PARAM_SECTION_KEY, section);

        String renderedContent = "";

        try {
            String sectionContent = sectionService.getSectionContent(section, spaceKey);
            // Null content from the service leaves the result as the empty string.
            if (sectionContent != null) {
                renderedContent = xhtmlContent.convertStorageToView(sectionContent, new DefaultConversionContext(renderContext));

                // These two entries are added to the macro map before it reaches
                // extendSectionWithWebPanel, which therefore sees both the raw and the rendered
                // content.
                macroParams.put("pre-rendered-content", sectionContent);
                macroParams.put("rendered-content", renderedContent);
                renderedContent += sectionService.extendSectionWithWebPanel(section, macroParams);
            }
        } catch (Exception e) {
            // Failures are logged, and the page renders without the section.
            logger.error("Error while rendering section", e);
            renderedContent = "";
        }

        // Runs on both paths, because the catch block does not rethrow.
        timer.log("finished rendering");

        return renderedContent;
    }
}
