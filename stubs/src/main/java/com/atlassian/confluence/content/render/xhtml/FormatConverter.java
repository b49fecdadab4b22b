// Stand-in for the wiki server's API.
package com.atlassian.confluence.content.render.xhtml;

import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.renderer.RenderContext;

import javax.xml.stream.XMLStreamException;

/**
 * Converts between the editor and the storage format (the stand-in editor works on storage markup).
 */
public class FormatConverter {

    private final XhtmlContent xhtmlContent;

    public FormatConverter(XhtmlContent xhtmlContent) {
        this.xhtmlContent = xhtmlContent;
    }

    public String convertToEditorFormat(String storageFormat, RenderContext renderContext) throws XMLStreamException, XhtmlException {
        return xhtmlContent.convertStorageToEditor(storageFormat, new DefaultConversionContext(renderContext));
    }

    public String convertToStorageFormat(String editorFormat, RenderContext renderContext) throws XhtmlException {
        return xhtmlContent.convertEditorToStorage(editorFormat, new DefaultConversionContext(renderContext));
    }
}
