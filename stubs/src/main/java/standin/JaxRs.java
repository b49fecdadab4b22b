// Stand-in for the wiki server: the JAX-RS runtime behind Response.ok()/status() (status and entity only).
package standin;

import java.net.URI;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.ws.rs.core.Application;
import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.NewCookie;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.Variant;
import javax.ws.rs.ext.RuntimeDelegate;

class JaxRs extends RuntimeDelegate {

    public Response.ResponseBuilder createResponseBuilder() {
        return new Builder();
    }

    public UriBuilder createUriBuilder() {
        throw new UnsupportedOperationException();
    }

    public Variant.VariantListBuilder createVariantListBuilder() {
        throw new UnsupportedOperationException();
    }

    public <T> T createEndpoint(Application application, Class<T> type) {
        throw new UnsupportedOperationException();
    }

    public <T> HeaderDelegate<T> createHeaderDelegate(Class<T> type) {
        throw new UnsupportedOperationException();
    }

    private static class Builder extends Response.ResponseBuilder {
        private int status = 200;
        private Object entity;

        public Response build() {
            int code = status;
            Object body = entity;
            return new Response() {
                public Object getEntity() {
                    return body;
                }

                public int getStatus() {
                    return code;
                }

                public MultivaluedMap<String, Object> getMetadata() {
                    throw new UnsupportedOperationException();
                }
            };
        }

        public Response.ResponseBuilder clone() {
            Builder copy = new Builder();
            copy.status = status;
            copy.entity = entity;
            return copy;
        }

        public Response.ResponseBuilder status(int status) {
            this.status = status;
            return this;
        }

        public Response.ResponseBuilder entity(Object entity) {
            this.entity = entity;
            return this;
        }

        public Response.ResponseBuilder type(MediaType type) { throw new UnsupportedOperationException(); }
        public Response.ResponseBuilder type(String type) { throw new UnsupportedOperationException(); }
        public Response.ResponseBuilder variant(Variant variant) { throw new UnsupportedOperationException(); }
        public Response.ResponseBuilder variants(List<Variant> variants) { throw new UnsupportedOperationException(); }
        public Response.ResponseBuilder language(String language) { throw new UnsupportedOperationException(); }
        public Response.ResponseBuilder language(Locale language) { throw new UnsupportedOperationException(); }
        public Response.ResponseBuilder location(URI location) { throw new UnsupportedOperationException(); }
        public Response.ResponseBuilder contentLocation(URI location) { throw new UnsupportedOperationException(); }
        public Response.ResponseBuilder tag(EntityTag tag) { throw new UnsupportedOperationException(); }
        public Response.ResponseBuilder tag(String tag) { throw new UnsupportedOperationException(); }
        public Response.ResponseBuilder lastModified(Date lastModified) { throw new UnsupportedOperationException(); }
        public Response.ResponseBuilder cacheControl(CacheControl cacheControl) { throw new UnsupportedOperationException(); }
        public Response.ResponseBuilder expires(Date expires) { throw new UnsupportedOperationException(); }
        public Response.ResponseBuilder header(String name, Object value) { throw new UnsupportedOperationException(); }
        public Response.ResponseBuilder cookie(NewCookie... cookies) { throw new UnsupportedOperationException(); }
    }
}
