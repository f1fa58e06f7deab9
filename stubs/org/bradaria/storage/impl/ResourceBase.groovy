// Stand-in for the key-storage host's ResourceBase: the plain Resource that holds its three values.
package org.bradaria.storage.impl

import org.bradaria.storage.api.Path
import org.bradaria.storage.api.Resource

class ResourceBase<T> implements Resource<T> {
    final Path path
    final T contents
    final boolean directory

    ResourceBase(Path path, T contents, boolean directory) {
        this.path = path
        this.contents = contents
        this.directory = directory
    }
}
