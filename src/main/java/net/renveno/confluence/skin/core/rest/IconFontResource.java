/*
 * Exposes the inherited icon-font endpoints under /icon-font as JSON, callable without login; all
 * behaviour comes from the base class.
 */
package net.renveno.confluence.skin.core.rest;

import ch.ixdenor.confluence.resources.icon.font.AbstractIconFontResource;

import com.atlassian.plugins.rest.common.security.AnonymousAllowed;

import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@AnonymousAllowed
@Produces(MediaType.APPLICATION_JSON + ";charset=UTF-8")
@Path("/icon-font")
public class IconFontResource extends AbstractIconFontResource {

}
