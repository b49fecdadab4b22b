/*
 * Exercises the header background image REST routes, the licence-gated configuration screens and
 * the reaction to a removed attachment, all on one wiki server built once for the class. Setup
 * creates an administrator alice, a plain user bob, spaces DOC and HR and a page in HR, and leaves
 * alice logged in. The tests share this server, so uploads and configurations made by one test can
 * still exist in the next. rest sends every call through the REST template, upload checks the
 * reply's attachment title and returns the new id, and view renders the background image screen
 * for a given action object.
 */
package net.renveno.confluence.skin.core.header;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.plugin.hostcontainer.HostContainer;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.WikiServer;

public class HeaderBackgroundImagesTest {

    /**
     * Two slots: the HTTP method, then the route with any body. For example, rest("PUT", "global =
     * {...}") becomes "rest PUT /header-background/configuration/global = {...}".
     */
    private static final String REST = "rest %s /header-background/configuration/%s";

    @ClassRule
    public static final TemporaryFolder folder = new TemporaryFolder();

    private static WikiServer server;
    private static File image;

    @BeforeClass
    public static void start() throws Exception {
        image = folder.newFile("sky.png");
        // The content is three arbitrary bytes; the assertions look only at ids, status codes and
        // the title built from the file name.
        Files.write(image.toPath(), new byte[]{1, 2, 3});
        server = new WikiServer();
        server.run("user alice Alice Example");
        server.run("admin alice");
        server.run("user bob Bob Builder");
        // Logging in as alice last makes her the acting user for all tests; the permission test
        // switches to bob and restores her.
        server.run("login alice");
        server.run("space DOC Documentation");
        server.run("space HR Human Resources");
        server.run("page HR \"Home\" = <p>x</p>");
    }

    private static String rest(String method, String path) throws Exception {
        return server.run(String.format(REST, method, path));
    }

    private static String upload(String path) throws Exception {
        String out = rest("POST", path + "/upload file=" + image);
        // The reply must start with 200 and a JSON object whose title is
        // et.background.header.image., word characters, then skypng (the file name sky.png without
        // its dot). Group 1 captures the numeric id.
        Matcher id = Pattern.compile("^200 \\{\"id\":(\\d+),\"title\":\"et\\.background\\.header\\.image\\.\\w+skypng\"").matcher(out);
        // The raw reply is used as the failure message, so a mismatch shows what the server sent.
        assertTrue(out, id.find());
        return id.group(1);
    }

    /**
     * Puts the given object into the default Velocity context under the key action and renders the
     * screen template with it, without going through a server request.
     */
    private static String view(Object action) {
        Map<String, Object> context = MacroUtils.defaultVelocityContext();
        context.put("action", action);
        return VelocityUtils.getRenderedTemplate("/net/renveno/confluence/skin/core/theme/templates/actions/background-images.vm", context);
    }

    @Test
    public void uploadedImagesAreConfiguredPerPageModeAndNotDeletedWhileInUse() throws Exception {
        String global = upload("global");
        String space = upload("space/DOC");
        // A space key that does not exist answers 404.
        assertEquals("404", rest("POST", "space/NOPE/upload file=" + image));
        // Configuring both images here is what makes the attachment deletes below answer 409.
        assertEquals("200", rest("PUT", "global = {\"attachmentId\":" + global + ",\"pageImageMode\":1}"));
        assertEquals("200", rest("PUT", "space/DOC = {\"attachmentId\":" + space + ",\"pageImageMode\":2}"));

        // 409 means the attachment is still referenced by a configuration; the configurations must
        // be cleared before these deletes can succeed.
        assertEquals("409", rest("DELETE", "global = {\"attachmentId\":" + global + "}"));
        assertEquals("409", rest("DELETE", "space/DOC = {\"attachmentId\":" + space + "}"));
        assertEquals("404", rest("DELETE", "space/NOPE = {\"attachmentId\":" + space + "}"));
        // An id that is not one of the global route's header images is refused with 400.
        assertEquals("400", rest("DELETE", "global = {\"attachmentId\":1}"));

        // The trailing number is the page image mode used in the PUTs above: global used 1 and DOC
        // used 2, so these calls clear exactly those configurations.
        assertEquals("200", rest("DELETE", "global/1"));
        assertEquals("200", rest("DELETE", "space/DOC/2"));
        assertEquals("200", rest("DELETE", "global = {\"attachmentId\":" + global + "}"));
        assertEquals("200", rest("DELETE", "space/DOC = {\"attachmentId\":" + space + "}"));
        // Deleting the same attachment a second time answers 400.
        assertEquals("400", rest("DELETE", "space/DOC = {\"attachmentId\":" + space + "}"));
    }

    @Test
    public void onlyAdministratorsChangeImagesAndOnlyTheRoutesOwnHeaderImagesAreDeleted() throws Exception {
        String space = upload("space/DOC");
        // attach replies "attachment <id>"; cutting the prefix leaves the page attachment's id.
        String page = server.run("attach HR \"Home\" " + image).substring("attachment ".length());
        // A DOC header image and an ordinary page attachment are both refused on the HR route, and
        // a space image is refused on the global route: each route deletes only its own header
        // images.
        assertEquals("400", rest("DELETE", "space/HR = {\"attachmentId\":" + space + "}"));
        assertEquals("400", rest("DELETE", "space/HR = {\"attachmentId\":" + page + "}"));
        assertEquals("400", rest("DELETE", "global = {\"attachmentId\":" + space + "}"));
        // The finally block logs alice back in even when an assertion fails, because the other
        // tests rely on her.
        server.run("login bob");
        try {
            // A non-administrator gets 401 for upload, configure and delete alike.
            assertEquals("401", rest("POST", "global/upload file=" + image));
            assertEquals("401", rest("PUT", "space/DOC = {\"attachmentId\":" + space + ",\"pageImageMode\":1}"));
            assertEquals("401", rest("DELETE", "space/DOC = {\"attachmentId\":" + space + "}"));
        } finally {
            server.run("login alice");
        }
        // As alice the same delete succeeds, so the 401s came from the user and not the request.
        assertEquals("200", rest("DELETE", "space/DOC = {\"attachmentId\":" + space + "}"));
    }

    @Test
    public void screensAreLicenceGatedAndListImagesAndConfigurationsBehindTheCheck() throws Exception {
        // Through the server both screens render only the licence error, the error key on the
        // first line.
        assertEquals("themelicenseexpired\n<div class=\"error\">This screen needs a valid licence of the theme.</div>", server.run("action global-background-images"));
        assertEquals("themelicenseexpired\n<div class=\"error\">This screen needs a valid licence of the theme.</div>", server.run("action space-background-images key=HR"));

        String global = upload("global");
        String space = upload("space/HR");
        // This configuration names a plugin resource by module key instead of an attachment; it
        // comes back as /download/resources/p:d/a.png.
        rest("PUT", "global = {\"completeModuleKey\":\"p:d/a.png\",\"pageImageMode\":2,\"imagePosition\":\"bottom left\"}");
        rest("PUT", "space/HR = {\"attachmentId\":" + space + ",\"pageImageMode\":2,\"imageHeight\":90}");

        // The action is created through the host container so its dependencies are wired as in the
        // server, then rendered directly to reach the list that the server run hides behind the
        // licence error.
        String globalView = view(server.bean(HostContainer.class).create(GlobalBackgroundImagesAction.class));
        assertTrue(globalView, globalView.contains("<li class=\"global\" data-attachment-id=\"" + global + "\""));
        // No imageHeight was set globally and 120px is expected, with the configured position.
        assertTrue(globalView, globalView.contains("<div class=\"start-page\" style=\"background-image:url(/download/resources/p:d/a.png); "
                + "background-position:bottom left;min-height:120px;\">"));

        SpaceBackgroundImagesAction spaceAction = server.bean(HostContainer.class).create(SpaceBackgroundImagesAction.class);
        spaceAction.setKey("HR");
        String spaceView = view(spaceAction);
        // The space's own image, marked as the active start-page image, comes before the global
        // image on the space screen.
        assertTrue(spaceView, spaceView.indexOf("<li class=\"space active-start\" data-attachment-id=\"" + space + "\"")
                < spaceView.indexOf("<li class=\"global\" data-attachment-id=\"" + global + "\""));
        // The space configuration set no position and a height of 90, so top center and 90px are
        // expected, with the image served from attachments.
        assertTrue(spaceView, spaceView.matches("(?s).*<div class=\"start-page\" style=\"background-image:url\\(/download/attachments/"
                + ".*; background-position:top center;min-height:90px;\">.*"));
        // Clears this test's configurations (both used page image mode 2) so they do not carry
        // over to other tests.
        rest("DELETE", "global/2");
        rest("DELETE", "space/HR/2");
    }

    @Test
    public void removingAnAttachmentDropsTheConfigurationsUsingIt() throws Exception {
        String attachment = server.run("attach HR \"Home\" " + image).substring("attachment ".length());
        rest("PUT", "space/HR = {\"attachmentId\":" + attachment + ",\"pageImageMode\":1}");
        // The helper is taken from the same Velocity context the templates use.
        BackgroundImageHelper helper = (BackgroundImageHelper) MacroUtils.defaultVelocityContext().get("backgroundImageHelper");
        // While the configuration exists the URL ends in the attachment name followed by a query
        // string.
        assertTrue(helper.getBackgroundImage("HR", "false").contains("/sky.png?"));
        server.run("remove attachment HR \"Home\" sky.png");
        // Removing the attachment also drops the HR configuration that used it, so no URL is
        // returned.
        assertEquals(null, helper.getBackgroundImage("HR", "false"));
    }
}
