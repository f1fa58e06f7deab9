/*
 * Stand-in for the key-storage host's part: creates the plug-in, checks its @Plugin, sets each
 * @PluginProperty field from the property of the same name, makes one storage call and prints
 * what comes back.
 * Run: ExampleHost PROPERTIES_FILE OPERATION PATH [CONTENT_TYPE VALUE] (create takes the last two).
 */
package standin

import com.bradaria.storage.plugin.cyberark.CyberarkStoragePlugin
import com.dtolabs.bradaria.core.plugins.Plugin
import com.dtolabs.bradaria.core.storage.ResourceMeta
import com.dtolabs.bradaria.core.storage.ResourceMetaBuilder
import com.dtolabs.bradaria.core.storage.StorageUtil
import com.dtolabs.bradaria.plugins.descriptions.PluginProperty
import com.dtolabs.bradaria.plugins.storage.StoragePlugin
import org.bradaria.storage.api.Path
import org.bradaria.storage.api.PathUtil
import org.bradaria.storage.api.Resource

class ExampleHost {
    static StoragePlugin configure(Properties props) {
        Plugin plugin = CyberarkStoragePlugin.getAnnotation(Plugin)
        if (plugin?.service() != "Storage" || plugin.name() != "cyberark-storage") {
            throw new IllegalStateException("CyberarkStoragePlugin is not the cyberark-storage Storage plug-in")
        }
        CyberarkStoragePlugin storage = new CyberarkStoragePlugin()
        CyberarkStoragePlugin.declaredFields.findAll { it.isAnnotationPresent(PluginProperty) }.each {
            storage[it.name] = props.getProperty(it.name)
        }
        return storage
    }

    static ResourceMeta content(String contentType, String value) {
        ResourceMetaBuilder builder = new ResourceMetaBuilder()
        builder.setContentType(contentType)
        return StorageUtil.withStream(new ByteArrayInputStream(value.getBytes("UTF-8")), builder.getResourceMeta())
    }

    static void main(String[] args) {
        Properties props = new Properties()
        new File(args[0]).withReader { props.load(it) }
        StoragePlugin storage = configure(props)
        Path path = PathUtil.asPath(args[2])
        Map<String, Closure> operations = [
                "has-path"      : { storage.hasPath(path) },
                "has-resource"  : { storage.hasResource(path) },
                "has-directory" : { storage.hasDirectory(path) },
                "get-path"      : { storage.getPath(path) },
                "get-resource"  : { storage.getResource(path) },
                "list"          : { storage.listDirectory(path) },
                "list-resources": { storage.listDirectoryResources(path) },
                "list-subdirs"  : { storage.listDirectorySubdirs(path) },
                "create"        : { storage.createResource(path, content(args[3], args[4])) },
                "delete"        : { storage.deleteResource(path) },
                "update"        : { storage.updateResource(path, content(args[3], args[4])) },
        ]
        try {
            def result = operations[args[1]]()
            (result instanceof Collection ? result : [result]).each { show(it) }
        } catch (Exception e) {
            println "error: ${e.message}"
        }
    }

    static void show(Object result) {
        if (!(result instanceof Resource)) {
            println result
            return
        }
        ByteArrayOutputStream content = new ByteArrayOutputStream()
        result.contents?.writeContent(content)
        println "${result.path} directory=${result.directory} meta=${result.contents?.meta} content=${content.toString('UTF-8')}"
    }
}
