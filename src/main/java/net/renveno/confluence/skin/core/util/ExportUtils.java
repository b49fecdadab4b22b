/*
 * Detects whether a conversion context is rendering for an export format rather than for normal
 * page view.
 */
package net.renveno.confluence.skin.core.util;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;

public class ExportUtils {

    private static final String PDF_OUTPUT_TYPE = "pdf";
    private static final String WORLD_OUTPUT_TYPE = "word";

    private static final String K15T_SCROLL_PDF_TYPE = "com.k15t.scroll.scroll-pdf";
    private static final String K15T_SCROLL_PDF_KEY = "com.k15t.scroll.product.key";


    private ExportUtils() {

        // nothing to do here
    }

    /**
     * A null context gives false. Otherwise the result is true when the output type is exactly
     * "pdf" or "word", or when the context property named by K15T_SCROLL_PDF_KEY equals
     * K15T_SCROLL_PDF_TYPE.
     */
    public static boolean isExport(ConversionContext context) {

        return context != null
                && (
                PDF_OUTPUT_TYPE.equals(context.getOutputType())
                        || WORLD_OUTPUT_TYPE.equals(context.getOutputType())
                        || K15T_SCROLL_PDF_TYPE.equals(context.getProperty(K15T_SCROLL_PDF_KEY))
        );
    }

}
