/*
 * Exposes CyberArk safes and accounts through Bradaria's key storage interface. The literal path
 * "keys" is the root, a path with no slash names a safe, and a path shaped safe/key names an
 * account inside that safe. All remote work goes through a lazily built CyberarkClient, whose
 * Retrofit instance produces the CyberArkApiCalls proxy held in the client field; most methods
 * rebuild that proxy first if it is still unset. Reads filter accounts by safe name, then fetch
 * each secret with appId and wrap it via getStorageResource. Creation posts a new account, while
 * delete and update always throw.
 */
package com.bradaria.storage.plugin.cyberark

import com.dtolabs.bradaria.core.plugins.Plugin
import com.dtolabs.bradaria.core.storage.ResourceMeta
import com.dtolabs.bradaria.plugins.descriptions.PluginProperty
import com.dtolabs.bradaria.plugins.storage.StoragePlugin
import org.bradaria.storage.api.Path
import org.bradaria.storage.api.PathUtil
import org.bradaria.storage.api.Resource
import org.bradaria.storage.impl.ResourceBase
import org.slf4j.Logger
import org.slf4j.LoggerFactory

import retrofit2.Response
import retrofit2.Retrofit

@Plugin(service = "Storage", name = "cyberark-storage")
class CyberarkStoragePlugin implements StoragePlugin {
    public static final String CYBERARK_BASE_URL = "base-url"
    public static final String CYBERARK_USERNAME = "username"
    public static final String CYBERARK_PASSWORD = "password"
    public static final String CYBERARK_APP_ID = "app-id"
    public static final String CYBERARK_PLATFORM_ID = "platform-id"
    public static final String CYBERARK_CREATE_USERNAME = "create-username"
    public static final String CYBERARK_CLIENT_CERT_KEY_STORE = "clientKeyStore"
    public static final String CYBERARK_CLIENT_CERT_KEY_STORE_PASSWORD = "clientKeyStorePassword"
    public static final String ROOT_CA_KEY_STORE = "rootKeyStore"
    public static final String ROOT_CA_KEY_STORE_PASSWORD = "rootKeyStorePassword"
    public static final String PRIVATE_KEY_STORE = "privateKeyStore"
    public static final String PRIVATE_KEY_STORE_PASSWORD = "privateKeyStorePassword"
    public static final String PRIVATE_KEY_PASSWORD = "privateKeyPassword"
    public static final String ROOT_CA_NAME = "rootCAName"
    public static final String CLIENT_CERT_NAME = "clientCertName"
    public static final String PRIVATE_KEY_NAME = "privateKeyName"
    /**
     * createResource compares the stored content's type against these three MIME types to decide
     * whether a new account is a "key" or a "password".
     */
    public static final String PRIVATE_KEY_MIME_TYPE = "application/octet-stream"
    public static final String PUBLIC_KEY_MIME_TYPE = "application/pgp-keys"
    public static final String PASSWORD_MIME_TYPE = "application/x-bradaria-data-password"
    public static String BRADARIA_CONTENT_TYPE = "Bradaria-content-type"
    public static String BRADARIA_CONTENT_MASK = "Bradaria-content-mask"
    public static String BRADARIA_DATA_TYPE = "Bradaria-data-type"
    public static String BRADARIA_KEY_TYPE = "Bradaria-key-type"
    public Logger logger = LoggerFactory.getLogger(CyberarkStoragePlugin)

    @PluginProperty(
            title = "username",
            description = "username for the account to authenticate to"
    )
    String username

    @PluginProperty(
            title = "password",
            description = "password for the account to authenticate to"
    )
    String password

    @PluginProperty(
            title = "base-url",
            description = "baseURL for the account to authenticate to"
    )
    String baseURL

    @PluginProperty(
            title = "app-id",
            description = "appId to receive passwords for"
    )
    /**
     * Passed as the first argument of every getAccount call; listDirectoryResources throws before
     * any request if it is unset or empty.
     */
    String appId

    @PluginProperty(
            title = "platform-id",
            description = "platform ID for newly created accounts"
    )
    /**
     * Sent unchanged as platformId in the createAccount request.
     */
    String platformId

    @PluginProperty(
            title = "create-username",
            description = "createUsername for newly created accounts"
    )
    /**
     * Sent as userName when an account is created; createResource refuses to run while this is
     * null.
     */
    String createUsername

    @PluginProperty(
            title = "clientKeyStore",
            description = "KeyStore where the client certificate is stored"

    )
    String clientKeyStore

    @PluginProperty(
            title = "clientKeyStorePassword",
            description = "Password for the KeyStore where the client certificate is stored"

    )
    String clientKeyStorePassword

    @PluginProperty(
            title = "rootCAKeyStore",
            description = "KeyStore where the CA certificate is stored"

    )
    String rootCAKeyStore

    @PluginProperty(
            title = "rootCAKeyStorePassword",
            description = "Password for the KeyStore where the CA certificate is stored"

    )
    String rootCAKeyStorePassword

    @PluginProperty(
            title = "privateKeyStore",
            description = "KeyStore where the private key is stored"
    )
    String privateKeyStore

    @PluginProperty(
            title = "privateKeyStorePassword",
            description = "Password for the KeyStore where the private key is stored"

    )
    String privateKeyStorePassword

    @PluginProperty(
            title = "privateKeyPassword",
            description = "Password used to access the private key"
    )
    String privateKeyPassword

    @PluginProperty(
            title = "rootCAName",
            description = "Alias for the CA certificate in the keystore"
    )
    String rootCAName

    @PluginProperty(
            title = "clientCertName",
            description = "Alias for the client certificate in the keystore"
    )
    String clientCertName

    @PluginProperty(
            title = "privateKeyName",
            description = "Alias for the private key in the keystore"
    )
    String privateKeyName

    /**
     * Cache for the client, built on first use by getCyberarkClient and then reused for the
     * plugin's lifetime.
     */
    private CyberarkClient cyberarkClientInternal
    /**
     * Builds the client from the current property values only once, so properties changed after
     * the first storage call have no effect on it.
     */
    private CyberarkClient getCyberarkClient(){
       if(cyberarkClientInternal==null) {
           cyberarkClientInternal = new CyberarkClient(
                   clientKeyStore: clientKeyStore,
                   clientKeyStorePassword: clientKeyStorePassword,
                   rootCAKeyStore: rootCAKeyStore,
                   rootCAKeyStorePassword: rootCAKeyStorePassword,
                   privateKeyStore: privateKeyStore,
                   privateKeyStorePassword: privateKeyStorePassword,
                   privateKeyPassword: privateKeyPassword,
                   baseUrl: baseURL,
                   username: username,
                   password: password,
                   rootCAName: rootCAName,
                   clientCertName: clientCertName,
                   privateKeyName: privateKeyName
           )
           // Inside the class, the property name cyberarkClient resolves to this getter; because
           // the cache was just assigned, the call returns the new instance instead of recursing.
           Retrofit retrofit = cyberarkClient.getRetrofit()
            client = retrofit.create(CyberArkApiCalls.class)
            // The same API proxy is stored both here and on the client object, so the plugin and
            // CyberarkClient issue requests through one Retrofit instance.
            cyberarkClientInternal.client = client
       }
        return cyberarkClientInternal
    }
    /**
     * API proxy shared by every method; methods that call it directly check it for null first and
     * create it from the client's Retrofit if needed.
     */
    CyberArkApiCalls client


    boolean hasPath(Path path) {
        // The root answers true without any remote call.
        if (path.toString() == "keys") {
            return true
        }
        return hasPath(path.toString())
    }

    /**
     * Routes by slash count: "safeA" has none and is checked as a safe, while "safeA/acct1" has
     * one and goes to hasResource through the String overload.
     */
    boolean hasPath(String path) {
        char separator = '/'
        int count =0
        for(int i = 0;i<path.toString().length();i++){
            if( path.charAt(i) == separator ){
                count++
            }
        }
        if (count == 0){
            return cyberarkClient.getSafeExistStatus(path)
        }
        return hasResource(path)
    }

    /**
     * Looks up a single account by safe and name; any path that is not exactly one slash deep is
     * only accepted if it equals "keys".
     */
    boolean hasResource(Path path) {
        /**
         * Confirm that this is of the form safe/key - then see if it has this key
         */
        char separator = '/'
        int count =0
        for(int i = 0;i<path.toString().length();i++){
            if( path.toString().charAt(i) == separator ){
                count++
            }
        }
        if (count == 1){
            // Groovy's String minus removes the first "keys/", if present, so "keys/safeA" and
            // "safeA/acct1" both end with the first segment as the safe name.
            String safe = path.toString()-"keys/"
            safe = safe.split("/")[0]
            if (!client){
                Retrofit retrofit = cyberarkClient.getRetrofit()
                client = retrofit.create(CyberArkApiCalls.class)
            }
            // The account name is the last path segment; an error body from the lookup, such as a
            // missing account, makes the answer false.
            Response getAccountResponse = client.getAccount(appId,safe,path.getName()).execute()
            return !getAccountResponse.errorBody()
        }
        // With zero or two or more slashes no remote lookup is made, so a path like
        // "keys/safeA/acct1" is reported as absent.
        return (path.toString()=="keys")
    }

    boolean hasResource(String path) {
        return hasResource(PathUtil.asPath(path))
    }

    boolean hasDirectory(Path path) {
        // An empty path is never a directory, which avoids sending an empty safe name to CyberArk.
        if(path.getPath().isEmpty()){
            return false
        }
        return hasDirectory(path.toString())
    }

    /**
     * The string is handed to the safe lookup exactly as given, with no "keys/" prefix removed
     * here.
     */
    boolean hasDirectory(String path) {
        Boolean status = false
        if (path == "keys"){
            status = true
        }else{
            status = cyberarkClient.getSafeExistStatus(path)
        }
        return status
    }

    Resource<ResourceMeta> getPath(Path path) {
        return getPath(path.toString())
    }

    /**
     * Returns a contentless node marked as a directory for any path that parses, without asking
     * CyberArk whether it exists.
     */
    Resource<ResourceMeta> getPath(String path) {
        if(path == null || PathUtil.asPath(path) == null){
            return null
        }
        return new ResourceBase(
                PathUtil.asPath(path),
                null,
                true
        )
    }

    /**
     * Builds the resource for one account: exactly one slash is required, otherwise null is
     * returned.
     */
    Resource<ResourceMeta> getResource(Path path) {
        char separator = '/'
        int count = 0
        Resource resource = null
        for(int i = 0;i<path.toString().length();i++){
            if( path.toString().charAt(i) == separator ){
                count++
            }
        }
        if (count != 1){
            return null
        }
        String name = path.getName()
        // For "safeA/acct1" the safe is "safeA" and name is "acct1"; a leading "keys/" is stripped
        // first.
        String safe = path.toString()-"keys/"
        safe = safe.split("/")[0]
        if (!client){
            Retrofit retrofit = cyberarkClient.getRetrofit()
            client = retrofit.create(CyberArkApiCalls.class)
        }
        // A path whose safe is missing raises an exception instead of returning null.
        Boolean exists = cyberarkClient.getSafeExistStatus(safe)
        if(!exists){
            throw new Exception("Directory is not a safe in Cyberark")
        }
        /**
         * Get Specific Resource
         */
        Response response = client.getResourcesForSafe("safeName eq ${safe}").execute()
        // The list request filters by safe only, so the matching account is found by comparing
        // names on this side.
        GetResourceResponse body = response.body()
        // The loop does not stop on a match, so if two accounts share the name the last one wins;
        // with no match the result stays null.
        for (AccountObject account : body.accounts){
            if(account.name == name){
                Response getAccountResponse = client.getAccount(appId,safe,name).execute()
                if (!getAccountResponse.isSuccessful()) {
                    throw new Exception("Could not read account in cyberark: ${getAccountResponse.errorBody()?.string()}")
                }
                GetAccountResponse accountBody = getAccountResponse.body()
                // The secret is handed over both as a byte stream (platform default charset) and
                // as the original string.
                ByteArrayInputStream baiStream = new ByteArrayInputStream(accountBody.content.getBytes())
                resource =  cyberarkClient.getStorageResource(account.secretType,path,baiStream,accountBody.content)
            }
        }
        return resource
    }

    Resource<ResourceMeta> getResource(String path) {
        return getResource(PathUtil.asPath(path))
    }

    Set<Resource<ResourceMeta>> listDirectoryResources(Path path) {
        return listDirectoryResources(path.toString())
    }

    /**
     * Lists one safe's accounts as resources; "keys" is redirected to the safe listing instead.
     */
    Set<Resource<ResourceMeta>> listDirectoryResources(String path) {
        Set<Resource<ResourceMeta>> resources = new HashSet()

        if(path=="keys"){
            return listDirectorySubdirs(path)
        }

        // "keys/safeA" becomes "safeA"; a path without the prefix is used as the safe name
        // unchanged.
        String safeName = path-"keys/"
        if (!appId){
            throw new Exception("appId must be set")
        }
        if (!client){
            Retrofit retrofit = cyberarkClient.getRetrofit()
            client = retrofit.create(CyberArkApiCalls.class)
        }
        /**
         * List Resources of the Directory
         */
        Response response = client.getResourcesForSafe("safeName eq ${safeName}").execute()
        if (!response.isSuccessful()) {
            throw new Exception("Could not list accounts in cyberark: ${response.errorBody()?.string()}")
        }
        GetResourceResponse body = response.body()
        for( AccountObject account :body.accounts){
            Response getAccountResponse = client.getAccount(appId,safeName,account.name).execute()
            GetAccountResponse accountBody = getAccountResponse.body()
            // Accounts whose secret lookup returns an error body are left out silently rather than
            // failing the whole listing.
            if(getAccountResponse.errorBody()){}
            else {
                ByteArrayInputStream baiStream = new ByteArrayInputStream(accountBody.content.getBytes())
                // Each resource path is safe/name without the "keys/" prefix, whatever form the
                // caller used.
                resources.add(cyberarkClient.getStorageResource(account.secretType,PathUtil.asPath(safeName+"/"+account.name),baiStream,accountBody.content))
            }
        }
        return resources
    }

    Set<Resource<ResourceMeta>> listDirectory(Path path) {
        return listDirectory(path.toString())
    }

    Set<Resource<ResourceMeta>> listDirectory(String path) {
        // The root lists safes; the empty path yields null; anything else is treated as a safe and
        // listed through listDirectoryResources.
        if(path=="keys"){
            return cyberarkClient.getSafes()
        }
        if(path==""){
            return null
        }
        return listDirectoryResources(path)
    }

    Set<Resource<ResourceMeta>> listDirectorySubdirs(Path path) {
        return listDirectorySubdirs(path.toString())
    }

    /**
     * Only the root has subdirectories, the safes; for every other path the result is null, not an
     * empty set.
     */
    Set<Resource<ResourceMeta>> listDirectorySubdirs(String path) {
        if(path=="keys") {
            return cyberarkClient.getSafes()
        }
        return null
    }

    /**
     * Both delete overloads throw unconditionally, so callers never receive a boolean result.
     */
    boolean deleteResource(Path path) {
        throw new Exception("Cannot delete passwords using Cyberarks API, use the UI")
    }

    boolean deleteResource(String path) {
        throw new Exception("Cannot delete passwords using Cyberarks API, use the UI")
    }

    /**
     * Creates an account from a safe/key path; the depth check mirrors getResource, so zero or
     * several slashes both throw with the same message.
     */
    @Override
    Resource<ResourceMeta> createResource(Path path, ResourceMeta content) {
        String stringPath = path.toString()
        char separator = '/'
        int count = 0
        for(int i = 0;i<path.toString().length();i++){
            if( path.toString().charAt(i) == separator ){
                count++
            }
        }
        if (count == 0){
            throw new Exception(stringPath+": must be in a safe directory. Path must be of the form safe/key")
        }
        else if(count > 1) {
            throw new Exception(stringPath+": must be in a safe directory. Path must be of the form safe/key")
        }

        // Checked before any remote call so a misconfigured plugin fails without touching
        // CyberArk.
        if (createUsername == null){
            throw new Exception("Username to use when creating new account in cyberark must be set in plugin properties or framework properties")
        }
        String name = path.getName()
        // The safe is the part before the slash: "safeA/acct1" gives "safeA".
        String safe = path.toString().split("/")[0]
        // The safe check runs before the content is read, but its result is only acted on after
        // the content is buffered.
        Boolean exists = cyberarkClient.getSafeExistStatus(safe)
        ByteArrayOutputStream baoStream = new ByteArrayOutputStream()

        String contentType = content.getContentType()
        String requestType = null
        // Any other content type leaves requestType null, and that null is sent as the secret
        // type.
        if ( contentType == this.PRIVATE_KEY_MIME_TYPE || contentType == this.PUBLIC_KEY_MIME_TYPE) {
            requestType = "key"
        }
        if (contentType == this.PASSWORD_MIME_TYPE){
            requestType = "password"
        }
        /**
         * If safe/container doesn't exist, then throw an exception
         */
        content.writeContent(baoStream)
        // The whole stored value is buffered and decoded as UTF-8 to become the account's secret
        // string.
        String secret = baoStream.toString("UTF-8")
        if(!exists){
            throw new Exception("Safe does not exist in cyberark")
        }
        else{
            // The key name serves as both the account name and its address.
            CreateResponse request = new CreateResponse( name:name, secret:secret, secretType:requestType, platformId:platformId, safeName:safe, address:name, userName:createUsername)
            if (!client){
                Retrofit retrofit = cyberarkClient.getRetrofit()
                client = retrofit.create(CyberArkApiCalls.class)
            }
            Response response = null
            // A failure while sending the request is logged and rethrown, and a refused account
            // throws with the vault's error body.
            try {
                response = client.createAccount(request).execute()
            }
            catch (Exception e){
                logger.error(e.message)
                throw e
            }
            if (!response.isSuccessful()) {
                throw new Exception("Could not create account in cyberark: ${response.errorBody()?.string()}")
            }

            // The returned resource is built from the submitted content and requestType, not from
            // anything CyberArk sends back.
            ByteArrayInputStream baiStream = new ByteArrayInputStream(secret.getBytes())
            return cyberarkClient.getStorageResource(requestType, path, baiStream,secret)
        }
    }

    /**
     * Converts the string with PathUtil and applies the same safe/key rules as the Path overload.
     */
    @Override
    Resource<ResourceMeta> createResource(String path, ResourceMeta content) {
        return createResource(PathUtil.asPath(path), content)
    }

    /**
     * Both update overloads throw unconditionally; an existing secret can't be changed through
     * this plugin.
     */
    @Override
    Resource<ResourceMeta> updateResource(Path path, ResourceMeta content) {
        throw new Exception("Cannot update passwords using Cyberarks API, use the UI")
    }

    @Override
    Resource<ResourceMeta> updateResource(String path, ResourceMeta content) {
        throw new Exception("Cannot update passwords using Cyberarks API, use the UI")
    }
}
