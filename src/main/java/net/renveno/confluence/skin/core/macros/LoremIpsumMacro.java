/*
 * Legacy wiki-renderer macro that returns placeholder text from a LoremIpsum generator. The type
 * parameter chooses words or paragraphs and count sets how many. The macro takes no body.
 */
package net.renveno.confluence.skin.core.macros;

import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.macro.BaseMacro;

import java.util.Map;

import net.renveno.confluence.skin.core.LoremIpsum;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

public class LoremIpsumMacro extends BaseMacro {

    private static final String PARAM_COUNT = "count";
    private static final String PARAM_TYPE = "type";

    private static final String TYPE_WORDS = "words";
    private static final String TYPE_PARAGRAPGS = "paragraphs";

    /**
     * Public and non-final, so the generator can be replaced. One instance serves every execution
     * of this macro object.
     */
    public LoremIpsum loremIpsum = new LoremIpsum();

    public boolean hasBody() {
        return false;
    }

    public RenderMode getBodyRenderMode() {
        return RenderMode.NO_RENDER;

    }

    public String execute(Map macroParams, String body, RenderContext renderContext) {
        String type = TYPE_WORDS;
        int count = 50;

        // Any non-blank type is accepted as given. A value other than "paragraphs", such as
        // "sentences", ends in the words output below.
        if(StringUtils.isNotBlank((String) macroParams.get(PARAM_TYPE))){
            type = (String) macroParams.get(PARAM_TYPE);
        }
        // Only a digit-only count that fits an int overrides the default. A missing, empty, signed
        // or too large value falls back to 50 words or 2 paragraphs.
        if(StringUtils.isNumeric((String) macroParams.get(PARAM_COUNT)) && NumberUtils.toInt((String) macroParams.get(PARAM_COUNT), -1) >= 0){
            count = Integer.parseInt((String) macroParams.get(PARAM_COUNT));
        }else if(TYPE_PARAGRAPGS.equals(type)){
            count = 2;
        }
        // Example: type=paragraphs with count=3 gives 3 paragraphs. type=paragraphs without a
        // count gives 2, and no parameters at all give 50 words.
        if(TYPE_PARAGRAPGS.equals(type)){
            return loremIpsum.getParagraphs(count);
        }
        return loremIpsum.getWords(count);
    }
}
