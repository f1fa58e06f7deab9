// Stand-in for the key-storage host's ResourceMetaBuilder: collects the meta of a stored value.
package com.dtolabs.bradaria.core.storage

class ResourceMetaBuilder {
    private ResourceMeta resourceMeta = new ResourceMeta()

    void setMeta(String key, String value) {
        resourceMeta.meta[key] = value
    }

    void setContentType(String contentType) {
        resourceMeta.contentType = contentType
    }

    void setContentLength(long contentLength) {
        resourceMeta.contentLength = contentLength
    }

    ResourceMeta getResourceMeta() {
        return resourceMeta
    }
}
