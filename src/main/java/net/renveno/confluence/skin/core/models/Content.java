/*
 * Holds one content search hit (id, title, space key and name, content type) for serialisation,
 * with every field written as an XML attribute. Only contentType can change after construction,
 * through its setter.
 */
package net.renveno.confluence.skin.core.models;

import javax.xml.bind.annotation.XmlAttribute;

public class Content {
	@XmlAttribute
	private final long id;
	@XmlAttribute
	private final String name;
	@XmlAttribute
	private final String spaceKey;
	@XmlAttribute
	private final String spaceName;
	@XmlAttribute
	private String contentType;


	public Content(long id, String name, String spaceKey, String spaceName, String type) {
		this.id = id;
		this.name = name;
		this.spaceKey = spaceKey;
		this.spaceName = spaceName;
		// The type "blogpost" is stored as "blog"; any other value, null included, is kept
		// unchanged.
		if ("blogpost".equals(type)) {
			this.contentType = "blog";
		} else {
			this.contentType = type;
		}

	}

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getSpaceKey() {
		return spaceKey;
	}

	public String getSpaceName() {
		return spaceName;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}
}
