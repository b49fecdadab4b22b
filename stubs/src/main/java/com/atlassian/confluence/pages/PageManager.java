// Stand-in for the wiki server's API.
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.event.events.content.page.PageRemoveEvent;
import com.atlassian.confluence.event.events.content.page.PageTrashedEvent;
import com.atlassian.confluence.plugins.createcontent.api.events.BlueprintPageCreateEvent;
import com.atlassian.confluence.plugins.createcontent.impl.ContentBlueprint;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.event.api.EventPublisher;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Pages, blog posts and comments; attachments are kept by the attachment manager. */
public class PageManager {
    private final EventPublisher eventPublisher;
    private final AttachmentManager attachmentManager;
    private final Map<Long, ContentEntityObject> contents = new LinkedHashMap<>();

    public PageManager(EventPublisher eventPublisher, AttachmentManager attachmentManager) {
        this.eventPublisher = eventPublisher;
        this.attachmentManager = attachmentManager;
    }

    /** Any content (page, blog post, comment, attachment) by id, or null. */
    public ContentEntityObject getById(long id) {
        ContentEntityObject content = contents.get(id);
        return content != null ? content : attachmentManager.getAttachment(id);
    }

    public AbstractPage getAbstractPage(long id) {
        ContentEntityObject content = contents.get(id);
        return content instanceof AbstractPage ? (AbstractPage) content : null;
    }

    public Page getPage(long id) {
        ContentEntityObject content = contents.get(id);
        return content instanceof Page ? (Page) content : null;
    }

    /** The current page of that title in the space, or null. */
    public Page getPage(String spaceKey, String title) {
        for (Page page : getPages(spaceKey, Page.class)) {
            if (page.getTitle().equals(title)) {
                return page;
            }
        }
        return null;
    }

    /** The current blog post of that title in the space, or null. */
    public BlogPost getBlogPost(String spaceKey, String title) {
        for (BlogPost post : getPages(spaceKey, BlogPost.class)) {
            if (post.getTitle().equals(title)) {
                return post;
            }
        }
        return null;
    }

    /** All current (not trashed) pages and blog posts of the site, oldest first. */
    public List<AbstractPage> getAllCurrentPagesAndBlogPosts() {
        return getPages(null, AbstractPage.class);
    }

    /** Current pages or blog posts of a space (every space for null), oldest first. */
    public <T extends AbstractPage> List<T> getPages(String spaceKey, Class<T> type) {
        List<T> result = new ArrayList<>();
        for (ContentEntityObject content : contents.values()) {
            if (type.isInstance(content) && content.isCurrent()
                    && (spaceKey == null || spaceKey.equals(((AbstractPage) content).getSpaceKey()))) {
                result.add(type.cast(content));
            }
        }
        return result;
    }

    /** The next newer blog post of the same space, or null. */
    public BlogPost findNextBlogPost(BlogPost post) {
        List<BlogPost> posts = getPages(post.getSpaceKey(), BlogPost.class);
        int index = posts.indexOf(post);
        return index >= 0 && index + 1 < posts.size() ? posts.get(index + 1) : null;
    }

    /** The next older blog post of the same space, or null. */
    public BlogPost findPreviousBlogPost(BlogPost post) {
        List<BlogPost> posts = getPages(post.getSpaceKey(), BlogPost.class);
        int index = posts.indexOf(post);
        return index > 0 ? posts.get(index - 1) : null;
    }

    /**
     * Creates the page as the current user, or, when the space has a current page of that title,
     * saves a new version of it. A null parent leaves an existing page where it is.
     */
    public Page savePage(Space space, String title, Page parent, String body) {
        Page page = getPage(space.getKey(), title);
        if (page == null) {
            page = new Page(space, title);
            page.setCreator(AuthenticatedUserThreadLocal.get());
            contents.put(page.getId(), page);
        } else {
            page.markModified();
        }
        page.setBodyAsString(body);
        if (parent != null && parent != page) {
            page.setParent(parent);
        }
        return page;
    }

    /** Creates the blog post as the current user, or saves a new version of the one of that title. */
    public BlogPost saveBlogPost(Space space, String title, String body) {
        BlogPost post = getBlogPost(space.getKey(), title);
        if (post == null) {
            post = new BlogPost(space, title);
            post.setCreator(AuthenticatedUserThreadLocal.get());
            contents.put(post.getId(), post);
        } else {
            post.markModified();
        }
        post.setBodyAsString(body);
        return post;
    }

    /** Creates a page from a blueprint below the space's home page and publishes the event. */
    public Page createPageFromBlueprint(Space space, String title, String blueprintModuleCompleteKey) {
        Page page = savePage(space, title, space.getHomePage(), "");
        eventPublisher.publish(new BlueprintPageCreateEvent(this, new ContentBlueprint(blueprintModuleCompleteKey), page));
        return page;
    }

    public Comment addComment(AbstractPage page, String body) {
        Comment comment = new Comment(page, body);
        comment.setCreator(AuthenticatedUserThreadLocal.get());
        page.addComment(comment);
        contents.put(comment.getId(), comment);
        return comment;
    }

    /** Moves the page or blog post to the trash; a page's children move up to its parent. */
    public void trashPage(AbstractPage page) {
        if (!page.isCurrent()) {
            return;
        }
        page.setContentStatus("deleted");
        if (page instanceof Page) {
            detach((Page) page);
            eventPublisher.publish(new PageTrashedEvent(this, (Page) page));
        }
    }

    /** Removes the page or blog post (current or trashed) with its comments and attachments. */
    public void removePage(AbstractPage page) {
        if (contents.remove(page.getId()) == null) {
            return;
        }
        page.setContentStatus("deleted");
        for (Comment comment : page.getComments()) {
            contents.remove(comment.getId());
        }
        for (Attachment attachment : page.getLatestVersionsOfAttachments()) {
            attachmentManager.removeAttachmentFromServer(attachment);
        }
        if (page instanceof Page) {
            detach((Page) page);
            eventPublisher.publish(new PageRemoveEvent(this, (Page) page));
        }
    }

    /** Removes every page and blog post of the space, trashed ones too. */
    public void removeAllPages(Space space) {
        for (ContentEntityObject content : new ArrayList<>(contents.values())) {
            if (content instanceof AbstractPage && ((AbstractPage) content).getSpace() == space) {
                removePage((AbstractPage) content);
            }
        }
    }

    private void detach(Page page) {
        for (Page child : page.getChildren()) {
            child.setParent(page.getParent());
        }
        page.setParent(null);
        if (page.getSpace().getHomePage() == page) {
            page.getSpace().setHomePage(null);
        }
    }
}
