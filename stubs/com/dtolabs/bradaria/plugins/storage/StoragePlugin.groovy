// Stand-in for the key-storage host's StoragePlugin interface: the calls the host makes on a storage plug-in.
package com.dtolabs.bradaria.plugins.storage

import com.dtolabs.bradaria.core.storage.ResourceMeta
import org.bradaria.storage.api.Path
import org.bradaria.storage.api.Resource

interface StoragePlugin {
    boolean hasPath(Path path)
    boolean hasPath(String path)
    boolean hasResource(Path path)
    boolean hasResource(String path)
    boolean hasDirectory(Path path)
    boolean hasDirectory(String path)
    Resource<ResourceMeta> getPath(Path path)
    Resource<ResourceMeta> getPath(String path)
    Resource<ResourceMeta> getResource(Path path)
    Resource<ResourceMeta> getResource(String path)
    Set<Resource<ResourceMeta>> listDirectoryResources(Path path)
    Set<Resource<ResourceMeta>> listDirectoryResources(String path)
    Set<Resource<ResourceMeta>> listDirectory(Path path)
    Set<Resource<ResourceMeta>> listDirectory(String path)
    Set<Resource<ResourceMeta>> listDirectorySubdirs(Path path)
    Set<Resource<ResourceMeta>> listDirectorySubdirs(String path)
    boolean deleteResource(Path path)
    boolean deleteResource(String path)
    Resource<ResourceMeta> createResource(Path path, ResourceMeta content)
    Resource<ResourceMeta> createResource(String path, ResourceMeta content)
    Resource<ResourceMeta> updateResource(Path path, ResourceMeta content)
    Resource<ResourceMeta> updateResource(String path, ResourceMeta content)
}
