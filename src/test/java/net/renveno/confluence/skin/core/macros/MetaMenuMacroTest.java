/*
 * Tests the gu-menu macro against a menu named team, whose entries are hidden by group membership,
 * view permission and the viewer's language. The start method creates users alice (admin), bob,
 * dave and carl, puts dave and carl in staff, gives carl the de_DE locale, restricts a Secret page
 * to staff, turns on the plugin theme and fills team with entries under its en_GB root. Before
 * entries are added under a language's root, the entries are read over REST as a user of that
 * language, which is why carl logs in before the German Suche link is added. Every test logs in
 * its own user first, because the server and the login state are shared.
 */
package net.renveno.confluence.skin.core.macros;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.core.filters.ServletContextThreadLocal;

import org.junit.BeforeClass;
import org.junit.Test;

import standin.WikiServer;

public class MetaMenuMacroTest {

    private static final String THEME = "theme net.renveno.confluence.skin.core:RenvenoCore400";
    /**
     * Id of team's en_GB root, made of a prefix, the locale and the menu id; entries under this
     * parent are the top level that English users see.
     */
    private static final String ROOT = "__GU__ROOT__en_GBteam";

    private static WikiServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = new WikiServer();
        server.run("user alice Alice", "admin alice", "user bob Bob", "user dave Dave", "user carl Carl", "locale carl de_DE",
                "group staff dave carl", "login alice", "space DOC Docs", "page DOC \"Home\" = <p>Home</p>", THEME);
        // The page command answers with "page " followed by the new id, so cutting that prefix off
        // leaves the content id needed for the PAGE entry.
        String secretId = server.run("page DOC \"Secret\" = <p>Secret</p>").substring("page ".length());
        server.run("restrict DOC \"Secret\" staff",
                "action doupdate-menu identifier=team title=Team",
                "rest GET /menu/entries menuIdentifier=team",
                "action doupdate-menu-entry identifier=team entryIdentifier=g1 parentIdentifier=" + ROOT + " type=GROUP displayValue=Tools",
                "action doupdate-menu-entry identifier=team entryIdentifier=l1 parentIdentifier=g1 type=LINK displayValue=Search link=/search?u=$user.username",
                "action doupdate-menu-entry identifier=team entryIdentifier=s1 parentIdentifier=" + ROOT + " type=SPACE spaceKey=DOC",
                "action doupdate-menu-entry identifier=team entryIdentifier=p1 parentIdentifier=" + ROOT + " type=PAGE contentId=" + secretId,
                "action doupdate-menu-entry identifier=team entryIdentifier=r1 parentIdentifier=" + ROOT + " type=LINK displayValue=Staff link=/staff restrictedGroups=staff",
                "login carl", "rest GET /menu/entries menuIdentifier=team", "login alice",
                "action doupdate-menu-entry identifier=team entryIdentifier=d1 parentIdentifier=__GU__ROOT__de_DEteam type=LINK displayValue=Suche link=/suche");
    }

    @Test
    public void headerFooterAndNamedMenuRenderWithTheirStyleOnlyUnderThePluginsTheme() throws Exception {
        // With the theme cleared, the macro returns an error message instead of a menu.
        assertTrue(server.run("login alice", "theme \"\"", "macro gu-menu id=team").contains("The menu needs the theme to be active."));
        // The theme is switched back on and the demo menus are created, so the default header menu
        // and BV__FOOTER have entries.
        server.run(THEME, "rest POST /menu/createdemo");
        String header = server.run("macro gu-menu");
        assertTrue(header, header.startsWith("<nav class=\"metamenu metamenu-flat\"") && header.contains(">Space directory</a>"));
        // The footer menu renders in the bv-footer style even though flat was asked for.
        String footer = server.run("macro gu-menu id=BV__FOOTER style_metamenu=flat");
        assertTrue(footer, footer.startsWith("<footer class=\"metamenu metamenu-bv-footer\"") && footer.contains(">Documentation</a>"));
        // data-count counts the top-level entries alice sees: Tools, Docs and Secret; the staff
        // link is hidden from her, and Suche belongs to the German root.
        assertTrue(server.run("macro gu-menu id=team style_metamenu=bv-footer").startsWith("<footer class=\"metamenu metamenu-bv-footer\" data-count=\"3\">"));
    }

    @Test
    public void aStyleNameWithAPathFallsBackToFlatAndAnUnknownMenuFails() throws Exception {
        // A style value with a path separator is not used, and rendering falls back to the flat
        // style.
        assertTrue(server.run("login alice", "macro gu-menu id=team style_metamenu=../bv-footer").startsWith("<nav class=\"metamenu metamenu-flat\""));
        assertTrue(server.run("macro gu-menu id=team style_metamenu=x/bv-footer").startsWith("<nav class=\"metamenu metamenu-flat\""));
        assertTrue(server.run("macro gu-menu id=nope").contains("Could not find the menu nope"));
    }

    @Test
    public void entriesAreHiddenByGroupRestrictionsViewPermissionsAndLanguage() throws Exception {
        // Alice is an administrator but not in staff, so she sees the restricted Secret page but
        // not the link limited to the staff group.
        String admin = server.run("login alice", "macro gu-menu id=team");
        assertTrue(admin, admin.contains("href=\"/search?u=alice\">Search</a>") && admin.contains(">Docs</a>") && admin.contains(">Secret</a>"));
        assertFalse(admin.contains("Staff"));
        String member = server.run("login dave", "macro gu-menu id=team");
        assertTrue(member, member.contains(">Staff</a>") && member.contains(">Secret</a>"));
        String other = server.run("login bob", "macro gu-menu id=team");
        // Bob sees only Tools and Docs, which gives a count of 2, and his username fills the
        // search link.
        assertTrue(other, other.contains("href=\"/search?u=bob\"") && other.contains("data-count=\"2\""));
        assertFalse(other.contains("Secret") || other.contains("Staff"));
        String german = server.run("login carl", "macro gu-menu id=team");
        // Carl's de_DE locale shows the German root; Tools lives in the en_GB root, so it is
        // missing.
        assertTrue(german, german.contains("href=\"/suche\">Suche</a>") && !german.contains("Tools"));
        // By default an anonymous viewer gets no menu at all.
        assertEquals("", server.run("logout", "macro gu-menu id=team"));
        String anonymous = server.run("macro gu-menu id=team hideForAnonymous=false");
        // With hideForAnonymous=false the menu shows, with an empty username in the link and the
        // restricted page still hidden.
        assertTrue(anonymous, anonymous.contains("href=\"/search?u=\"") && !anonymous.contains("Secret"));
    }

    @Test
    public void theMenuRendersOutsideARequestWhileALoginAppIsEnabled() throws Exception {
        // A login plugin is registered and the thread's request is cleared, and then the macro
        // bean is called directly with a conversion context for Home, so the menu is rendered
        // without any HTTP request.
        server.run("login alice", "plugin com.alphaserve.confluence.authplugin 1.0");
        ServletContextThreadLocal.setRequest(null);
        PageContext home = new PageContext(server.bean(PageManager.class).getPage("DOC", "Home"));
        String menu = server.bean(MetaMenuMacro.class).execute(Collections.singletonMap("id", "team"), "", new DefaultConversionContext(home));
        assertTrue(menu, menu.contains(">Docs</a>"));
    }
}
