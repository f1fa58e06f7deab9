/*
 * Reads safe names from the vault's REST API over mutual TLS and builds Bradaria storage resources
 * from them and from secret content. getSafes and getSafeExistStatus create the Retrofit API proxy
 * on first use through getRetrofit, which calls getClient. getClient builds TLS material from
 * three JKS keystores with getHandshakeCertificate, logs on once with username and password, and
 * returns an OkHttp client that sends the cached token on every request. The keystore, alias, URL
 * and credential fields must all be set before the first API call. getStorageResource is static
 * and needs none of that state.
 */
package com.bradaria.storage.plugin.cyberark

import com.dtolabs.bradaria.core.storage.ResourceMeta
import com.dtolabs.bradaria.core.storage.ResourceMetaBuilder
import com.dtolabs.bradaria.core.storage.StorageUtil
import com.fasterxml.jackson.databind.ObjectMapper

import java.security.KeyPair
import java.security.KeyStore
import java.security.PrivateKey
import java.security.PublicKey
import java.security.cert.X509Certificate

import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate

import org.bradaria.storage.api.Path
import org.bradaria.storage.api.PathUtil
import org.bradaria.storage.api.Resource
import org.bradaria.storage.impl.ResourceBase

import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class CyberarkClient {
    /**
     * Built on first use by getSafes or getSafeExistStatus. If setClient injects a proxy first, no
     * Retrofit is built and no logon happens.
     */
    private CyberArkApiCalls client
    String clientKeyStore
    String clientKeyStorePassword
    String rootCAKeyStore
    String rootCAKeyStorePassword
    String privateKeyStore
    String privateKeyStorePassword
    String privateKeyPassword
    String baseUrl
    String username
    String password

    /**
     * One JKS instance is shared by the three loads in getHandshakeCertificate. Each load replaces
     * the previous contents, so every certificate or key is read right after its own keystore is
     * loaded.
     */
    KeyStore keyStore = KeyStore.getInstance("JKS")
    OkHttpClient okHttpClient
    String rootCAName
    String clientCertName
    String privateKeyName

    /**
     * Session token from the logon call, with its quotes stripped. Once it is set, getClient skips
     * logon and reuses it.
     */
    String internalLogon

    public CyberarkClient() {
    }

    /**
     * Each returned safe becomes a directory resource (no content, directory flag true) whose path
     * is its safeName.
     */
    Set<Resource<ResourceMeta>> getSafes(){
        if(!client) {
            Retrofit retrofit = getRetrofit()
            client = retrofit.create(CyberArkApiCalls.class)
        }
        Response<SafesResponse> response = client.getSafes().execute()
        if (!response.isSuccessful()) {
            throw new Exception("Could not list safes in cyberark: ${response.errorBody()?.string()}")
        }
        Set<Resource<ResourceMeta>> resources = new HashSet<>()

        def safesList = response.body().safes
        safesList.forEach({
            resources.add(
                    new ResourceBase<ResourceMeta>(PathUtil.asPath(it.safeName),
                            null
                            , true)
            )
        })
        return resources
    }

    /**
     * Fetches the full safe list on every call. Returns true only if a safe name equals path
     * exactly, which is case-sensitive. An empty list gives false.
     */
    boolean getSafeExistStatus(String path){
        if(!client) {
            Retrofit retrofit = getRetrofit()
            client = retrofit.create(CyberArkApiCalls.class)
        }
        Response<SafesResponse> response = client.getSafes().execute()
        if (!response.isSuccessful()) {
            throw new Exception("Could not list safes in cyberark: ${response.errorBody()?.string()}")
        }

        def safesList = response.body().safes
        return safesList.any{it.safeName ==  path}
    }

    OkHttpClient getClient() {
        HandshakeCertificates handshakeCertificates = getHandshakeCertificate()
        // This check runs after the keystores are read, so keystore or alias errors surface before
        // missing credentials do.
        if(!password || !username){
            throw new Exception("Both the login and password must be set")
        }
        // Log in if needed
        if (!internalLogon) {
            Map map = new HashMap()
            map.put("username", username)
            map.put("password", password)
            ObjectMapper mapper = new ObjectMapper()
            String logonJson = mapper.writeValueAsString(map)
            MediaType JSON = MediaType.parse("application/json; charset=utf-8")
            RequestBody body = RequestBody.create(JSON, logonJson)
            Request logonRequest = new Request.Builder().post(body).url("${baseUrl}/PasswordVault/API/auth/Cyberark/Logon").build()
            // This client is kept only for the logon request and is built once. It carries the
            // same TLS setup but has no auth header.
            if(!this.okHttpClient) {
                this.okHttpClient = new OkHttpClient.Builder()
                        .sslSocketFactory(handshakeCertificates.sslSocketFactory(), handshakeCertificates.trustManager())
                        .build()
            }
            okhttp3.Response response=this.okHttpClient.newCall(logonRequest).execute()
            InputStream is = response.body().byteStream()
            String bodyString = is.getText("UTF-8")
            if (!response.isSuccessful()) {
                throw new Exception("Logon to cyberark failed: ${bodyString}")
            }
            // The logon body is a JSON string, so a response of "abc" with surrounding quotes is
            // stored as abc.
            internalLogon = bodyString.replace("\"","")
        }

        // A new client is built on every call. The interceptor reads internalLogon when each
        // request is sent, so it uses whatever token is current at that moment.
        return new OkHttpClient.Builder()
                .sslSocketFactory(handshakeCertificates.sslSocketFactory(), handshakeCertificates.trustManager())
                .addInterceptor(new Interceptor() {
                    @Override
                    okhttp3.Response intercept(Interceptor.Chain chain) throws IOException {
                        Request original = chain.request()
                        Request.Builder requestBuilder = original.newBuilder()
                                .addHeader("Authorization", internalLogon)
                        Request request = requestBuilder.build()
                        return chain.proceed(request)
                    }
                }).build()
    }

    /**
     * Wraps baiStream as the content of a resource named by the last segment of path. requestType
     * "password" gives password metadata. "key" is classified by substring, and "PRIVATE" is
     * checked first, so a PEM block with "BEGIN RSA PRIVATE KEY" becomes a private key. Any other
     * requestType, or key text with neither word, returns null. Content length is the character
     * count of secret. Only private keys and passwords get the content mask.
     */
    static Resource<ResourceMeta> getStorageResource(String requestType, Path path, ByteArrayInputStream baiStream, String secret){
        Resource resource = null
        ResourceMetaBuilder builder = new ResourceMetaBuilder()
        if(requestType == "password") {
            builder.setMeta(CyberarkStoragePlugin.BRADARIA_DATA_TYPE, "password")
            builder.setMeta(CyberarkStoragePlugin.BRADARIA_CONTENT_TYPE, CyberarkStoragePlugin.PASSWORD_MIME_TYPE)
            builder.setMeta(CyberarkStoragePlugin.BRADARIA_CONTENT_MASK, "content")
            builder.setContentType(CyberarkStoragePlugin.PASSWORD_MIME_TYPE)
            builder.setContentLength(secret.length())
            resource = new ResourceBase<ResourceMeta>(
                    PathUtil.asPath(path.name),
                    StorageUtil.withStream(baiStream, builder.getResourceMeta()),
                    false
            )
        }

        if(requestType == "key") {
                if (secret.contains("PRIVATE")) {
                    builder.setMeta(CyberarkStoragePlugin.BRADARIA_KEY_TYPE, "private")
                    builder.setMeta(CyberarkStoragePlugin.BRADARIA_CONTENT_TYPE, CyberarkStoragePlugin.PRIVATE_KEY_MIME_TYPE)
                    builder.setMeta(CyberarkStoragePlugin.BRADARIA_CONTENT_MASK, "content")
                    builder.setContentType(CyberarkStoragePlugin.PRIVATE_KEY_MIME_TYPE)
                    builder.setContentLength(secret.length())
                    resource = new ResourceBase<ResourceMeta>(
                            PathUtil.asPath(path.name),
                            StorageUtil.withStream(baiStream, builder.getResourceMeta()),
                            false
                    )
                } else if (secret.contains("PUBLIC")) {
                    builder.setMeta(CyberarkStoragePlugin.BRADARIA_KEY_TYPE, "public")
                    builder.setMeta(CyberarkStoragePlugin.BRADARIA_CONTENT_TYPE, CyberarkStoragePlugin.PUBLIC_KEY_MIME_TYPE)
                    builder.setContentType(CyberarkStoragePlugin.PUBLIC_KEY_MIME_TYPE)
                    builder.setContentLength(secret.length())
                    resource = new ResourceBase<ResourceMeta>(
                            PathUtil.asPath(path.name),
                            StorageUtil.withStream(baiStream, builder.getResourceMeta()),
                            false
                    )
                }
        }
        return resource
    }

    /**
     * Loads the root CA certificate, then the client certificate, then the private key, each from
     * its own keystore and alias. It pairs the client certificate with the private key as the held
     * certificate for client authentication. Trust is limited to the added root CA, because no
     * platform trust roots are added.
     */
    HandshakeCertificates getHandshakeCertificate(){
        new FileInputStream(rootCAKeyStore).withStream { keyStore.load(it, rootCAKeyStorePassword.toCharArray()) }
        X509Certificate rootCACert = (X509Certificate) keyStore.getCertificate(rootCAName)

        new FileInputStream(clientKeyStore).withStream { keyStore.load(it, clientKeyStorePassword.toCharArray()) }
        X509Certificate clientCert = (X509Certificate) keyStore.getCertificate(clientCertName)

        new FileInputStream(privateKeyStore).withStream { keyStore.load(it, privateKeyStorePassword.toCharArray()) }
        // The key pair takes its public half from the root CA certificate and its private half
        // from the private keystore.
        PublicKey publicKey = rootCACert.getPublicKey()
        PrivateKey privateKey = (PrivateKey)keyStore.getKey(privateKeyName, privateKeyPassword.toCharArray())

        KeyPair keyPair = new KeyPair(publicKey,privateKey)

        HeldCertificate heldCertificate = new HeldCertificate(keyPair, clientCert)

        return new HandshakeCertificates.Builder()
                .addTrustedCertificate(rootCACert)
                .heldCertificate(heldCertificate)
                .build()
    }

    /**
     * Calls getClient while building, so keystore loading and the logon request happen here.
     * Responses are parsed by Gson into the types that CyberArkApiCalls declares.
     */
    Retrofit getRetrofit(){
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(getClient())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
    }

    /**
     * Replaces the API proxy. Both safe methods then use it without building Retrofit.
     */
    void setClient(CyberArkApiCalls client) {
        this.client = client
    }
}
