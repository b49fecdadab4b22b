/*
 * Plain JSON bean for one header image choice, holding a design module key, an attachment id, a
 * type and a path, with unknown properties ignored.
 */
package net.renveno.confluence.skin.core.header.rest;

import com.atlassian.confluence.api.serialization.RestEnrichable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@RestEnrichable
@JsonIgnoreProperties(ignoreUnknown = true)
public class HeaderImageModel {
    @JsonProperty
    private String completeModuleKey;

    @JsonProperty
    private Long attachmentId;

    @JsonProperty
    private String type;

    @JsonProperty
    private String path;

    @JsonProperty
    public void setType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public void setCompleteModuleKey(String completeModuleKey) {
        this.completeModuleKey = completeModuleKey;
    }

    public String getCompleteModuleKey() {
        return completeModuleKey;
    }

    public void setAttachmentId(Long attachmentId) {
        this.attachmentId = attachmentId;
    }

    public Long getAttachmentId() {
        return attachmentId;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
