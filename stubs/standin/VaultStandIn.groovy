/*
 * Stand-in for the CyberArk vault, which can't be had here. It makes its own CA, a localhost server
 * certificate and a client certificate, writes the client's three JKS keystores and a plug-in
 * properties file into a folder, and serves the vault's REST calls over mutual TLS from the safes
 * and accounts of a data file, held in memory. The data file's "plugin" settings are the logon,
 * the app id and the keystore passwords and aliases that the properties file hands on.
 * Run: VaultStandIn PORT FOLDER DATA_FILE (port 0 takes a free one).
 */
package standin

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsParameters
import com.sun.net.httpserver.HttpsServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate

import javax.net.ssl.SSLParameters
import java.security.KeyStore
import java.security.cert.Certificate

class VaultStandIn {
    final Gson gson = new Gson()
    final Map<String, String> settings
    final Map<String, List<Map>> safes
    final String token = UUID.randomUUID().toString()

    VaultStandIn(File dataFile) {
        Map data = gson.fromJson(dataFile.text, Map)
        settings = data.plugin
        safes = data.safes
    }

    static void main(String[] args) {
        HttpsServer server = new VaultStandIn(new File(args[2])).start(args[0] as int, new File(args[1]))
        println "Vault stand-in on https://localhost:${server.address.port}, plug-in properties in ${args[1]}/plugin.properties"
    }

    HttpsServer start(int port, File folder) {
        HeldCertificate ca = new HeldCertificate.Builder().certificateAuthority(0).commonName("vault-ca").build()
        HeldCertificate serverCert = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").signedBy(ca).build()
        HeldCertificate clientCert = new HeldCertificate.Builder().commonName("plugin").signedBy(ca).build()
        HandshakeCertificates tls = new HandshakeCertificates.Builder()
                .addTrustedCertificate(ca.certificate())
                .heldCertificate(serverCert)
                .build()
        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", port), 0)
        server.httpsConfigurator = new HttpsConfigurator(tls.sslContext()) {
            @Override
            void configure(HttpsParameters params) {
                SSLParameters ssl = getSSLContext().defaultSSLParameters
                ssl.needClientAuth = true
                params.SSLParameters = ssl
            }
        }
        server.createContext("/") { HttpExchange exchange -> reply(exchange) }
        server.start()

        folder.mkdirs()
        Properties props = new Properties()
        props.putAll(settings)
        props.baseURL = "https://localhost:${server.address.port}".toString()
        props.rootCAKeyStore = keyStore(folder, "root-ca.jks", props.rootCAKeyStorePassword) { it.setCertificateEntry(props.rootCAName, ca.certificate()) }
        props.clientKeyStore = keyStore(folder, "client.jks", props.clientKeyStorePassword) { it.setCertificateEntry(props.clientCertName, clientCert.certificate()) }
        props.privateKeyStore = keyStore(folder, "private-key.jks", props.privateKeyStorePassword) {
            it.setKeyEntry(props.privateKeyName, clientCert.keyPair().private, props.privateKeyPassword.toCharArray(), [clientCert.certificate()] as Certificate[])
        }
        new File(folder, "plugin.properties").withWriter { props.store(it, "CyberarkStoragePlugin properties for the vault stand-in") }
        return server
    }

    private static String keyStore(File folder, String name, String password, Closure fill) {
        KeyStore store = KeyStore.getInstance("JKS")
        store.load(null, null)
        fill(store)
        File file = new File(folder, name)
        file.withOutputStream { store.store(it, password.toCharArray()) }
        return file.absolutePath
    }

    private void reply(HttpExchange exchange) {
        def (int status, Object body) = answer(exchange)
        byte[] bytes = gson.toJson(body).getBytes("UTF-8")
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.length)
        exchange.responseBody.withStream { it.write(bytes) }
    }

    private List answer(HttpExchange exchange) {
        String route = "${exchange.requestMethod} ${exchange.requestURI.path}"
        Map<String, String> query = exchange.requestURI.rawQuery?.split("&")?.collectEntries {
            it.split("=", 2).collect { URLDecoder.decode(it, "UTF-8") }
        } ?: [:]
        if (route == "POST /PasswordVault/API/auth/Cyberark/Logon") {
            Map logon = gson.fromJson(exchange.requestBody.getText("UTF-8"), Map)
            boolean known = logon.username == settings.username && logon.password == settings.password
            return known ? [200, token] : [403, error("Authentication failure")]
        }
        if (route == "GET /AIMWebService/api/Accounts") {
            Map account = query.AppID == settings.appId ? safes[query.Safe]?.find { it.name == query.Object } : null
            return account ? [200, [Content: account.secret]] : [404, error("Password object matching query not found")]
        }
        if (exchange.requestHeaders.getFirst("Authorization") != token) {
            return [401, error("Logon token is missing or wrong")]
        }
        if (route == "GET /PasswordVault/API/Safes") {
            return [200, list(safes.keySet().collect { [safeName: it] })]
        }
        if (route == "GET /PasswordVault/API/Accounts") {
            List<Map> accounts = safes[query.filter - "safeName eq "] ?: []
            return [200, list(accounts.collect { it.findAll { it.key != "secret" } })]
        }
        if (route == "POST /PasswordVault/API/Accounts") {
            Map account = gson.fromJson(exchange.requestBody.getText("UTF-8"), Map)
            if (!safes.containsKey(account.safeName)) {
                return [400, error("Safe ${account.safeName} was not found")]
            }
            if (safes[account.safeName].any { it.name == account.name }) {
                return [409, error("Account ${account.name} already exists")]
            }
            safes[account.safeName] << account
            return [201, account.findAll { it.key != "secret" }]
        }
        return [404, error("No such call: ${route}")]
    }

    private static Map list(List items) {
        return [value: items, count: items.size()]
    }

    private static Map error(String message) {
        return [ErrorCode: "VaultStandIn", ErrorMsg: message.toString()]
    }
}
