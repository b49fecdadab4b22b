/*
 * JSON REST endpoints under /menu that expose the menu configuration held by MenuManager. GET /all
 * lists every configured menu, and GET /entries returns the direct children of one menu node; both
 * are open to anonymous callers. POST /createdemo lets a Confluence administrator build demo
 * header and footer menus, then returns the header tree. POST /nodemo stores a per-user flag that
 * suppresses the demo menu prompt. Every read goes through MenuManager.getConfig, so calls within
 * one request share the same config object.
 */
package net.renveno.confluence.skin.core.macros.categories;

import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.atlassian.user.User;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import net.renveno.confluence.skin.core.models.MenuItem;
import net.renveno.confluence.skin.core.models.TreeItem;

import org.apache.commons.lang.StringUtils;

@Produces({MediaType.APPLICATION_JSON + ";charset=UTF-8"})
@Path("/menu")
public class MenuResource {

    private final MenuManager menuManager;

    private final PermissionManager permissionManager;

    public MenuResource(
            MenuManager menuManager,
            PermissionManager permissionManager) {
        this.menuManager = menuManager;
        this.permissionManager = permissionManager;
    }

    @GET
    @Path("/all")
    @AnonymousAllowed
    public Response getMenus() {

        List<MenuItem> menus = new ArrayList<>();

        List<Menu> menusList = menuManager.getConfig().getMenus();
        for (Menu menu : menusList) {
            menus.add(new MenuItem(menu));
        }
        return Response.ok(menus).build();
    }


    @GET
    @Path("/entries")
    @AnonymousAllowed
    public Response getItems(@QueryParam("menuIdentifier") String menuIdentifier,
                             @QueryParam("identifier") String identifier) {

        List<TreeItem> entries = buildMenuTree(menuIdentifier, identifier);
        return Response.ok(entries).build();
    }

    @POST
    @Path("/createdemo")
    public Response createDemoMenu() {
        User user = getCurrentUser();
        // Both checks read the same thread-local user, so anonymous callers and non-administrators
        // get 401 before the config can change.
        if (user == null || !permissionManager.isConfluenceAdministrator(AuthenticatedUserThreadLocal.getUser())) {
            return Response.status(401).build();
        }
        // Does nothing if the header or footer menu of the default locale already has entries.
        menuManager.createDemoMenu();
        // Responds with the tree of the header menu (id ""), starting at its root node.
        List<TreeItem> entries = buildMenuTree("", null);
        return Response.ok(entries).build();
    }

    @POST
    @Path("/nodemo")
    public Response noDemoMenu() {
        User user = getCurrentUser();
        // An anonymous caller still gets 200, but nothing is stored.
        if (user != null) menuManager.setNoDemoMenu(getCurrentUser().getName());
        return Response.ok().build();
    }

    private User getCurrentUser() {
        return AuthenticatedUserThreadLocal.getUser();
    }

    // A null menuIdentifier becomes "" in getMenu, which is the header menu id. An unknown menu, a
    // missing node or a denied permission each yield an empty list.
    private List<TreeItem> buildMenuTree(String menuIdentifier, String identifier) {

        MenuConfigSettings config = menuManager.getConfig();
        List<TreeItem> entries = new ArrayList<TreeItem>();
        Menu menu = menuManager.getMenu(config, menuIdentifier);
        if (menu != null) {
            User user = getCurrentUser();
            CategoryItem node = null;

            if (StringUtils.isBlank(identifier)) {

                // A blank identifier selects the root for the user's locale, or the global default
                // locale's root when that root is missing or has no children.
                node = menuManager.getRoot(config, user, menu.getId());
            } else {

                node = menuManager.getNode(config, identifier);
            }
            if (node != null && node.hasPermission(user)) {

                // Only direct children are returned, filtered for this user.
                List<CategoryItem> childs = node.getChilds(config, user);
                for (CategoryItem categoryItem : childs) {

                    entries.add(new TreeItem(config, categoryItem, user));
                }
            }
        }
        return entries;
    }

}
