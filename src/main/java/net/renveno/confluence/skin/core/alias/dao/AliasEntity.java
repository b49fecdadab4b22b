/*
 * Active Objects entity holding one alias per row with its text, page content id and space key,
 * all indexed and non-null, and @Preload loads these columns eagerly.
 */
package net.renveno.confluence.skin.core.alias.dao;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.NotNull;

@Preload
public interface AliasEntity extends Entity {

	@Indexed
	@NotNull
	long getContentId();

	void setContentId(long contentId);

	@Indexed
	@NotNull
	String getAlias();

	void setAlias(String alias);

	@Indexed
	@NotNull
	String getSpaceKey();

	void setSpaceKey(String spaceKey);

}
