// Stand-in for the key-storage host's Path: a slash-separated storage path.
package org.bradaria.storage.api

class Path {
    final String path

    Path(String path) {
        this.path = path
    }

    String getName() {
        return path.substring(path.lastIndexOf('/') + 1)
    }

    String toString() {
        return path
    }
}
