// Stand-in for the key-storage host's StorageUtil: joins a content stream to its meta.
package com.dtolabs.bradaria.core.storage

class StorageUtil {
    static ResourceMeta withStream(InputStream stream, ResourceMeta meta) {
        return new ResourceMeta(contentType: meta.contentType, contentLength: meta.contentLength, meta: meta.meta, stream: stream)
    }
}
