// Stand-in for the key-storage host's ResourceMeta: a stored value's content type, meta and content.
package com.dtolabs.bradaria.core.storage

class ResourceMeta {
    String contentType
    long contentLength
    Map<String, String> meta = [:]
    InputStream stream

    long writeContent(OutputStream out) {
        return stream.transferTo(out)
    }
}
