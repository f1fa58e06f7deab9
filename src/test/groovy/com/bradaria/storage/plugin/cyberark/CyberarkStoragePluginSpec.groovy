package com.bradaria.storage.plugin.cyberark

import com.sun.net.httpserver.HttpsServer
import org.bradaria.storage.api.PathUtil
import org.bradaria.storage.api.Resource
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import spock.lang.Shared
import spock.lang.Specification
import spock.lang.TempDir
import standin.ExampleHost
import standin.VaultStandIn

import static com.bradaria.storage.plugin.cyberark.CyberarkStoragePlugin.*

class CyberarkStoragePluginSpec extends Specification {
    @Shared @TempDir File folder
    @Shared VaultStandIn vault = new VaultStandIn(new File("stubs/vault-data.json"))
    @Shared HttpsServer server
    @Shared Properties props = new Properties()
    @Shared CyberarkStoragePlugin plugin

    def setupSpec() {
        server = vault.start(0, folder)
        new File(folder, "plugin.properties").withReader { props.load(it) }
        plugin = ExampleHost.configure(props)
    }

    def cleanupSpec() {
        server.stop(0)
    }

    private CyberarkStoragePlugin pluginWith(Map changes) {
        Properties changed = new Properties()
        changed.putAll(props)
        changes.each { key, value -> value == null ? changed.remove(key) : changed.put(key, value) }
        return ExampleHost.configure(changed)
    }

    private static String text(Resource resource) {
        ByteArrayOutputStream out = new ByteArrayOutputStream()
        resource.contents.writeContent(out)
        return out.toString("UTF-8")
    }

    def "connects over mutual TLS and sends the logon token"() {
        expect:
        plugin.hasDirectory("safeA")
        plugin.@cyberarkClientInternal.internalLogon == vault.token
    }

    def "refuses to log on without #missing"() {
        when:
        pluginWith((missing): null).hasDirectory("safeA")

        then:
        Exception e = thrown()
        e.message == "Both the login and password must be set"

        where:
        missing << ["username", "password"]
    }

    def "throws when the vault refuses the logon, and keeps no token"() {
        given:
        CyberarkStoragePlugin wrongPassword = pluginWith(password: "wrong")

        when:
        wrongPassword.hasDirectory("safeA")

        then:
        Exception e = thrown()
        e.message.contains("Authentication failure")
        wrongPassword.@cyberarkClientInternal.internalLogon == null
    }

    def "lists one directory per safe at the root only"() {
        expect:
        [plugin.listDirectory("keys"), plugin.listDirectorySubdirs("keys"), plugin.listDirectoryResources("keys")].every { safes ->
            safes*.path*.toString() as Set == ["safeA", "safeB"] as Set && safes.every { it.directory }
        }
        plugin.listDirectorySubdirs("safeA") == null
    }

    def "tells a safe from a missing one, with the root always there and the empty path never"() {
        expect:
        plugin.hasDirectory(PathUtil.asPath("safeA"))
        plugin.hasPath("safeA")
        !plugin.hasDirectory(PathUtil.asPath("nosafe"))
        plugin.hasPath(PathUtil.asPath("keys"))
        plugin.hasDirectory("keys")
        !plugin.hasDirectory(PathUtil.asPath(""))
    }

    def "finds an account through the credential provider"() {
        expect:
        plugin.hasResource("safeA/db")
        plugin.hasPath("safeA/db")
        !plugin.hasResource("safeA/missing")
    }

    def "reads #account as #contentType"() {
        when:
        Resource resource = plugin.getResource("safeA/${account}")

        then:
        text(resource) == vault.safes.safeA.find { it.name == account }.secret
        resource.contents.contentType == contentType
        resource.contents.meta[metaKey] == metaValue

        where:
        account      | contentType           | metaKey            | metaValue
        "db"         | PASSWORD_MIME_TYPE    | BRADARIA_DATA_TYPE | "password"
        "deploy-key" | PRIVATE_KEY_MIME_TYPE | BRADARIA_KEY_TYPE  | "private"
        "deploy-pub" | PUBLIC_KEY_MIME_TYPE  | BRADARIA_KEY_TYPE  | "public"
    }

    def "classifies no secret of another type, nor a key without PRIVATE or PUBLIC"() {
        expect:
        CyberarkClient.getStorageResource(type, PathUtil.asPath("safeA/x"), new ByteArrayInputStream(secret.bytes), secret) == null

        where:
        type   | secret
        "key"  | "ssh-ed25519 AAAA"
        "text" | "-----BEGIN PRIVATE KEY-----"
    }

    def "reads nothing from a path that is not one slash deep, and throws for an unknown safe"() {
        when:
        plugin.getResource("nosafe/db")

        then:
        Exception e = thrown()
        e.message == "Directory is not a safe in Cyberark"
        plugin.getResource("safeA") == null
        plugin.getResource("keys/safeA/db") == null
    }

    def "lists a safe's secrets"() {
        expect:
        plugin.listDirectoryResources("keys/safeA").collectEntries { [(it.path.name): text(it)] } ==
                vault.safes.safeA.collectEntries { [(it.name): it.secret] }
        plugin.listDirectory("safeA")*.path*.name as Set == ["db", "deploy-key", "deploy-pub"] as Set
    }

    def "leaves out accounts whose secret lookup fails"() {
        given:
        CyberarkStoragePlugin otherApp = pluginWith(appId: "other-app")

        expect:
        otherApp.listDirectory("safeA").isEmpty()
        !otherApp.hasResource("safeA/db")
    }

    def "needs an appId to list a safe"() {
        when:
        pluginWith(appId: null).listDirectoryResources("safeA")

        then:
        Exception e = thrown()
        e.message == "appId must be set"
    }

    def "creates #name, a secret that a following read gets back"() {
        when:
        Resource created = plugin.createResource("safeB/${name}", ExampleHost.content(PRIVATE_KEY_MIME_TYPE, "-----BEGIN PRIVATE KEY-----"))

        then:
        text(created) == "-----BEGIN PRIVATE KEY-----"
        vault.safes.safeB.find { it.name == name }.subMap("address", "userName", "platformId", "secretType") ==
                [address: name, userName: "deployer", platformId: "UnixSSH", secretType: "key"]
        text(plugin.getResource("safeB/${name}")) == "-----BEGIN PRIVATE KEY-----"

        where:
        name << ["release", "safe"]
    }

    def "throws when the vault refuses a new account or can't be reached"() {
        when:
        plugin.createResource("safeA/db", ExampleHost.content(PASSWORD_MIME_TYPE, "other"))

        then:
        Exception refused = thrown()
        refused.message.contains("Account db already exists")

        when:
        CyberarkStoragePlugin cutOff = pluginWith([:])
        cutOff.hasDirectory("safeB")
        cutOff.client = new Retrofit.Builder().baseUrl("https://localhost:1/")
                .addConverterFactory(GsonConverterFactory.create()).build().create(CyberArkApiCalls)
        cutOff.createResource("safeB/lost", ExampleHost.content(PASSWORD_MIME_TYPE, "pass"))

        then:
        thrown(ConnectException)
    }

    def "refuses to create at #path: #message"() {
        when:
        pluginWith(changes).createResource(path, ExampleHost.content(PASSWORD_MIME_TYPE, "pass"))

        then:
        Exception e = thrown()
        e.message.endsWith(message)

        where:
        path            | changes                | message
        "safeB"         | [:]                    | "Path must be of the form safe/key"
        "safeB/x/y"     | [:]                    | "Path must be of the form safe/key"
        "safeB/x"       | [createUsername: null] | "must be set in plugin properties or framework properties"
        "nosafe/x"      | [:]                    | "Safe does not exist in cyberark"
    }

    def "gives a directory node for any path"() {
        when:
        Resource node = plugin.getPath("any/where")

        then:
        node.directory
        node.path.toString() == "any/where"
        node.contents == null
    }

    def "refuses to #operation"() {
        when:
        call(plugin)

        then:
        Exception e = thrown()
        e.message == "Cannot ${operation} passwords using Cyberarks API, use the UI"

        where:
        operation | call
        "delete"  | { it.deleteResource("safeA/db") }
        "update"  | { it.updateResource("safeA/db", ExampleHost.content(PASSWORD_MIME_TYPE, "new")) }
    }
}
