// Stand-in for the key-storage host's PathUtil: makes a Path of a string.
package org.bradaria.storage.api

class PathUtil {
    static Path asPath(String path) {
        return new Path(path)
    }
}
