/*
 * REST endpoints under /header-background/configuration for managing header background images and
 * configurations. Confluence administrators use the global endpoints, and space administrators use
 * the endpoints for their own space. An upload writes the multipart file to a temp file, stores it
 * as an attachment on the global or space description under a prefixed unique name, and returns
 * that attachment. A removal accepts only prefixed attachments on the matching container that no
 * configuration still references. Configuration writes and deletes go to
 * HeaderConfigurationService, where a null space key means the global configuration. Every
 * endpoint checks the current user's permission before changing anything and answers 401 when it
 * fails.
 */
package net.renveno.confluence.skin.core.header.rest;

import com.atlassian.confluence.api.service.exceptions.ServiceException;
import com.atlassian.confluence.core.AttachmentResource;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.UploadedResource;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.FileUploadManager;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.settings.GlobalDescription;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceDescription;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugins.rest.common.multipart.FilePart;
import com.atlassian.plugins.rest.common.multipart.MultipartFormParam;
import com.atlassian.xwork.FileUploadUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.UUID;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import net.renveno.confluence.skin.core.header.service.HeaderConfigurationService;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@Path("/header-background/configuration")
@Produces({"application/json;charset=UTF-8"})
public class HeaderBackgroundResource {
    // Prefix put on every uploaded image's file name; removeAttachment refuses any attachment
    // whose name lacks it, so these endpoints cannot delete other attachments of the description.
    public static final String BACKGROUND_HEADER_IMAGE_NAME = "et.background.header.image.";

    private static final Logger log = LoggerFactory.getLogger(HeaderBackgroundResource.class);
    private final SettingsManager settingsManager;
    private final AttachmentManager attachmentManager;
    private final SpaceManager spaceManager;
    private final FileUploadManager fileUploadManager;
    private final HeaderConfigurationService headerConfigurationService;
    private final PermissionManager permissionManager;

    // Spring constructor injection: parameters marked @ComponentImport come from the host
    // application, while HeaderConfigurationService is this plugin's own bean.
    @Autowired
    public HeaderBackgroundResource(@ComponentImport SettingsManager settingsManager,
            @ComponentImport AttachmentManager attachmentManager, @ComponentImport SpaceManager spaceManager,
            @ComponentImport FileUploadManager fileUploadManager,
            HeaderConfigurationService headerConfigurationService, @ComponentImport PermissionManager permissionManager) {
        this.settingsManager = settingsManager;
        this.attachmentManager = attachmentManager;
        this.spaceManager = spaceManager;
        this.fileUploadManager = fileUploadManager;
        this.headerConfigurationService = headerConfigurationService;
        this.permissionManager = permissionManager;
    }

    /********************************************Global********************************************/

    @POST
    @Path("/global/upload")
    @Consumes({MediaType.MULTIPART_FORM_DATA})
    @Produces({MediaType.APPLICATION_JSON, MediaType.TEXT_PLAIN})
    public Response uploadBackgroundImage(@MultipartFormParam("file") FilePart filePart) {

        if (!isAdministrator()) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }
        // A blank part name is rejected with 400 before anything is stored, so the "bgimage"
        // fallback in getNormalizedFileName is never reached from this endpoint.
        if (StringUtils.isBlank(filePart.getName())) {
            return Response.status(Response.Status.BAD_REQUEST).build();
        }

        GlobalDescription globalDescription = settingsManager.getGlobalDescription();
        Attachment attachment = storeFileAsAttachment(globalDescription, filePart);

        return Response.ok(attachment).build();
    }

    @DELETE
    @Path("/global")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    public Response removeGlobalBackgroundImage(HeaderImageModel headerImageModel) {
        if (!isAdministrator()) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }
        // The global description is passed as the required container, so only attachments stored
        // on it through the global upload can be removed here.
        return removeAttachment(headerImageModel, settingsManager.getGlobalDescription());
    }

    @DELETE
    @Path("/global/{pageImageMode}")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    public Response disableBackgroundImage(@PathParam("pageImageMode") Integer pageImageMode) {
        if (!isAdministrator()) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }
        // A null space key targets the global configuration for the given mode, which the entity
        // defines as 1 for content pages and 2 for start pages.
        headerConfigurationService.deleteConfigurationBySpaceKey(null, pageImageMode);
        return Response.ok().build();
    }

    @PUT
    @Path("/global")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    public Response setGlobalConfiguration(HeaderConfigurationModel configurationModel) {
        if (!isAdministrator()) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }
        // The model goes to the service as received, with whatever spaceKey the request body
        // carries.
        headerConfigurationService.updateOrCreateConfiguration(configurationModel);
        return Response.ok().build();
    }

    /********************************************Space********************************************/

    @POST
    @Path("/space/{spaceKey}/upload")
    @Consumes({MediaType.MULTIPART_FORM_DATA})
    @Produces({MediaType.APPLICATION_JSON, MediaType.TEXT_PLAIN})
    public Response uploadSpaceBackgroundImage(@PathParam("spaceKey") String spaceKey,
            @MultipartFormParam("file") FilePart filePart) {
        Space space = spaceManager.getSpace(spaceKey);

        // An unknown space key answers 404 before the permission check, which needs a Space
        // object.
        if (space != null) {
            if (!isSpaceAdministrator(space)) {
                return Response.status(Response.Status.UNAUTHORIZED).build();
            }
            SpaceDescription spaceDescription = space.getDescription();
            Attachment attachment = storeFileAsAttachment(spaceDescription, filePart);

            return Response.ok(attachment).build();
        }

        return Response.status(Response.Status.NOT_FOUND).build();
    }

    @DELETE
    @Path("/space/{spaceKey}")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    public Response removeSpaceBackgroundImage(@PathParam("spaceKey") String spaceKey,
            HeaderImageModel headerImageModel) {
        Space space = spaceManager.getSpace(spaceKey);

        if (space != null) {
            if (!isSpaceAdministrator(space)) {
                return Response.status(Response.Status.UNAUTHORIZED).build();
            }
            return removeAttachment(headerImageModel, space.getDescription());
        }

        return Response.status(Response.Status.NOT_FOUND).build();
    }

    @DELETE
    @Path("/space/{spaceKey}/{pageImageMode}")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    public Response removeSpaceBackgroundConfiguration(@PathParam("spaceKey") String spaceKey,
            @PathParam("pageImageMode") Integer pageImageMode) {
        // The space is looked up only to pass it to the permission check; unlike upload and
        // remove, this endpoint has no separate 404 branch.
        if (!isSpaceAdministrator(spaceManager.getSpace(spaceKey))) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }
        headerConfigurationService.deleteConfigurationBySpaceKey(spaceKey, pageImageMode);
        return Response.ok().build();
    }

    @PUT
    @Path("/space/{spaceKey}")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    public Response setSpaceConfiguration(@PathParam("spaceKey") String spaceKey,
            HeaderConfigurationModel configurationModel) {
        if (!isSpaceAdministrator(spaceManager.getSpace(spaceKey))) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }
        // The path key overwrites any spaceKey in the body, so the stored configuration belongs to
        // the space whose ADMINISTER permission was just checked.
        configurationModel.setSpaceKey(spaceKey);
        headerConfigurationService.updateOrCreateConfiguration(configurationModel);
        return Response.ok().build();
    }


    /********************************************Helper********************************************/

    private boolean isAdministrator() {
        // The user comes from the thread-local that Confluence binds for the current request.
        return permissionManager.isConfluenceAdministrator(AuthenticatedUserThreadLocal.get());
    }

    private boolean isSpaceAdministrator(Space space) {
        return permissionManager.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.ADMINISTER, space);
    }

    private Attachment storeFileAsAttachment(ContentEntityObject ceo, FilePart filePart) {
        // Example: a part named "my logo.png" normalizes to "mylogopng", and a random UUID without
        // dashes gives 32 hex characters. The stored name is then the prefix, followed by those 32
        // characters, followed by "mylogopng". The UUID keeps repeated uploads of the same file
        // from sharing a name.
        String fileName = getNormalizedFileName(filePart);
        File uploadedFile = getFileFromFilePart(filePart);
        UUID uuid = UUID.randomUUID();
        String uniqueAddition = uuid.toString().replace("-", "");
        String newFileName = BACKGROUND_HEADER_IMAGE_NAME + uniqueAddition + fileName;

        FileUploadUtils.UploadedFile uploadFile =
                new FileUploadUtils.UploadedFile(uploadedFile, newFileName, filePart.getContentType());

        final AttachmentResource resource = new UploadedResource(uploadFile, "", true);
        // Stores the file as an attachment on the given content entity, either the global
        // description or a space description.
        fileUploadManager.storeResource(resource, ceo);
        // The temp copy is removed once stored; the deleteOnExit registered when it was created
        // covers cases where this line is not reached.
        uploadedFile.delete();

        // The attachment is found again by its generated unique name and becomes the response
        // body.
        return ceo.getAttachmentNamed(newFileName);
    }

    private String getNormalizedFileName(FilePart filePart) {
        // An empty name falls back to "bgimage" plus the current time in milliseconds; only the
        // space upload can reach this branch.
        if (StringUtils.isEmpty(filePart.getName())) {
            return "bgimage" + System.currentTimeMillis();
        } else {
            // Removes every character other than ASCII letters and digits, including dots and
            // spaces. For example, "logo.PNG" becomes "logoPNG", and a name made only of symbols
            // becomes an empty string rather than the fallback.
            return filePart.getName().replaceAll("[^a-zA-Z0-9]", "");
        }
    }

    private File getFileFromFilePart(FilePart filePart) throws ServiceException {
        try {
            // createTempFile creates the empty file on disk, so the first write goes into an
            // existing file.
            final File file = File.createTempFile("attachment-", ".tmp");
            file.deleteOnExit();

            return updateFile(filePart, file);
        } catch (IOException e) {
            // An IOException from creating the file or from both write attempts surfaces to the
            // caller as a ServiceException naming the part.
            throw new ServiceException("Error processing FilePart: " + filePart.getName());
        }
    }

    private File updateFile(FilePart filePart, File file) throws IOException {
        try {
            filePart.write(file);
        } catch (IOException e) {
            // Retry with the existing temp file removed first
            File nonExistingFile = new File(file.getAbsolutePath());
            // After a failed write, the existing temp file is deleted and the part is written once
            // more to the same path; a second failure propagates as IOException.
            Files.delete(file.toPath());
            nonExistingFile.deleteOnExit();
            filePart.write(nonExistingFile);
        }

        // The original File object is returned; it points at the same path as the retried write.
        return file;
    }

    private Response removeAttachment(HeaderImageModel model, ContentEntityObject ceo) {
        // A model without an attachment id removes nothing and still answers 200.
        if (model.getAttachmentId() != null) {
            Attachment attachment = attachmentManager.getAttachment(model.getAttachmentId());

            // Only a header image uploaded to this route's space (or the global description) is removed.
            if (attachment == null || !ceo.equals(attachment.getContainer())
                    || !attachment.getFileName().startsWith(BACKGROUND_HEADER_IMAGE_NAME)) {
                return Response.status(Response.Status.BAD_REQUEST).build();
            }

            // Returns 409 while any stored configuration still uses the attachment, so that
            // configuration must be changed or deleted before the image can go.
            if (headerConfigurationService.hasConfigurationsByAttachment(attachment)) {
                return Response.status(Response.Status.CONFLICT).build();
            }

            // Runs only after the ownership, prefix and usage checks above have all passed.
            attachmentManager.removeAttachmentWithoutNotifications(attachment);
        }

        return Response.ok().build();
    }
}
