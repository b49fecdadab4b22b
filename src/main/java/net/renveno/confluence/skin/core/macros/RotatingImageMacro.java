/*
 * Shows the image attachments of a page, either as one randomly chosen img tag or as a rotating
 * set rendered by a Velocity template. Both the old renderer entry point (RenderContext) and the
 * XHTML Macro entry point end in the same ConversionContext execute. That method reads size, sort,
 * mode and duration parameters. It then picks the content: contentId if found and viewable,
 * otherwise the current page context's entity. From that content it sorts the latest attachment
 * versions, keeps the non-deleted images and chooses the output by mode. Mobile view, no content,
 * or no images all yield an empty string.
 */
package net.renveno.confluence.skin.core.macros;

import ch.ixdenor.confluence.commons.MacroUtilities;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionContext;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.util.AttachmentCreationDateComparator;
import com.atlassian.confluence.util.AttachmentDateComparator;
import com.atlassian.confluence.util.AttachmentNameComparator;
import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.macro.BaseMacro;
import com.atlassian.renderer.v2.macro.MacroException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RotatingImageMacro extends BaseMacro implements Macro {
       
    /**
     * Velocity template used for every mode except "static", which builds its HTML in Java.
     */
    private static final String TEMPLATE = "net/renveno/confluence/skin/core/theme/templates/macros/rotatingimage.vm";
    
    private static final String PARAM_CONTENT_ID = "contentId"; 
    private static final String PARAM_SORTBY = "sortBy";
    private static final String PARAM_REVERS = "reverse";
    private static final String PARAM_ROTATE_MODE = "mode";     
    private static final String PARAM_FADE_DURATION = "fadeDuration";    
    private static final String PARAM_WIDTH = "width";
    private static final String PARAM_HEIGHT = "height";
    private static final String PARAM_MAX_WIDTH = "maxWidth";
    private static final String PARAM_MAX_HEIGHT = "maxHeight";    
    
    /**
     * Sorting is ascending unless the reverse parameter says otherwise.
     */
    public final static boolean DEFAULT_REVERSE_SORT = false;
    
    /**
     * The default "date" means creation date, the same branch any unknown sortBy value falls into.
     */
    private final static String DEFAULT_SORTBY = "date";
    public final static String  SORT_DATE = "date";
    public final static String  SORT_MODIFIED = "modified";
    public final static String  SORT_NAME = "name";
    
    private final PageManager pageManager;
    private final AttachmentManager attachmentManager;
    private final PermissionManager permissionManager;
    
    @Autowired
    public RotatingImageMacro( @ComponentImport PageManager pageManager, @ComponentImport AttachmentManager attachmentManager, @ComponentImport PermissionManager permissionManager) {
        this.pageManager = pageManager;
        this.attachmentManager = attachmentManager;
        this.permissionManager = permissionManager;
        
    }
    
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
    public String execute( Map macroParams, String body, RenderContext renderContext ) throws MacroException {

        try {
            // Old-renderer entry point: the RenderContext is wrapped in a
            // DefaultConversionContext, and a MacroExecutionException is converted to
            // MacroException. This way both APIs share one implementation.
            return execute(macroParams, body, new DefaultConversionContext(renderContext) );
        } catch (MacroExecutionException e) {
            throw new MacroException(e);
        }        
    }	
	
    @Override
    public String execute(Map<String, String> macroParams, String body, ConversionContext conversionContext) throws MacroExecutionException {

        // Mobile view returns before any page lookup or attachment loading.
        if( MacroUtilities.isMobileView( conversionContext ) ) {
          return "";
        }
        // The default effect is "fade". Any non-blank mode parameter replaces it and reaches the
        // template unchecked. Java itself only distinguishes "static".
        String fx = "fade";

        String width = macroParams.get( PARAM_WIDTH );
        String height = macroParams.get( PARAM_HEIGHT );        
        String maxHeight = macroParams.get( PARAM_MAX_HEIGHT );
        String maxWidth = macroParams.get( PARAM_MAX_WIDTH );
        
        String sortBy = MacroUtilities.getStringParameter(macroParams, PARAM_SORTBY, DEFAULT_SORTBY);
        boolean isReverse = MacroUtilities.getBooleanParameter( macroParams, PARAM_REVERS, DEFAULT_REVERSE_SORT);

        ContentEntityObject contentObject = null;
        
        // The default of 4000 is replaced by a valid fadeDuration. It is used only by the
        // template, not in static mode.
        Integer timeout = 4000;                
        // StringUtils.isNumeric also accepts an empty string, and NumberUtils.toLong returns -1
        // both for "" and for digits beyond the long range. The second test therefore rejects both
        // cases before new Long parses the value. For example, "12345" looks up page 12345, while
        // "" skips the lookup.
        if( StringUtils.isNumeric( macroParams.get( PARAM_CONTENT_ID ) ) && NumberUtils.toLong( macroParams.get( PARAM_CONTENT_ID ), -1 ) >= 0 ) {
            Long id = new Long(macroParams.get( PARAM_CONTENT_ID ));
            contentObject = pageManager.getById(id);
            // content the user may not view counts as not found
            if( contentObject != null && !permissionManager.hasPermission( AuthenticatedUserThreadLocal.get(), Permission.VIEW, contentObject ) ) {
                contentObject = null;
            }
        }
        
        if( StringUtils.isNotBlank( macroParams.get( PARAM_ROTATE_MODE ) ) ) {
            fx = macroParams.get( PARAM_ROTATE_MODE );
        }
        
        // Same guard as for contentId. toInt yields -1 for empty text or values past the int
        // range, such as "9999999999", so new Integer only receives parseable numbers.
        if( StringUtils.isNumeric( macroParams.get( PARAM_FADE_DURATION ) ) && NumberUtils.toInt( macroParams.get( PARAM_FADE_DURATION ), -1 ) >= 0 ) {
            timeout = new Integer( macroParams.get( PARAM_FADE_DURATION ) );
        }  
        
        
        // Reached when contentId was missing, unknown or not viewable. Without a page context,
        // contentObject stays null and the macro outputs an empty string.
        if( contentObject == null && conversionContext.getPageContext() != null ) {
            contentObject = conversionContext.getPageContext().getEntity();                
        }
        
        if( contentObject != null  ) {            

            // get all attachment of the content
            List<Attachment> latestVersionsOfAttachments = attachmentManager.getLatestVersionsOfAttachments( contentObject );

            // sort the list
            switch( sortBy ) {
                // "modified" sorts with AttachmentDateComparator.
                case SORT_MODIFIED :
                    Collections.sort( latestVersionsOfAttachments, new AttachmentDateComparator() );
                    break;
                // "name" sorts with AttachmentNameComparator.
                case SORT_NAME:
                    Collections.sort( latestVersionsOfAttachments, new AttachmentNameComparator() );
                    break;
                case SORT_DATE :
                // "date" and any unrecognised value both sort by creation date.
                default:
                    Collections.sort( latestVersionsOfAttachments, new AttachmentCreationDateComparator() );
                    break;
            }

            // Reversal runs after sorting, so it flips whichever order was chosen.
            if( isReverse ) {
                Collections.reverse(latestVersionsOfAttachments);
            }

            // collect the non-deleted image attachments in sorted order
            Random generator = new Random();             
            // Filtering preserves the sorted order. A media type such as image/png or image/jpeg
            // passes the "image" prefix test.
            List<Attachment> attachments = new ArrayList<Attachment>();               
            for( Attachment attachment : latestVersionsOfAttachments ) {
                if( attachment.getMediaType().startsWith("image")  && !attachment.isDeleted() ) {
                    attachments.add(attachment);                        
                } 
            }       

            // When the content has attachments but none are live images, the method falls through
            // and returns an empty string.
            if( attachments.size() > 0 ) {                
                // generate output HTML code
                if( "static".equals( fx)) {

                    // select one of the images randomly 
                    int nextInt = generator.nextInt(attachments.size());
                    // nextInt(size) returns 0 to size-1; with 3 images the index is 0, 1 or 2. The
                    // size check above guarantees size is at least 1, so nextInt never receives
                    // zero.
                    Attachment attachement = attachments.get(nextInt);

                    StringBuilder out = new StringBuilder();
                    out.append("<img ");
                    // src joins the global base URL with the attachment's download path.
                    out.append("src='").append(GeneralUtil.getGlobalSettings().getBaseUrl()).append(attachement.getDownloadPath()).append("' ");
                    // The attachment comment becomes both title and alt, with quotes escaped.
                    // Width and height are added only when non-empty and are HTML-encoded.
                    // maxWidth and maxHeight are not used in static mode.
                    if(StringUtils.isNotBlank(attachement.getComment())) {
                        out.append("title='").append(GeneralUtil.htmlEscapeQuotes(attachement.getComment())).append("' ");
                        out.append("alt='").append(GeneralUtil.htmlEscapeQuotes(attachement.getComment())).append("' ");
                    }
                    if(StringUtils.isNotEmpty(width)) {
                        out.append("width='").append(GeneralUtil.htmlEncode(width)).append("' ");
                    }                    
                    if(StringUtils.isNotEmpty(height)) {
                        out.append("height='").append(GeneralUtil.htmlEncode(height)).append("' ");
                    }
                    out.append("/>");
                    return out.toString();

                } else {    

                    try {

                        // Rotating modes start from the default Velocity context for this
                        // execution and add the full image list plus every sizing, timing and
                        // effect value.
                        MacroExecutionContext ctx = new MacroExecutionContext(macroParams, body, conversionContext.getPageContext());
                        Map<String, Object> context = MacroUtilities.defaultVelocityContext(ctx);

                        context.put( "context", conversionContext.getPageContext());
                        // The macro instance itself is exposed to the template as "action".
                        context.put( "action", this);                        
                        context.put( "macroParams", macroParams);
                        context.put( "imgs", attachments );
                        context.put( "width", width );
                        context.put( "height", height );
                        context.put( "maxWidth", maxWidth );
                        context.put( "maxHeight", maxHeight );                        
                        context.put( "timeout", timeout );
                        context.put( "fx", fx );                        

                        return VelocityUtils.getRenderedTemplate(TEMPLATE, context); 
                    } catch (Exception e) {
                        throw new MacroExecutionException(e);
                    }
                }
            }
            
        }
        return "";
    }
    
    @Override
    public BodyType getBodyType() {
        return BodyType.NONE;
    }

    @Override
    public OutputType getOutputType() {
        // Declared as block output, matching isInline returning false for the old renderer.
        return OutputType.BLOCK;
    }    
}
