// Stand-in for the key-storage host's Resource: a stored value or a directory at a path.
package org.bradaria.storage.api

interface Resource<T> {
    Path getPath()
    T getContents()
    boolean isDirectory()
}
